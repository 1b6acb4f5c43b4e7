/*
 * Inflates a layout resource with no parent view and returns its root view.
 */
package s;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public final class LayoutLoader {
    public View load(Context context, int layoutId) {
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
