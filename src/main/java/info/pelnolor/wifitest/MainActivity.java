/*
 * Runs the screen of a Wi-Fi speed test: it wires the buttons and the switch to ClickHandler and
 * ToggleListener, reads stored preferences, and switches between the instruction, main and result
 * panels. setRunning is the central switch. It first stops any measurement through
 * stopMeasurement, then, when turning on, resolves the DHCP gateway through updateWifiInfo, starts
 * a SpeedTestThread against that gateway on port 80 and schedules a RefreshTask every 500 ms. The
 * thread, the timer, gatewayAddress, linkSpeed and signalRssi are public fields shared with those
 * helper classes. onStart resets to the stopped state and onStop stops any measurement.
 */
package info.pelnolor.wifitest;

import app.wifi.main.ClickHandler;
import app.wifi.main.RefreshTask;
import app.wifi.main.SpeedTestThread;
import app.wifi.main.ToggleListener;

import net.milevio.AnalyticsReporter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Timer;

public class MainActivity extends AppCompatActivity {

	public static final int DEFAULT_ZERO = 0;
	public Button startButton;
	public Button stopButton;
	public Switch wifiSwitch, anonSwitch;
	public RelativeLayout resultPanel;
	public LinearLayout mainPanel;
	public LinearLayout startPanel;

	public WifiManager wifiManager;
	public WifiInfo wifiInfo;

	public boolean running = false;

	public MyProgressView progressView;
	/**
	 * An empty string means there is no usable gateway; updateWifiInfo keeps only addresses in the
	 * 192.168, 10 or 172.16–172.31 ranges.
	 */
	public String gatewayAddress = "";

	public SpeedTestThread speedTestTask;
	/**
	 * A cancelled Timer cannot schedule again, so setRunning replaces this with a new Timer on
	 * each start.
	 */
	public Timer refreshTimer          = new Timer();

	public int speedCounter            = 0;
	public int signatureHash           = 0;
	/**
	 * Stays -1 until updateWifiInfo reads a connection whose gateway is in a private range.
	 */
	public int linkSpeed               = -1;
	public int signalRssi              = -1;
	public boolean anonMode            = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		startButton        = findViewById(R.id.buttonStart);
		stopButton         = findViewById(R.id.buttonStop);
		wifiSwitch         = findViewById(R.id.toggleButton);
		anonSwitch         = findViewById(R.id.anonSwitch);
		progressView       = findViewById(R.id.progressView);
		mainPanel          = findViewById(R.id.mainPanel);
		resultPanel        = findViewById(R.id.resultPanel);
		startPanel         = findViewById(R.id.initialPanel);

		// Each ClickHandler gets this activity and a distinct number per control: 0 start, 1 stop,
		// 2 the left menu icon, 3 the more button.
		startButton.setOnClickListener (new ClickHandler(this, 0));
		stopButton.setOnClickListener (new ClickHandler(this, 1));
		wifiSwitch.setOnCheckedChangeListener (new ToggleListener(this));

