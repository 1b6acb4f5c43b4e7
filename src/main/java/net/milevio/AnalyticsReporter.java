/*
 * Sends one usage report per sendReport call. The constructor reads two attributes from an XML
 * resource parser. sendReport gathers installer, screen size, build fields and the physical screen
 * diagonal, fills a StatsReportTask and starts it in the background. reportCount rises after each
 * send, and sendReport returns early once it exceeds a positive limit.
 */
package net.milevio;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;

import info.pelnolor.wifitest.MainActivity;
import info.pelnolor.wifitest.R;

import java.util.ArrayList;

import s.LayoutLoader;

public final class AnalyticsReporter {
    public Object activityRef;
    public int reportCount;
    public int limit; // values <= 0 mean no limit

    public AnalyticsReporter(Context context, XmlResourceParser resourceParser) {
        activityRef = new ArrayList<MainActivity>();
        limit = -1;

        final AttributeSet attrs = Xml.asAttributeSet(resourceParser);
        // Must be released by the recycle call below and not used after it.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnalyticsReporter);

        // Only attributes present in the XML are visited, so absent ones keep reportCount at 0 and
        // limit at -1.
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            final int at = a.getIndex(i);

            if (at == R.styleable.AnalyticsReporter_reportCount){
                reportCount = a.getResourceId(at, reportCount);
            } else if (at == R.styleable.AnalyticsReporter_reportLimit){
                limit = a.getResourceId(at, limit);
                String typeName = context.getResources().getResourceTypeName(limit);
                // A limit that refers to a layout resource also has that layout loaded.
                if ("layout".equals(typeName)) {
                    (new LayoutLoader()).load(context, limit); // load the referenced layout
                }
            }
        }
        a.recycle();
    }

    public void sendReport(MainActivity activity, String appVersion, String referrer) {
        // With limit 3, calls proceed while reportCount is 0 to 3 (3 > 3 is false), so four
        // reports go out before later calls stop.
        if ((limit > 0) && (reportCount > limit))
            return;

        String packageName = "info.pelnolor.wifitest";
        int siteId = 27917;
        String title = "";

        String installer = "";
        try {
            // Returns null when no installer is recorded; an exception is swallowed and leaves the
            // empty string.
            installer = activity.getPackageManager().getInstallerPackageName( packageName );
        }
        catch (Exception e) {
        }

        if (installer == null)
            installer = "unknown";

        String resolution = "";
        try {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width  = size.x;
            int height = size.y;
            // Gives, for example, "1080x1920"; on failure it stays empty.
            resolution = width + "x" + height;
        } catch (Exception e){}
        if (resolution == null)
            resolution = "unknown";

        String deviceModel = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String product = Build.PRODUCT;
        String osVersion = Build.VERSION.RELEASE;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels divided by dots per inch gives inches per side, and Pythagoras gives the
        // diagonal: 1080/420 is about 2.57 and 1920/420 about 4.57, so sqrt(6.61 + 20.90) is about
        // 5.24 inches.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        float diagonal = (float)Math.sqrt(x+y);


        StatsReportTask task = new StatsReportTask();
        task.siteId = siteId;
        task.packageName = packageName;
        task.appVersion = appVersion;
        task.title = title;

        task.installer = installer;
        task.manufacturer = manufacturer;
        task.deviceModel = deviceModel;
        task.product = product;
        task.osVersion = osVersion;

        task.resolution = resolution;
        task.diagonal = diagonal;
        task.referrer = referrer;

        // Returns at once; the request runs on a background thread.
        task.execute(false);

        // Counted as soon as the task starts, whether or not the request later succeeds.
        ++reportCount;
    }

    public AnalyticsReporter() {}
}
