/*
 * Handles a database-update reply on the settings screen: with a "url" it shows a progress dialog
 * and runs UrlDownloadTask on a new thread, which restores and removes the downloaded file later;
 * without one it restores from the activity's current downloadPath and deletes that file.
 */
package app.handlers;

import android.app.AlertDialog;

import app.db.ApiClient;
import app.db.UiUtils;
import com.velvonix.mobilesales2.AppPreferenceActivity;
import com.velvonix.mobilesales2.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateResponseHandler extends ApiClient.ResponseCallback {

    public final AppPreferenceActivity activity;

    public UpdateResponseHandler(AppPreferenceActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onResult(JSONObject res) throws JSONException {
        AppPreferenceActivity activity = this.activity;
        if (ApiClient.showErrorIfAny(activity, res, 2))
            return;

        res.toString();

        String url = null;
        if (res.has("url")) {
            url = res.getString("url");

            AlertDialog d = UiUtils.createProgressDialog(activity, activity.getString(R.string.app_name),
                    activity.getString(R.string.downloading_ell), false);
            d.show();

            Thread t = new Thread(new UrlDownloadTask(activity, url, d));
            t.start();
            // Returning here leaves restore and cleanup to the download task, since the file it
            // will write does not exist yet.
            return;
        } else
            activity.restoreDatabase(activity.downloadPath);

        File file = new File(activity.downloadPath);
        file.delete();
    }
}
