package D;

import android.os.Build;
import android.os.Trace;

public final class TraceFlags {
    /**
     * Whether system tracing is on; Trace.isEnabled() exists from API 29.
     */
    public static boolean isEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Trace.isEnabled();
    }
}
