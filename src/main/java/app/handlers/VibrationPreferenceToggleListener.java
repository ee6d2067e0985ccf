/*
 * Flips the "general.vibration" boolean in the activity's preferences on each click and sets that
 * preference's summary to the yes or no string resource.
 */
package app.handlers;

import android.content.SharedPreferences;
import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;
import com.velvonix.mobilesales2.R;

public final class VibrationPreferenceToggleListener implements Preference.OnPreferenceClickListener {

    public final AppPreferenceActivity activity;

    public VibrationPreferenceToggleListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AppPreferenceActivity activity = this.activity;
        // A missing value counts as true, so the first click stores false and shows no.
        boolean newValue = !activity.prefs.getBoolean("general.vibration", true);
        SharedPreferences.Editor ed = activity.prefs.edit();
        ed.putBoolean("general.vibration", newValue);
        ed.commit();
        activity.findPreference("general.vibration").setSummary(newValue ? R.string.yes : R.string.no);
        return true;
    }
}
