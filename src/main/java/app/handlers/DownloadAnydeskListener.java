package app.handlers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.velvonix.mobilesales2.AppPreferenceActivity;

/**
 * Opens AnyDesk's store page so the support tool can be installed; the web page when no store app
 * is present.
 */
public final class DownloadAnydeskListener implements Preference.OnPreferenceClickListener {

	private final AppPreferenceActivity activity;

	public DownloadAnydeskListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

	public boolean onPreferenceClick(Preference pref) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.anydesk.anydeskandroid")));
		} catch (ActivityNotFoundException e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.anydesk.anydeskandroid")));
		}
		return true;
	}

}
