/*
 * Passes each checked-state change of a compound button straight to MainActivity.setRunning; the
 * listener keeps no state of its own.
 */
package app.wifi.main;

import android.widget.CompoundButton;

import info.pelnolor.wifitest.MainActivity;

public class ToggleListener implements CompoundButton.OnCheckedChangeListener {

	public final MainActivity activity;

	public ToggleListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		activity.setRunning(isChecked);
	}
}
