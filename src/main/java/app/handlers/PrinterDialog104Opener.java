/*
 * Sets the activity's shared printerPrefix to "printer", then shows dialog 104.
 * Printer2Dialog104Opener opens the same dialog with "printer2"; returning true marks the click
 * handled.
 */
package app.handlers;

import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;

public final class PrinterDialog104Opener implements Preference.OnPreferenceClickListener {

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        activity.printerPrefix = "printer";
        this.activity.showDialog(104);
        return true;
    }
    public final AppPreferenceActivity activity;

    public PrinterDialog104Opener(AppPreferenceActivity activity) {
        this.activity = activity;
    }
}
