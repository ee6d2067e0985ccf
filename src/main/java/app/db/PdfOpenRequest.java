/*
 * Final step of the document download flow: once the server call that saved the PDF finishes
 * without an error, the file opens in an external PDF viewer.
 */
package app.db;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class PdfOpenRequest extends ApiClient.ResponseCallback
{
	public final Activity activity;
	public final File file;

	public PdfOpenRequest(final Activity activity, final File file)
	{
		this.activity = activity;
		this.file = file;
	}

	@Override
	public final void onResult(final JSONObject jobj) throws JSONException
	{
		jobj.toString();
		if (ApiClient.showErrorIfAny(activity, jobj, 1)) {
			return;
		}
		{
			try {
				final Intent intent = new Intent().setAction(Intent.ACTION_VIEW);
				// Without this grant the viewer app cannot read the content URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setType("application/pdf");
				final Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".fileprovider", file);
				intent.setDataAndType(fileUri, "application/pdf");
				activity.startActivity(intent);
			} catch (final Exception e) {
				// Failures are shown in an alert instead of crashing. Examples are no installed
				// PDF viewer, or a file outside FileProvider's configured paths.
				ApiClient.buildErrorDialog(activity, android.R.drawable.ic_dialog_alert, e.getMessage()).show();
			}
		}
	}
}
