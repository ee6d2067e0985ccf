/*
 * Opens a system file picker so the user can attach a Word, PDF, PNG or JPEG file to the incident.
 * Where the platform version needs it, it first asks for storage-read permission. The chosen file
 * comes back to IncidentActivity under request code 4009. If permission is missing, it requests it
 * under code 5002 and the click ends there.
 */
package incident.handlers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.insurehero.IncidentActivity;

public final class AttachClickListener implements android.view.View.OnClickListener {
	public final IncidentActivity activity;
	
	public AttachClickListener(final IncidentActivity activity)
	{
		this.activity = activity;
	}
	
	@SuppressLint("NewApi")
	@Override
	public final void onClick(final View v)	{
		// The permission is checked only on API 23 to 32: below 23 it is granted at install time,
		// and from 33 it is superseded by per-media permissions.
		if (android.os.Build.VERSION.SDK_INT >= 33 || android.os.Build.VERSION.SDK_INT < 23 || activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			try
	  		{
	  			final Intent targetIntent = new Intent(android.content.Intent.ACTION_GET_CONTENT);
	  			targetIntent.addCategory(android.content.Intent.CATEGORY_OPENABLE);
	  			final String[] mimeTypes  = new String[]{"application/msword","application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/pdf",
	  					"image/png", "image/jpeg"};
	  			// EXTRA_MIME_TYPES needs API 19, so newer versions set a wildcard type narrowed by
	  			// the extra; older ones get the types joined with bars, e.g.
	  			// "image/png|image/jpeg", with the trailing bar cut off.
	  			if (android.os.Build.VERSION.SDK_INT >= 19) {
	  					targetIntent.setType("*/*");
	  					targetIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
	  			} else {
	  				String p = "";
	  				for (int i = 0; i < mimeTypes.length; i++) {
	  					p += mimeTypes[i] + "|";
	  				}
	  				targetIntent.setType(p.substring(0, p.length() - 1));
	  			}
	  			String title = activity.getString(R.string.add_file);
	    		final Intent chooser = Intent.createChooser(targetIntent, title);
	    		// The activity tells this result apart from others by request code 4009.
	    		activity.startActivityForResult(chooser, 4009);
	  		}
	  		catch (final Exception ex)
	  		{
	  			// Any failure, such as no app being able to handle the picker, is shown as a long
	  			// toast built from error_fmt and the exception message.
	  			Toast.makeText(activity, activity.getString(R.string.error_fmt, ex.getMessage()), Toast.LENGTH_LONG).show();
	  		}
		}
		else {
			activity.requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 5002);
		}
	}
}
