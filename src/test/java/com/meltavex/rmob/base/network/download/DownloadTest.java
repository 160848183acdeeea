/*
 * Runs DownloadManager downloads against an AdServer, with the ad service bound and an ad position
 * set. A successful download ends with an install intent for the saved file, notifications along
 * the way, a type 4 report and a row in the RmobAppStatus table. A failed one is tried three times
 * and ends with a failure notification and no report. Each download's listener hears only its own
 * item. Notification texts are gathered into notified every time a listener callback fires.
 */
package com.meltavex.rmob.base.network.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.monitor.dao.AppStatusDaoHelper;
import com.meltavex.rmob.base.monitor.report.AppStatusReport;
import com.meltavex.rmob.base.network.download.model.AppDownloadInfo;
import com.meltavex.rmob.base.service.ServiceManager;
import com.meltavex.rmob.base.utils.RmobSecureKits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AdServer;
import standin.AndroidServices;
import standin.Renderer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private AdServer server;
    private Application app;
    /**
     * Collects every notification text at each callback, so the same text can appear many times;
     * the tests only check membership.
     */
    private final List<String> notified = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        AndroidServices.bindAdService();
        app = RuntimeEnvironment.getApplication();
        AdManager.getInstance(app).setAdPositionId("full-1");
        // Waits until the service binder is set before any test starts a download.
        assertTrue(Renderer.runUntil(() -> !ServiceManager.getInstance(app).isBinderNull()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AppDownloadInfo info(String url) {
        AppDownloadInfo info = new AppDownloadInfo();
        info.downloadUrl = url;
        info.adId = "f201";
        info.appId = "app-401";
        info.appName = "Tile Garden";
        // The saved file name is the MD5 of the app name, which is why the concurrent test gives
        // its second download a different name.
        info.appSavedName = RmobSecureKits.MD5.getMD5(info.appName);
        return info;
    }

    /** AppDownloadListener as the ad page hands it on, noting each notification it posts. */
    private AppDownloadListener listener() {
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return new AppDownloadListener(app) {
            private void note() {
                // Reads every notification posted so far, after the superclass callback has run,
                // so the texts reflect what that callback left.
                for (Notification notification : shadowOf(manager).getAllNotifications()) {
                    notified.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
                }
            }

            public void onStart(AppDownloadInfo item) {
                super.onStart(item);
                note();
            }

            public void onProgress(AppDownloadInfo item) {
                super.onProgress(item);
                note();
            }

            public void onFailed(AppDownloadInfo item) {
                super.onFailed(item);
                note();
            }
        };
    }

    /** The package name that the SDK's own report store holds for the app, or null. */
    private String storedPackageName(String appId) {
        // Uses the SDK's own helper, not a new one, so the query sees the table the SDK created
        // and the rows it wrote.
        AppStatusDaoHelper helper = ReflectionHelpers.getField(AppStatusReport.getInstance(app), "statusDaoHelper");
        Cursor row = helper.getReadableDatabase()
                .rawQuery("select packagename from RmobAppStatus where app_id=?", new String[] { appId });
        String packageName = row.moveToFirst() ? row.getString(0) : null;
        row.close();
        return packageName;
    }

    @Test
    public void downloadsNotifiesInstallsRecordsAndReports() {
        DownloadManager.getInstance(app).download(info(AdServer.HOST + "/app/f201.apk"), listener());

        // The install intent is started from the application context, so it is read from the
        // application's shadow.
        assertTrue(Renderer.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The file's length matches the bytes served, so the whole body was written.
        assertEquals(AdServer.APK.length, apk.length());
        // The apk lies in the folder that ApkFileHolder names.
        assertEquals(new ApkFileHolder(app).getDownloadPath(), apk.getParent());
        // Both the start text and the 100% text are among the notifications.
        assertTrue(notified.contains("开始下载"));
        assertTrue(notified.contains("已完成100%"));

        assertTrue(Renderer.runUntil(() -> server.requests("/prime/active").size() == 1));
        assertEquals("4", server.requests("/prime/active").get(0).get("repoType"));
        assertEquals("f201", server.requests("/prime/active").get(0).get("adid"));
        assertTrue(Renderer.runUntil(() -> storedPackageName("app-401") != null));
        // The stored packagename column holds the appName that was given to the download.
        assertEquals("Tile Garden", storedPackageName("app-401"));
    }

    @Test
    public void aFailedDownloadNotifiesAndIsTriedThreeTimes() {
        DownloadManager.getInstance(app).download(info(AdServer.HOST + "/gone/f201.apk"), listener());

        // A missing file is fetched three times in all before the download fails.
        assertTrue(Renderer.runUntil(() -> server.requests("/gone/f201.apk").size() == 3));
        assertTrue(Renderer.runUntil(() -> notified.contains("下载失败")));
        // A failed download starts no install and sends no report.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(0, server.requests("/prime/active").size());
    }

    @Test
    public void twoDownloadsAtOnceEachTellTheirOwnListener() {
        final List<String> first = new CopyOnWriteArrayList<String>();
        final List<String> second = new CopyOnWriteArrayList<String>();
        AppDownloadInfo other = info(AdServer.HOST + "/app/b101.apk");
        other.adId = "b101";
        other.appSavedName = RmobSecureKits.MD5.getMD5("Star Puzzle");
        // Both downloads start before either ends, and each listener must hear only about its own
        // item.
        DownloadManager.getInstance(app).download(info(AdServer.HOST + "/app/f201.apk"), finished(first));
        DownloadManager.getInstance(app).download(other, finished(second));

        // Waits on the sum so that either download may finish first.
        assertTrue(Renderer.runUntil(() -> first.size() + second.size() == 2));
        assertEquals("[f201]", first.toString());
        assertEquals("[b101]", second.toString());
        assertTrue(Renderer.runUntil(() -> server.requests("/prime/active").size() == 2));
    }

    private RmobDownloadListener finished(final List<String> adIds) {
        return new RmobDownloadListener() {
            public void onStart(AppDownloadInfo item) {
            }

            public void onProgress(AppDownloadInfo item) {
            }

            public void onSuccess(AppDownloadInfo item) {
                adIds.add(item.adId);
            }

            public void onFailed(AppDownloadInfo item) {
                // Failures get a prefix so that a failure shows up in the assertions differently
                // from a success.
                adIds.add("failed " + item.adId);
            }
        };
    }
}
