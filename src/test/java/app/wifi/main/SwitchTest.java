/*
 * Robolectric tests of MainActivity's switch and its gateway reading. The first turns the switch
 * on with no speed test thread and lets the refresh timer add graph rows. It checks that those
 * rows are -1, that currentSpeed is clamped to 0, and that no rows arrive after the switch is
 * turned off. The second feeds a shadow WifiManager a link speed and DHCP gateways, and checks
 * which gateways updateWifiInfo keeps.
 */
package app.wifi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import info.pelnolor.wifitest.MainActivity;
import info.pelnolor.wifitest.MyProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class SwitchTest {

	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void switchFeedsGraphUntilTurnedOff() throws Exception {
		MainActivity activity = launch();
		MyProgressView graph = activity.progressView;

		activity.wifiSwitch.setChecked(true);
		assertTrue(graph.appRunning);
		assertNull(activity.speedTestTask);
		// The timer posts refresh to the main looper, so each pass sleeps and then idles the
		// looper to run what was posted.
		for (int i = 0; i < 100 && graph.uploadHistory.size() < 2; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// With no speedTestTask, RefreshTask adds -1 for each row, and currentSpeed becomes
		// max(-1, 0) = 0.
		assertEquals(-1L, graph.uploadHistory.get(1));
		assertEquals(0, graph.currentSpeed);

		activity.wifiSwitch.setChecked(false);
		assertFalse(graph.appRunning);
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first runs any refresh already posted, so the count includes it.
		int rows = graph.uploadHistory.size();
		// If the timer were still running, this wait and the idle after it would add rows.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rows, graph.uploadHistory.size());
	}

	@Test
	public void onlyPrivateGatewaysAreKept() {
		MainActivity activity = launch();
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setLinkSpeed(72);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		shadowOf(wifi).setDhcpInfo(dhcp);

		// DhcpInfo keeps the first octet in the lowest byte: 192 | 168<<8 | 1<<16 | 254<<24 reads
		// as 192.168.1.254.
		dhcp.gateway = 192 | 168 << 8 | 1 << 16 | 254 << 24;
		activity.updateWifiInfo();
		assertEquals("192.168.1.254", activity.gatewayAddress);
		assertEquals(72, activity.linkSpeed);

		// The third byte is zero, which gives 172.20.0.1.
		dhcp.gateway = 172 | 20 << 8 | 1 << 24;
		activity.updateWifiInfo();
		assertEquals("172.20.0.1", activity.gatewayAddress);

		dhcp.gateway = 8 | 8 << 8 | 8 << 16 | 8 << 24;
		activity.updateWifiInfo();
		assertEquals("", activity.gatewayAddress);
	}
}
