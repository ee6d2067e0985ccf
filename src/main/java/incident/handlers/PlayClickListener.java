/*
 * Plays back the audio file at the activity's tempPath, replacing any earlier player. It disables
 * the play button until playback completes, so playback cannot be restarted part-way.
 */
package incident.handlers;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.insurehero.IncidentActivity;

import java.io.File;

public final class PlayClickListener implements android.view.View.OnClickListener {
	public final IncidentActivity activity;
	
	public PlayClickListener(final IncidentActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final View v) {
		try {
			final File f = new File(activity.tempPath);
			// The old player is released before the field is overwritten so its native resources
			// are freed.
			if (activity.player != null) {
				activity.player.release();
			}
			// MediaPlayer.create returns null if the file cannot be opened; start then throws, and
			// the catch shows the error toast with the button still enabled.
			activity.player = MediaPlayer.create(activity.playButton.getContext(), Uri.fromFile(f));
			activity.player.start();
			activity.playButton.setEnabled(false);
			activity.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(final MediaPlayer mp){
					activity.playButton.setEnabled(true);
				}
			});
		} catch (final Exception e) {
			Toast.makeText(activity, String.format(activity.recordButton.getContext().getString(R.string.error_fmt), e.getMessage()), Toast.LENGTH_LONG).show();
		}
	}
}
