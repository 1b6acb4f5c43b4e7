/*
 * One listener class serves four MainActivity buttons, told apart by the action code fixed at
 * construction. Each click calls into the activity that was passed in.
 */
package app.wifi.main;

import android.content.Context;
import android.view.View;

import info.pelnolor.wifitest.MainActivity;

/**
 * 0 agrees to the instructions, 1 declines them, 2 opens the menu, 3 opens the other speed app.
 */
public class ClickHandler implements View.OnClickListener {

	public final MainActivity activity;
	public final int action;

	public ClickHandler(MainActivity activity, int action) {
		this.activity = activity;
		this.action = action;
	}

	@Override
	public void onClick(View view) {
		switch (action) {
		case 0:
			// The agreement is saved before the panel switch. MainActivityTest expects a relaunch
			// to open straight on the result panel.
			activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("appagree", true).apply();
			activity.showResultPanel();
			break;
		case 1:
			activity.finish();
			break;
		case 2:
			activity.openOptionsMenu();
			break;
		case 3:
			activity.openStoreListing();
			break;
		// Any other code does nothing.
		default:
			break;
		}
	}
}
