/*
 * Sets the activity's shared printerPrefix to "printer", then shows dialog 103.
 * Printer2Dialog103Opener opens the same dialog with "printer2"; returning true marks the click
 * handled.
 */
package app.handlers;

import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;

public final class PrinterDialog103Opener implements Preference.OnPreferenceClickListener {

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        activity.printerPrefix = "printer";
        this.activity.showDialog(103);
        return true;
    }
    public final AppPreferenceActivity activity;
    public PrinterDialog103Opener(AppPreferenceActivity activity) {
        this.activity = activity;
    }
}
