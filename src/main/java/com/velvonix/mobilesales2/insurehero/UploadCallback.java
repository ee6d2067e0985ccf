/*
 * Handles the response to one file upload: it clears the shared upload path, stops on a server
 * error, and otherwise marks the file uploaded and starts the next upload.
 */
package com.velvonix.mobilesales2.insurehero;

import org.json.JSONException;
import org.json.JSONObject;

import app.db.ApiClient;

public final class UploadCallback extends ApiClient.ResponseCallback
{
	public final IncidentActivity activity;
	public final IncidentActivity.FileItem item;
	
	public UploadCallback(IncidentActivity activity, IncidentActivity.FileItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(JSONObject result) throws JSONException
	{
		ApiClient.uploadFiles = null;
		if (ApiClient.showErrorIfAny(activity, result, 2))
		{
			return;
		}
		// mark as uploaded
		item.uploaded = true;
		IncidentActivity.uploadFiles(activity);
	}
}
