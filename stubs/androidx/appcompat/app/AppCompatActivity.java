/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity, which no registry here serves.
 * It is a plain android.app.Activity: MainActivity uses nothing beyond what Activity has.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
