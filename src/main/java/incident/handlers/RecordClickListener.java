/*
 * Toggles audio recording for the incident. On API 23+ without RECORD_AUDIO it requests that
 * permission under code 5001 and stops. Otherwise, a click while recording calls stopRecording,
 * and a click while idle starts an AAC recording into the activity's cache directory. The
 * recorder, the recording flag and tempPath live on the activity, and PlayClickListener later
 * plays the file at tempPath.
 */
package incident.handlers;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Toast;

import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.insurehero.IncidentActivity;

public final class RecordClickListener implements android.view.View.OnClickListener {
	public final IncidentActivity activity;
	
	public RecordClickListener(final IncidentActivity activity) {
		this.activity = activity;
	}
	
	@SuppressLint("NewApi")
	@Override
	public final void onClick(final View v) {
		if (android.os.Build.VERSION.SDK_INT >= 23 && activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			activity.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 5001);
			return;
		}
		
		if (activity.recording) {
			activity.stopRecording();
		}
		else {
			if (activity.recording) {
				activity.stopRecording();
			} else {
				// Every new recording writes to the same cache file, so only the latest take is
				// kept for playback.
				activity.tempPath = activity.cacheDir.getAbsolutePath() + "/insureheroClaim.mp3";
				activity.recorder = new MediaRecorder();
				try {
					// MediaRecorder needs this order: source, output format, file, encoder, then
					// prepare and start; calling them out of order throws IllegalStateException.
					activity.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					activity.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					activity.recorder.setOutputFile(activity.tempPath);
					activity.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					activity.recorder.prepare();
					activity.recorder.start();
				} catch (final Exception e) {
					// On failure the button is labelled error and disabled, and the recorder is
					// released and cleared so no half-configured recorder is left on the activity.
					Toast.makeText(activity, String.format(activity.recordButton.getContext().getString(R.string.error_fmt), e.getMessage()), Toast.LENGTH_LONG).show();
					activity.recordButton.setText(R.string.error);
					activity.recordButton.setEnabled(false);
					activity.recorder.release();
					activity.recorder = null;
					return;
				}
				// The flag is set only after start succeeds, so the next click goes to
				// stopRecording.
				activity.recording = true;
				activity.recordButton.setText(R.string.recording_ell);
			}
		} 
	}
}
