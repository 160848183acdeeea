/*
 * Drives AppStatusReport end to end against an AdServer that records each report arriving at
 * /prime/active, told apart by repoType. Expose and click reports go out at once. A download
 * stores a row in the RmobAppStatus table, and an install sends two reports. Later activity of the
 * app, seen as a running process, sends one more report and removes its row. Reports that fail to
 * send are kept in ReportList with a count and are resent when a new AppStatusReport instance is
 * made. The helpers read the database through the SDK's own private statusDaoHelper.
 */
package com.meltavex.rmob.base.monitor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.meltavex.rmob.base.manager.AdManager;
import com.meltavex.rmob.base.monitor.dao.AppStatusDaoHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import standin.AdServer;
import standin.AndroidServices;
import standin.Renderer;

@RunWith(RobolectricTestRunner.class)
public class StatusReportTest {

    private AdServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        // One thread for the SDK's report tasks: a task that a pass submits then runs after that
        // pass, so a pass has ended once its effects are seen, and two passes never overlap.
        ReflectionHelpers.setStaticField(AppStatusReport.class, "service", Executors.newSingleThreadExecutor());
        AndroidServices.bindAdService();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The reports of this type that reached the server, by their ad ids. */
    private List<String> reported(String repoType) {
        // Scans every recorded request, so a report sent twice shows up as a repeated ad id.
        List<String> adIds = new ArrayList<String>();
        for (Map<String, String> report : server.requests("/prime/active")) {
            if (repoType.equals(report.get("repoType"))) {
                adIds.add(report.get("adid"));
            }
        }
        return adIds;
    }

    /** The SDK's own database: a second helper could create the tables under it on first open. */
    private SQLiteDatabase database() {
        AppStatusDaoHelper helper = ReflectionHelpers.getField(AppStatusReport.getInstance(app), "statusDaoHelper");
        return helper.getWritableDatabase();
    }

    private int count(String sql) {
        Cursor cursor = database().rawQuery(sql, null);
        // -1 means the query returned no rows. A count(*) query never does that, so -1 only comes
        // from queries such as the report_times lookup on a missing row.
        int count = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return count;
    }

    private void running(String packageName) {
        // 100 is the pid. The shadow's whole process list is replaced, so only this one package
        // appears as running.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                packageName, 100, new String[] { packageName });
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Downloaded, then installed: its activity is awaited. */
    private void installed(AppStatusReport report, String adId, String appId, String packageName) {
        report.reportDownload("full-1", adId, appId, packageName);
        // Waits for the download row before reporting the install, so the install always follows a
        // stored download.
        assertTrue(Renderer.runUntil(() -> count("select count(*) from RmobAppStatus where app_id='" + appId + "'") == 1));
        report.reportInstall(packageName);
        // An install yields reports of types 4 and 5 for the same ad id.
        assertTrue(Renderer.runUntil(() -> reported("4").contains(adId) && reported("5").contains(adId)));
    }

    @Test
    public void eachReportIsSentAndAnAppsActivityOnce() {
        AppStatusReport report = AppStatusReport.getInstance(app);
        report.reportExpose("full-1", "f201", "app-401");
        report.reportClick("full-1", "f201", "app-401");
        // Expose and click arrive as types 2 and 3, one of each.
        assertTrue(Renderer.runUntil(() -> reported("2").size() == 1 && reported("3").size() == 1));

        installed(report, "f201", "app-401", "com.example.tiles");
        assertEquals("[f201]", reported("4").toString());
        running("com.example.tiles");
        // Advancing the main looper by a minute is what lets the type 6 report go out for the
        // now-running package.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(Renderer.runUntil(() -> reported("6").size() == 1));
        // A further reportState pass after the type 6 report must not repeat it; the table is then
        // expected to be empty.
        AdManager.getInstance(app).reportState();
        Renderer.runUntil(() -> count("select count(*) from RmobAppStatus") == 0);
        assertEquals("[f201]", reported("6").toString());
    }

    @Test
    public void anAppReportedActiveDoesNotHoldUpTheNext() {
        AppStatusReport report = AppStatusReport.getInstance(app);
        installed(report, "f201", "app-401", "com.example.tiles");
        installed(report, "f202", "app-402", "com.example.courier");
        running("com.example.tiles");
        // Only the first package is running, so this pass reports f201 and leaves the second app's
        // row: exactly one row remains.
        AdManager.getInstance(app).reportState();
        assertTrue(Renderer.runUntil(() -> reported("6").size() == 1
                && count("select count(*) from RmobAppStatus") == 1));

        // The second app, still waiting after the first was reported, is reported on the next
        // pass; the list ends in the order the reports arrived.
        running("com.example.courier");
        AdManager.getInstance(app).reportState();
        assertTrue(Renderer.runUntil(() -> reported("6").size() == 2));
        assertEquals("[f201, f202]", reported("6").toString());
    }

    @Test
    public void failedReportsAreResentAtTheNextStartUntilTheirLimit() throws Exception {
        // With the server down, the expose and click reports both fail and are stored.
        server.stop();
        AppStatusReport.getInstance(app).reportExpose("full-1", "f201", "app-401");
        AppStatusReport.getInstance(app).reportClick("full-1", "f201", "app-401");
        // Both reports of the one app are kept.
        assertTrue(Renderer.runUntil(() -> count("select count(*) from ReportList where app_id='app-401'") == 2));
        String times = "select report_times from ReportList where app_id='app-401' and reporttype=3";
        // After the first failure the stored click row counts 3.
        assertEquals(3, count(times));

        // Clearing the static instance makes the next getInstance act like a fresh start, which
        // resends the stored reports.
        ReflectionHelpers.setStaticField(AppStatusReport.class, "instance", null);
        AppStatusReport.getInstance(app);
        // The resend still fails and raises the count from 3 to 6.
        assertTrue(Renderer.runUntil(() -> count(times) == 6));

        server = AdServer.start();
        // This row already counts 30, past the resend limit. The final checks show that f999 is
        // never sent, yet its row is removed.
        database().execSQL("insert into ReportList values('app-999', 2, 'f999', 'full-1', '0', 30)");
        ReflectionHelpers.setStaticField(AppStatusReport.class, "instance", null);
        AppStatusReport.getInstance(app);
        // Once the server is back, the sent rows and the over-limit row together leave ReportList
        // empty.
        assertTrue(Renderer.runUntil(() -> count("select count(*) from ReportList") == 0));
        assertEquals("[f201]", reported("3").toString());
        assertEquals("[f201]", reported("2").toString());
    }
}
