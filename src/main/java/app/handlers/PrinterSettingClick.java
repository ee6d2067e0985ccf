/*
 * Preference click handler that asks the activity to print a test page with the "printer" prefix.
 * It returns true so the click counts as handled.
 */
package app.handlers;

import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;

public final class PrinterSettingClick implements Preference.OnPreferenceClickListener {

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        activity.printTestPage("printer");
        return true;
    }
    public final AppPreferenceActivity activity;
    public PrinterSettingClick(AppPreferenceActivity activity) {
        this.activity = activity;
    }
}
