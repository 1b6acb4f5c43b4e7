/*
 * Checks that AnalyticsReporter reads its attributes from an XML parser and inflates the layout
 * that its limit attribute names. The test context wraps the application and hands out a
 * LayoutInflater whose inflate(int, ViewGroup) records every view it returns in loaded. A test can
 * then see what the reporter inflated through it.
 */
package net.milevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import info.pelnolor.wifitest.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ReporterFromXmlTest {

    /** The views the reporter inflated through this context. */
    private final List<View> loaded = new ArrayList<>();

    /**
     * Only the layout inflater service is replaced; every other service comes from the
     * application.
     */
    private final Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override
        public Object getSystemService(String name) {
            if (!LAYOUT_INFLATER_SERVICE.equals(name)) {
                return super.getSystemService(name);
            }
            final LayoutInflater real = (LayoutInflater) super.getSystemService(name);
            // A LayoutInflater built from the real one for this context; the actual inflation is
            // left to the real inflater.
            return new LayoutInflater(real, this) {
                @Override
                public LayoutInflater cloneInContext(Context newContext) {
                    return real.cloneInContext(newContext);
                }

                @Override
                public View inflate(int resource, ViewGroup root) {
                    View view = real.inflate(resource, root);
                    loaded.add(view);
                    return view;
                }
            };
        }
    };

    @Test
    public void shippedElementLoadsReferencedLayout() throws Exception {
        XmlResourceParser parser = context.getResources().getXml(R.xml.reporter);
        // Skips the document start to reach the root element, whose attributes the constructor
        // reads.
        while (parser.next() != XmlPullParser.START_TAG) {
        }
        AnalyticsReporter reporter = new AnalyticsReporter(context, parser);

        // The shipped element's limit holds the main layout's id, and its count holds the app name
        // string's id.
        assertEquals(R.layout.activity_main, reporter.limit);
        assertEquals(R.string.app_name, reporter.reportCount);
        assertEquals(1, loaded.size());
        // The single inflated view is the main layout, recognised by its progress view.
        assertNotNull(loaded.get(0).findViewById(R.id.progressView));
    }

    @Test
    public void limitThatIsNoLayoutLoadsNothing() {
        // limit refers to a string, not a layout; the reporter stores the id but inflates nothing.
        XmlResourceParser parser = (XmlResourceParser) Robolectric.buildAttributeSet()
                .addAttribute(R.attr.reportLimit, "@string/app_name").build();
        AnalyticsReporter reporter = new AnalyticsReporter(context, parser);

        assertEquals(R.string.app_name, reporter.limit);
        assertTrue(loaded.isEmpty());
    }
}
