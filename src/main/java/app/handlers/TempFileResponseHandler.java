/*
 * Handles a server reply tied to a temporary file on the settings screen: deletes the file first,
 * then shows an error if the reply has one, or else any "info" text in an info dialog.
 */
package app.handlers;

import app.db.ApiClient;
import app.db.UiUtils;
import com.velvonix.mobilesales2.AppPreferenceActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class TempFileResponseHandler extends ApiClient.ResponseCallback {

    public final AppPreferenceActivity activity;
    public final File file;

    public TempFileResponseHandler(AppPreferenceActivity activity, File file) {
        super();
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onResult(JSONObject res) throws JSONException {
        try {
            // The file is removed before the error check so it goes away on both success and error
            // replies.
            file.delete();
        } catch (Exception err) {
        }

        AppPreferenceActivity activity = this.activity;
        if (ApiClient.showErrorIfAny(activity, res, 2))
            return;

        if (res.has("info"))
            UiUtils.showInfoDialog(activity, res.getString("info"));
    }
}
