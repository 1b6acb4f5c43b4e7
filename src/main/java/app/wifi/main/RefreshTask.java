package app.wifi.main;

import info.pelnolor.wifitest.MainActivity;
import info.pelnolor.wifitest.MyProgressView;

import java.util.TimerTask;

/**
 * Runs on the refresh timer and brings the measured speed, the link speed and the signal into the
 * graph on the UI thread.
 */
public class RefreshTask extends TimerTask {

	public final MainActivity activity;

	public RefreshTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	public void refresh() {
		activity.updateWifiInfo();

		MyProgressView view = activity.progressView;
		SpeedTestThread thread = activity.speedTestTask;

		// -1 marks a row without a reading, which the graph leaves blank.
		long speed = (thread != null && thread.running) ? thread.lastSpeed : -1;

		view.currentSpeed = Math.max(speed, 0);
		view.uploadHistory.add(Long.valueOf(speed));
		while (view.uploadHistory.size() > view.getSpeedValuesMaxCount()) {
			view.uploadHistory.remove(0);
		}

		// The link speed in Mbps as kB/s.
		view.setSpeedMaxForced(activity.linkSpeed > 0 ? activity.linkSpeed * 1000L / 8 : 0);

		long networkMax = 0;
		for (Object value : view.uploadHistory) {
			networkMax = Math.max(networkMax, (long) value);
		}
		view.networkMaxSpeed = networkMax;
		view.maxSpeed = Math.max(view.networkMaxSpeed, view.speedMaxForced);
		view.signalQuality = activity.signalRssi;
		view.invalidate();
	}
}
