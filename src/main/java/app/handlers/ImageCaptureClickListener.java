/*
 * Preference click handler that launches the system camera capture intent for a result with
 * request code 3001, so the activity's result handling receives the capture; the click is reported
 * as handled.
 */
package app.handlers;

import android.content.Intent;
import android.preference.Preference;
import android.provider.MediaStore;

import com.velvonix.mobilesales2.AppPreferenceActivity;

public final class ImageCaptureClickListener implements Preference.OnPreferenceClickListener {

    public final AppPreferenceActivity activity;

    public ImageCaptureClickListener(AppPreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        activity.startActivityForResult(intent, 3001);

        return true;
    }
}
