/*
 * Opens the AnyDesk app when a preference is clicked. It asks the package manager for that
 * package's launch intent and starts it from the hosting preference activity.
 */
package app.handlers;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;

public final class AnyDeskLaunchClickListener implements Preference.OnPreferenceClickListener {

	private final AppPreferenceActivity activity;
	
	public AnyDeskLaunchClickListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

	public boolean onPreferenceClick(Preference pref) {
        Context appContext = activity;
        Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage("com.anydesk.anydeskandroid");
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launch activity, so the click then does nothing but is still reported handled.
        if (launchIntent != null)
        	appContext.startActivity(launchIntent);
		return true;
	}

}
