/*
 * Sets the activity's shared printerPrefix to "printer", then shows dialog 106.
 * Printer2Dialog106Opener opens the same dialog with "printer2"; returning true marks the click
 * handled.
 */
package app.handlers;

import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;

public final class PrinterDialog106Opener implements Preference.OnPreferenceClickListener {

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        activity.printerPrefix = "printer";
        this.activity.showDialog(106);
        return true;
    }
    public final AppPreferenceActivity activity;

    public PrinterDialog106Opener(AppPreferenceActivity activity) {
        this.activity = activity;
    }
}
