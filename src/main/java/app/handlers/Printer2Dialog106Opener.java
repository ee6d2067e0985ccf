/*
 * Sets the shared printerPrefix field on the activity to "printer2", then shows its dialog 106.
 * PrinterDialog106Opener shows the same dialog with "printer", so only this prefix tells the two
 * cases apart.
 */
package app.handlers;

import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;

public final class Printer2Dialog106Opener implements Preference.OnPreferenceClickListener
{
    public final AppPreferenceActivity activity;

    public Printer2Dialog106Opener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        final AppPreferenceActivity appActivity = this.activity;
        appActivity.printerPrefix = "printer2";
        activity.showDialog(106);
        // Returning true marks the click as handled.
        return true;
    }
}
