/*
 * Tests AnalyticsReporter's reports to the stats server. Before each test, the AsyncTask executor
 * is swapped for one that only collects each FutureTask, so a report is sent only when a test runs
 * its task. The first test launches MainActivity with a signature and a referrer, runs the single
 * queued report against StatsServer on port 443, and checks the query it sent. The others check
 * the count limit, a failed request, and a reporter built from empty attributes.
 */
package net.milevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.net.Uri;

import info.pelnolor.wifitest.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stats.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class StatsReportTest {

    /** The StatsReportTasks that were started, each run by the test itself. */
    private final List<FutureTask<Boolean>> tasks = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void keepBackgroundTasks() {
        // Each task is kept rather than run. It then runs on the test thread, and its boolean
        // result can be read with get.
        ShadowPausedAsyncTask.overrideExecutor(task -> tasks.add((FutureTask<Boolean>) task));
    }

    @Test
    public void startReportsAppAndDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The version parameter ends with this signature's hashCode.
        Signature signature = new Signature("0123456789abcdef");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { signature };
        Intent launch = new Intent(app, MainActivity.class)
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.launcher"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // StatsServer listens on loopback port 443 and records the query parameters of each
        // request.
        StatsServer server = new StatsServer(443);
        try {
            // Launching the activity queued exactly one report.
            assertEquals(1, tasks.size());
            tasks.get(0).run();
            assertTrue(tasks.get(0).get());
        } finally {
            server.stop();
        }

        Map<String, String> query = server.queries.get(0);
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        assertEquals(1, server.queries.size());
        // The i parameter is expected as a fixed value. p is the package name, v is "4.01-" plus
        // the signature hash, and sr is the display size as width x height.
        assertEquals("27917", query.get("i"));
        assertEquals("info.pelnolor.wifitest", query.get("p"));
        assertEquals("4.01-" + signature.hashCode(), query.get("v"));
        assertEquals("com.example.launcher", query.get("ra"));
        assertEquals(size.x + "x" + size.y, query.get("sr"));
    }

    @Test
    public void nothingSentPastLimitAndFailedRequestGivesFalse() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AnalyticsReporter reporter = new AnalyticsReporter();
        reporter.activityRef = activity;
        // With reportCount above limit, sendReport queues nothing.
        reporter.limit = 15;
        reporter.reportCount = 16;
        reporter.sendReport(activity, "4.01-1", "referrer");
        assertTrue(tasks.isEmpty());

        // At the limit a report is still queued, and the count goes up from 15 to 16.
        reporter.reportCount = 15;
        reporter.sendReport(activity, "4.01-1", "referrer");
        assertEquals(16, reporter.reportCount);
        tasks.get(0).run(); // no stand-in is listening
        // The request fails, so the task's result is false.
        assertFalse(tasks.get(0).get());
    }

    @Test
    public void reporterBuiltFromAttributesSends() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the report that launching the activity queued, so only this reporter's task is
        // counted.
        tasks.clear();
        // With no attributes set, the reporter still queues a report.
        AnalyticsReporter reporter = new AnalyticsReporter(activity,
                (XmlResourceParser) Robolectric.buildAttributeSet().build());
        reporter.sendReport(activity, "4.01-1", "referrer");
        assertEquals(1, tasks.size());
    }
}