		SharedPreferences preferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE);
		boolean appAgreed = preferences.getBoolean("appagree", false);
		boolean anonModeFromPref = preferences.getBoolean("anon", false);
		
		if (anonModeFromPref) {
			anonMode = true;
		}
		// sending anonymous data stays disabled regardless of the stored preference
		anonMode = false;
		
		if (appAgreed) {
			// A stored agreement skips the instruction panel and opens the result panel directly.
			showResultPanel();
		}
		
		ImageView leftMenuIcon =  findViewById(R.id.imgLeftMenu);
		leftMenuIcon.setOnClickListener(new ClickHandler(this, 2));
		
		Button moreButton =  findViewById(R.id.buttonMoreRating);
		moreButton.setOnClickListener(new ClickHandler(this, 3));
		
		// Report the app version together with the signature hash
		try {
			// With several signatures only the last one's hashCode remains, and it becomes part of
			// the reported version string "4.01-<hash>".
			for (Signature sig : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures) {
				signatureHash = sig.hashCode();
			}
			
			AnalyticsReporter analyticsReporter = new AnalyticsReporter();
			analyticsReporter.reportCount = 0;
			analyticsReporter.limit = 15;
			analyticsReporter.activityRef = this;
			// Any exception here, including one from the referrer lookup, is swallowed so that
			// onCreate still finishes.
			analyticsReporter.sendReport(this, "4.01-" + signatureHash, getReferrer().getHost().toString());

		} catch (Exception e) {
		}

		progressView.invalidate();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.menuRate:
			try {
				// The market: scheme opens the store app; if no activity handles it, startActivity
				// throws and the https store page opens in a browser instead.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
			} catch (Exception e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
			}
			break;
		case R.id.menuMoreApps:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper")));
			break;
		case R.id.menuOpenInstructions:
			// Shows only the instruction panel.
			mainPanel.setVisibility(View.GONE);
			resultPanel.setVisibility(View.GONE);
			startPanel.setVisibility(View.VISIBLE);
			break;
		case R.id.moreRating:
			openStoreListing();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Reads the low byte as the first octet; e.g. 0x0101A8C0 gives 192.168.1.1. An int gateway is
	 * sign-extended to long, but each & 0xFF keeps only its own byte, so negative values still
	 * convert correctly.
	 */
	public static String ipToString(long ip) {
		return "" + (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
				+ ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	@Override
	public void onStart() {

		super.onStart();
		// Every start of the activity begins stopped, with the switch off.
		wifiSwitch.setChecked(false);
		setRunning(false);
	}

	@Override
	public void onStop() {
		stopMeasurement();
		super.onStop();
	}


	/**
	 * Before the first start speedTestTask is null; the separate try blocks let the timer cancel
	 * still run in that case. The thread only receives a stop flag, while the cancel stops further
	 * RefreshTask runs.
	 */
	public void stopMeasurement() {

		try {
			speedTestTask.stopRequested = true;
		} catch (Exception e) {
		}

		try {
			refreshTimer.cancel();
		} catch (Exception e) {
		}
	}

	public void openStoreListing() {

		String package_name  = "net.meter.app";
		// The default locale's country, lower-cased, picks which package listing to open.
		String country_code  = Locale.getDefault().getCountry().toLowerCase();

		if (country_code.equals("cz")) {
			package_name = "com.example.rychlost";
		}

		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name)));
		} catch (Exception e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + package_name)));
		}
	}

	public void setRunning(boolean running) {
		Log.d("mojx", "setAppRunning: " + running);
		updateWifiInfo();

		this.running = running;
		// Stopping first means a previous thread and timer are told to stop before new ones are
		// created.
		stopMeasurement();		

		if (this.running) {

			InetAddress addr = null;

			// The thread starts only with a known gateway; the refresh timer below is started
			// either way.
			if (gatewayAddress.length() > 0) {

				try {
					addr = InetAddress.getByName(gatewayAddress);

					Log.d("mojx", "start: " + gatewayAddress);

					speedTestTask = new SpeedTestThread();
					speedTestTask.running = false;
					speedTestTask.totalBytes = 0;
					speedTestTask.startTime = 0;
					speedTestTask.lastTime = 0;
					speedTestTask.packetCount = 0;
					speedTestTask.stopRequested = false;
					speedTestTask.address = addr;
					speedTestTask.port = 80;

					speedTestTask.packetSize = 8192;

					speedTestTask.expectedInterval = 100;

					speedTestTask.sendAnonData = anonMode;
					
					Log.d("mojx", "sendAnonData " + speedTestTask.sendAnonData);
					
					// All fields are set before start(), so the new thread sees them from its
					// first run.
					speedTestTask.start();

				} catch (Exception e) {
				}
			}

			refreshTimer = new Timer();

			// The first RefreshTask run happens at once (delay 0), then every 500 ms.
			refreshTimer.scheduleAtFixedRate(
					new RefreshTask(this), 
					0, 
					500);
		} else {
			try {
				speedTestTask.stopRequested = true;
			} catch (Exception e) {
			}

			try {
				refreshTimer.cancel();
			} catch (Exception e) {
			}
		}

		// The view only stores the flag; invalidate() makes it redraw as readouts or notices.
		progressView.setAppRunning(this.running);
		progressView.invalidate();
	}

	public void showResultPanel () {
		updateWifiInfo();

		startPanel.setVisibility(View.GONE);

		mainPanel.setVisibility(View.GONE);

		resultPanel.setVisibility(View.VISIBLE);
	}

	public void updateWifiInfo() {

		try {

			wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			wifiInfo = wifiManager.getConnectionInfo();
			final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

			// DhcpInfo stores the first octet in the low byte, which is the order ipToString
			// reads.
			int gateway = dhcpInfo.gateway;

			// Any nonzero value is converted (x.x.x.128 and above come as negative ints); zero means
			// DHCP reported no gateway.
			if (gateway != 0) {
				gatewayAddress = ipToString(gateway);

				boolean match = false;

				if (gatewayAddress.matches("^(192\\.168)\\.(.*?)$")) {
					match = true;
				}

				if (gatewayAddress.matches("^(10)\\.(.*?)$")) {
					match = true;
				}

				if (!match) {

					for (int i = 16; i <= 31; i++ ) {

						String regex = "^(172\\." + i + ")\\.(.*?)$";

						if (gatewayAddress.matches(regex)) {
							match = true;
							break;
						}
					}

					if (!match) {
						gatewayAddress = "";
						return;
					}
				}

				// Link speed and RSSI are refreshed only when the gateway passed the private-range
				// check.
				linkSpeed = wifiInfo.getLinkSpeed();

				Log.d("mojx", "linkSpeed " + linkSpeed);
				
				signalRssi  = wifiInfo.getRssi();

			} else {
				gatewayAddress = "";
			}
		} catch (Exception e) {
			// Any failure clears the gateway, so setRunning will not start a thread.
			gatewayAddress = "";
		}
	}
}
