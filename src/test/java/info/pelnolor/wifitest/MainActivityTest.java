/*
 * Robolectric tests of MainActivity's panels and buttons. The first checks that the instructions
 * show until the agree button is pressed, and that the agreement carries over into a new launch.
 * It also checks that the menu's Instructions item brings the instructions back. The second checks
 * the store button's market link for the default locale and for a Czech locale, and that the
 * decline button finishes the activity.
 */
package info.pelnolor.wifitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowViewConfiguration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void instructionsUntilAgreedThenResultPanel() {
		MainActivity activity = launch();
		assertEquals(View.VISIBLE, activity.startPanel.getVisibility());
		assertEquals(View.GONE, activity.resultPanel.getVisibility());

		activity.startButton.performClick();
		assertEquals(View.GONE, activity.startPanel.getVisibility());
		assertEquals(View.VISIBLE, activity.resultPanel.getVisibility());

		// A second launch reads the same application preferences, so the stored agreement takes it
		// straight to the result panel.
		MainActivity next = launch();
		assertEquals(View.GONE, next.startPanel.getVisibility());
		assertEquals(View.VISIBLE, next.resultPanel.getVisibility());

		// The menu icon opens the menu (a phone without a menu key); Instructions brings them back.
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		next.findViewById(R.id.imgLeftMenu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The menu opens as a popup whose content view is a ListView; item 2 is Instructions.
		ListView menu = (ListView) shadowOf(next.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Instructions", menu.getAdapter().getItem(2).toString());
		menu.performItemClick(null, 2, 0);
		assertEquals(View.VISIBLE, next.startPanel.getVisibility());
		assertEquals(View.GONE, next.resultPanel.getVisibility());
	}

	@Test
	public void declineFinishesAndStoreButtonPicksAppByCountry() {
		MainActivity activity = launch();
		View store = activity.findViewById(R.id.buttonMoreRating);
		store.performClick();
		assertEquals("market://details?id=net.meter.app",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// Changing the default locale after launch still changes the link, so the country is read
		// on each click.
		Locale.setDefault(new Locale("cs", "CZ"));
		store.performClick();
		assertEquals("market://details?id=com.example.rychlost",
				shadowOf(activity).getNextStartedActivity().getDataString());

		// stopButton is the decline button; its click finishes the activity.
		activity.stopButton.performClick();
		assertTrue(activity.isFinishing());
	}
}
