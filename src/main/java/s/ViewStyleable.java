package s;

import info.pelnolor.wifitest.R;

public final class ViewStyleable {
    /**
     * The attributes AnalyticsReporter reads: index 0 reportCount, index 1 reportLimit.
     */
    public static final int[] REPORTER_ATTRS = R.styleable.AnalyticsReporter;
}
