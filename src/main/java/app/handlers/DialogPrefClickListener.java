/*
 * Preference click handler that asks the preference activity to show dialog 108, then reports the
 * click as handled by returning true.
 */
package app.handlers;

import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;

public final class DialogPrefClickListener implements Preference.OnPreferenceClickListener {

	private final AppPreferenceActivity activity;
	
	public DialogPrefClickListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

	public boolean onPreferenceClick(Preference pref) {
		activity.showDialog(108);
		return true;
	}

}
