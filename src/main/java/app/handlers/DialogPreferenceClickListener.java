/*
 * Preference click handler that asks the owning settings activity to show its managed dialog with
 * id 101 and reports the click as handled.
 */
package app.handlers;

import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;

public final class DialogPreferenceClickListener implements Preference.OnPreferenceClickListener {

    public final AppPreferenceActivity activity;

    public DialogPreferenceClickListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.showDialog(101);
        return true;
    }
}
