/*
 * Preference click handler that has the preference activity print a test page to the printer keyed
 * printer2, always reporting the click handled.
 */
package app.handlers;

import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;

public final class PrinterPrefClickListener implements Preference.OnPreferenceClickListener {

	private final AppPreferenceActivity activity;
	
	public PrinterPrefClickListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

	public boolean onPreferenceClick(Preference pref) {
		activity.printTestPage("printer2");
		return true;
	}

}
