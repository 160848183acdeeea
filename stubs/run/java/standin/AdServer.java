/*
 * Stand-in for the ad server (an ad service: a plain stand-in, not a rebuild). It runs inside the
 * JVM on a free loopback port and points the JVM's http proxy at itself, so the SDK's own
 * http://ads.example/... addresses reach it. It decrypts each request itself, answers from the
 * positions in inventory.json, and keeps every request with its decoded parameters.
 */
package standin;

import com.meltavex.rmob.base.utils.RmobSdkInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class AdServer {

    public static final String HOST = "http://ads.example";
    /** The body of every .apk the ads link to. */
    public static final byte[] APK = new byte[20 * 1024];

    private final HttpServer server;
    private final JSONObject inventory;
    private final List<String> paths = new ArrayList<String>();
    private final List<Map<String, String>> params = new ArrayList<Map<String, String>>();
    private final List<String> answers = new ArrayList<String>();
    private final Map<String, Integer> turns = new HashMap<String, Integer>();

    public static AdServer start() throws IOException {
        return new AdServer();
    }

    private AdServer() throws IOException {
        InputStream data = AdServer.class.getResourceAsStream("/inventory.json");
        try {
            inventory = new JSONObject(read(data));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, new byte[0]);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The decoded parameters of each request to this path, in order. */
    public synchronized List<Map<String, String>> requests(String path) {
        return select(path, params);
    }

    /** The plain JSON of each answer to this path (before its encryption), in order. */
    public synchronized List<String> answers(String path) {
        return select(path, answers);
    }

    private <T> List<T> select(String path, List<T> all) {
        List<T> found = new ArrayList<T>();
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).equals(path)) {
                found.add(all.get(i));
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            query = toMap(new JSONObject(read(exchange.getRequestBody())));
        }
        if (path.startsWith("/prime/") && !path.equals("/prime/close") && !path.equals("/prime/report")) {
            if (!RmobSdkInfo.SID.equals(query.get("sid"))) {
                send(exchange, 403, new byte[0]);
                return;
            }
            query = toMap(new JSONObject(new String(des(Cipher.DECRYPT_MODE,
                    Base64.getDecoder().decode(query.get("data"))), "UTF-8")));
        }
        int index;
        synchronized (this) {
            index = paths.size();
            paths.add(path);
            params.add(query);
            answers.add(null);
        }
        JSONObject position = inventory.optJSONObject(String.valueOf(query.get("adzoneid")));
        if (path.equals("/prime/conf") || path.equals("/prime/getBanner") || path.equals("/prime/getFull")) {
            JSONObject answer = new JSONObject();
            if (position == null) {
                answer.put("result", 0).put("desc", "unknown adzoneid " + query.get("adzoneid"));
            } else if (path.equals("/prime/conf")) {
                answer.put("result", 1).put("closeBtnOn", position.getInt("closeBtnOn"))
                        .put("data", new JSONObject().put("frequency", position.getInt("frequency")));
            } else {
                answer = nextAd(query.get("adzoneid"), position, path.equals("/prime/getFull"));
            }
            synchronized (this) {
                answers.set(index, answer.toString());
            }
            byte[] body = Base64.getEncoder().encode(des(Cipher.ENCRYPT_MODE, answer.toString().getBytes("UTF-8")));
            send(exchange, 200, body);
        } else if (path.equals("/prime/active") || path.equals("/prime/close")) {
            send(exchange, 200, "{\"result\":0}".getBytes("UTF-8"));
        } else if (path.equals("/prime/report")) {
            send(exchange, 200, new byte[0]);
        } else if (path.startsWith("/detail/")) {
            String adId = path.substring("/detail/".length());
            send(exchange, 200, ("<html><body><h1>" + adId + "</h1>"
                    + "<img src=\"" + HOST + "/img/" + adId + ".png\">"
                    + "<a href=\"" + HOST + "/app/" + adId + ".apk\">download</a>"
                    + "<a href=\"tel:4008001234\">call</a></body></html>").getBytes("UTF-8"));
        } else if (path.startsWith("/app/") && path.endsWith(".apk")) {
            send(exchange, 200, APK);
        } else if (path.startsWith("/img/") && path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, png.toByteArray());
        } else {
            send(exchange, 404, "<html><body>not found</body></html>".getBytes("UTF-8"));
        }
    }

    /** The ads of a position take turns. */
    private synchronized JSONObject nextAd(String adZoneId, JSONObject position, boolean full)
            throws JSONException {
        JSONArray ads = position.getJSONArray("ads");
        int turn = turns.containsKey(adZoneId) ? turns.get(adZoneId) : 0;
        turns.put(adZoneId, turn + 1);
        JSONObject ad = ads.getJSONObject(turn % ads.length());
        String id = ad.getString("id");
        String html = "<html><body><a href=\"" + HOST + "/detail/" + id + "\"><img src=\"" + HOST
                + "/img/" + id + ".png\"></a>"
                + "<img src=\"" + HOST + "/prime/report?adid=" + id + "&adzoneid=" + adZoneId + "\" width=\"1\" height=\"1\">"
                + "<a href=\"" + HOST + "/app/" + id + ".apk\">download</a>"
                + "<a href=\"tel:" + position.getString("phone") + "\">call</a></body></html>";
        JSONObject answer = new JSONObject().put("result", 1).put("data", html).put("id", id)
                .put("appId", ad.getString("appId")).put("appName", ad.getString("appName"));
        if (full) {
            answer.put("width", position.getInt("width")).put("height", position.getInt("height"));
        }
        return answer;
    }

    private static byte[] des(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(RmobSdkInfo.KEY.getBytes("UTF-8"), 0, 8, "DES"));
        return cipher.doFinal(data);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String read(InputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.isNull(key) ? null : json.optString(key));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
