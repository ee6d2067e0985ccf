/*
 * Sets the shared printerPrefix field on the activity to "printer2", then shows its dialog 104.
 * PrinterDialog104Opener shows the same dialog with "printer", so only this prefix tells the two
 * cases apart.
 */
package app.handlers;

import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;

public final class Printer2Dialog104Opener implements Preference.OnPreferenceClickListener
{ public final AppPreferenceActivity activity;

    public Printer2Dialog104Opener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        final AppPreferenceActivity appActivity = this.activity;
        appActivity.printerPrefix = "printer2";
        activity.showDialog(104);
        // Returning true marks the click as handled.
        return true;
    }
}
