/*
 * Flips the boolean stored under "sounds" in the activity's preferences on each click and shows
 * yes or no as the summary of the "general.sounds" preference.
 */
package app.handlers;

import android.content.SharedPreferences;
import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;
import com.velvonix.mobilesales2.R;

public final class SoundsPreferenceToggleListener implements Preference.OnPreferenceClickListener {

    public final AppPreferenceActivity activity;

    public SoundsPreferenceToggleListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AppPreferenceActivity activity = this.activity;

        // An absent value counts as true, so the first click stores false and shows no.
        boolean newValue = !activity.prefs.getBoolean("sounds", true);
        SharedPreferences.Editor ed = activity.prefs.edit();
        ed.putBoolean("sounds", newValue);
        ed.commit();

        activity.findPreference("general.sounds").setSummary(activity.getString(newValue ? R.string.yes : R.string.no));
        return true;
    }
}
