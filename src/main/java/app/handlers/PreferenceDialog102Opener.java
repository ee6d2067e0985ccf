/*
 * Preference click handler that sets the activity's sequenceSlot to 1 and then shows its dialog
 * 102. It returns true so the click counts as handled.
 */
package app.handlers;

import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;

public final class PreferenceDialog102Opener implements Preference.OnPreferenceClickListener {
    public final AppPreferenceActivity activity;
    @Override
    public final boolean onPreferenceClick(final Preference preference) {
        // The slot is assigned first, so it is already set when showDialog is called.
        activity.sequenceSlot = 1;
        this.activity.showDialog(102);
        return true;
    }

    public PreferenceDialog102Opener(AppPreferenceActivity appPreferenceActivity) {
        activity = appPreferenceActivity;
    }
}
