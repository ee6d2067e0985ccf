/*
 * Compares server time with the device: on a reply without "error" it saves the local check time,
 * stores the server's date and time zone on the activity, and shows dialog 101 when they differ.
 */
package app.handlers;

import android.content.SharedPreferences;

import app.db.ApiClient;
import com.velvonix.mobilesales2.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerDateCheckHandler extends ApiClient.ResponseCallback {

    public final MainActivity activity;

    public ServerDateCheckHandler(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onResult(JSONObject res) throws JSONException {
        if (res.has("error")) return;

        MainActivity activity = this.activity;
        SharedPreferences.Editor ed = activity.getSharedPreferences("Settings", 0).edit();
        ed.putInt("server_date_check", activity.localDateSeconds);
        ed.commit();

        activity.serverDateSeconds = res.getInt("date");
        activity.serverTimeZoneOffset = res.getInt("time_zone");

        // The tolerance is 300 seconds: a server date 301 seconds off, or any time zone offset
        // difference, opens the dialog, while 300 seconds off with equal zones does not.
        if (Math.abs(activity.serverDateSeconds - activity.localDateSeconds) > 300 || activity.serverTimeZoneOffset != activity.localTimeZoneOffset) {
            activity.showDialog(101);
        }
    }
}
