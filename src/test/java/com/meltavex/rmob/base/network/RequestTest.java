/*
 * Sends requests through RmobServiceProvider, RmobHttpManager and RmobHttpClient to an AdServer
 * and checks what reaches the shared RmobResponse. Every answer, whether a JsonObject or an XML
 * parser, goes onto a blocking queue. Each test polls that queue with a ten-second limit, so
 * answers are checked in the order they arrive. The tests cover encrypted and plain exchanges, a
 * missing phone-state permission, an unreadable body, a stopped server and two requests sharing
 * one client.
 */
package com.meltavex.rmob.base.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.meltavex.rmob.base.data.JsonObject;
import com.meltavex.rmob.base.network.method.RmobHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.AdServer;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {

    private AdServer server;
    private Context context;
    /**
     * Filled from whichever thread delivers the answer and drained on the test thread, hence a
     * blocking queue.
     */
    private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
    private final RmobResponse response = new RmobResponse() {
        @Override
        public void onReceive(Object obj) {
            answers.add(obj);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JsonObject answer() throws InterruptedException {
        // poll returns null after ten seconds, so a lost answer fails at the caller's first
        // getInt.
        return (JsonObject) answers.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Goes through the RmobHttpManager singleton. The client test instead passes build's result
     * straight to RmobHttpClient.
     */
    private void request(String url, int resourceType, int requestType, Map<String, String> data) {
        RmobHttpManager.getInstance(context).addRequest(build(url, resourceType, requestType, data));
    }

    private RmobRequest build(String url, int resourceType, int requestType, Map<String, String> data) {
        RmobRequest request = new RmobRequest();
        request.setUrl(url);
        request.setData(data);
        request.setResourceType(resourceType);
        request.setRequestType(requestType);
        request.setResponse(response);
        return request;
    }

    @Test
    public void anEncryptedRequestGetsAnEncryptedAnswer() throws Exception {
        RmobServiceProvider.requestBannerConfig(context, "banner-1", response);

        JsonObject config = answer();
        // result 1 and a data frequency of 30 show that the encrypted answer was turned into a
        // readable JsonObject.
        assertEquals(1, config.getInt("result"));
        assertEquals(30, config.getJsonObject("data").getInt("frequency"));
        // The server reads the adzoneid as sent, so the request side was encoded in a form the
        // server decodes.
        assertEquals("banner-1", server.requests("/prime/conf").get(0).get("adzoneid"));
    }

    @Test
    public void plainAnswersAndPlainPostsGetThrough() throws Exception {
        RmobServiceProvider.reportFirstShow(context, "b101", "banner-1", "0", response);
        assertEquals(0, answer().getInt("result"));
        // reportFirstShow goes out as repoType 9.
        assertEquals("9", server.requests("/prime/active").get(0).get("repoType"));

        Map<String, String> data = new HashMap<String, String>();
        data.put("adid", "b102");
        request(AdServer.HOST + "/prime/close", RmobRequest.JSON, RmobHttpManager.POST, data);
        assertEquals(0, answer().getInt("result"));
        assertEquals("b102", server.requests("/prime/close").get(0).get("adid"));

        // An XML request hands back a parser, not a JsonObject, so it is taken from the queue
        // directly rather than through answer().
        RmobServiceProvider.loadXmlByGet(context, AdServer.HOST + "/detail/b101", data, response);
        XmlPullParser parser = (XmlPullParser) answers.poll(10, TimeUnit.SECONDS);
        parser.nextTag();
        assertEquals("html", parser.getName());
    }

    @Test
    public void aRequestStillGoesWithoutThePhoneStatePermission() throws Exception {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setReadPhoneStatePermission(false);
        try {
            RmobServiceProvider.requestBannerConfig(context, "banner-1", response);
            assertEquals(1, answer().getInt("result"));
        } finally {
            // Restored in finally so the permission comes back even when the assertion fails.
            shadowOf(telephony).setReadPhoneStatePermission(true);
        }
    }

    @Test
    public void anUnreadableAnswerIsTriedAgainAndAFailedOneGivesAnErrorCode() throws Exception {
        request(AdServer.HOST + "/img/garbled.png", RmobRequest.JSON, RmobHttpManager.GET,
                new HashMap<String, String>());
        // A body that is not JSON gives result -99 after two fetches, that is, one retry.
        assertEquals(-99, answer().getInt("result"));
        assertEquals(2, server.requests("/img/garbled.png").size());

        server.stop();
        // With the server stopped, the failure comes back as error_code -99 with an error_msg, not
        // as result.
        RmobServiceProvider.requestBannerAd(context, "banner-1", response);
        JsonObject error = answer();
        assertEquals(-99, error.getInt("error_code"));
        assertTrue(error.contains("error_msg"));
    }

    @Test
    public void theHttpClientConnectionServesRequestsSideBySideAndReportsAFailure() throws Exception {
        RmobHttpClient client = new RmobHttpClient(context);
        String host = "http://127.0.0.1:" + server.port();
        Map<String, String> data = new HashMap<String, String>();
        data.put("adid", "b103");
        // The page's parser is not read to its end, so its connection stays in use.
        client.request(build(host + "/detail/b103", RmobRequest.XML, RmobHttpManager.GET, data));
        // Only the answer's type is checked; the parser is left unread.
        assertTrue(answers.poll(10, TimeUnit.SECONDS) instanceof XmlPullParser);
        // A second request on the same client is served while the first one's connection is still
        // held.
        client.request(build(host + "/prime/close", RmobRequest.JSON, RmobHttpManager.GET, data));
        assertEquals(0, answer().getInt("result"));
        assertEquals("b103", server.requests("/prime/close").get(0).get("adid"));

        server.stop();
        // A refused connection makes the client answer with error_code -99.
        client.request(build(host + "/prime/close", RmobRequest.JSON, RmobHttpManager.GET, data));
        assertEquals(-99, answer().getInt("error_code"));
    }
}
