package app.handlers;

import android.content.Intent;
import android.net.Uri;

import com.velvonix.mobilesales2.LoginActivity;

import app.db.ApiClient;
import app.db.UiUtils;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public final class WhatsAppHelpResponseHandler extends ApiClient.ResponseCallback {
    public final LoginActivity activity;

    @Override
    public final void onResult(JSONObject json) throws JSONException {
        LoginActivity act = this.activity;
        if (ApiClient.showErrorIfAny(act, json, 2)) {
            return;
        }
        try {
            // A missing "phone" or "message" throws JSONException, which the catch below reports.
            final String phone = json.getString("phone");
            // The message is URL-encoded in UTF-8, so "hi there" becomes "hi+there". The phone is
            // inserted unencoded.
            final String msg = URLEncoder.encode(json.getString("message"), "utf-8");
            act.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("whatsapp://send?phone=" + phone + "&text=" + msg)));
        } catch (Exception e) {
            // This catch also covers ActivityNotFoundException, thrown when no app handles the
            // link; its message is shown in an error dialog.
            UiUtils.showErrorDialog(act, e.getMessage());
        }
    }

    public WhatsAppHelpResponseHandler(LoginActivity activity) {
        this.activity = activity;
    }
}
