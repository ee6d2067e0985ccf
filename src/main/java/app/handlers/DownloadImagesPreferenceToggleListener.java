/*
 * Flips the boolean stored under "general.download_images" in the activity's preferences each time
 * the preference is clicked, then sets that preference's summary to the always or on-demand string
 * to match the new value.
 */
package app.handlers;

import android.content.SharedPreferences;
import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;
import com.velvonix.mobilesales2.R;

public final class DownloadImagesPreferenceToggleListener implements Preference.OnPreferenceClickListener {

    public final AppPreferenceActivity activity;

    public DownloadImagesPreferenceToggleListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        AppPreferenceActivity activity = this.activity;

        // A missing key counts as true, so the first click when nothing is stored yet saves false
        // and shows the on-demand summary.
        boolean newValue = !activity.prefs.getBoolean("general.download_images", true);
        SharedPreferences.Editor ed = activity.prefs.edit();
        ed.putBoolean("general.download_images", newValue);
        ed.commit();

        activity.findPreference("general.download_images").setSummary(newValue ? R.string.always : R.string.on_demand);
        return true;
    }
}
