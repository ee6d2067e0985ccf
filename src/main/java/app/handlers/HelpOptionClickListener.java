/*
 * Handles a choice in the login help options list. "whatsapp" sends a help request naming the
 * activity's context and device ID, and WhatsAppHelpResponseHandler handles the reply. "email"
 * opens an email entry dialog whose Recover button goes to RecoverPasswordListener. Any other code
 * does nothing.
 */
package app.handlers;

import android.text.InputType;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velvonix.mobilesales2.LoginActivity;
import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.invoice.OptionItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class HelpOptionClickListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;
    @Override
    public final void onClick(DialogInterface d, int whichButton) {
        // whichButton is the tapped row's index into options, so the dialog must list the rows in
        // that same order.
        OptionItem item = (OptionItem) this.options.get(whichButton);
        if ("whatsapp".equals(item.code)) {
            JSONObject helpRequest = null;
            final LoginActivity activity = this.activity;
            try {
                // ApiClient.baseUrl is shared static state, so this assignment also changes the
                // target of every later request, not just this one.
                ApiClient.baseUrl = "https://v2.api.example";
                helpRequest = new JSONObject()
                        .put("action", "help");
                helpRequest.put("help_type", "access_by_whatsapp")
                        .put("context", activity.contextShortName)
                        .put("device_id", ApiClient.getDeviceId(activity.getApplicationContext()));
                // A JSONException while building the request is dropped, and no request is sent.
                ApiClient.sendRequest(helpRequest, R.string.sending_data_ell, activity, new WhatsAppHelpResponseHandler(activity));
            } catch (JSONException e) {
            }
        } else if ("email".equals(item.code)) {
            final LoginActivity activity = this.activity;

            // The generic edit_dlg layout is reused for email entry: its label is replaced and its
            // input type is set to email text.
            View recoverDialog = LayoutInflater.from(activity).inflate(R.layout.edit_dlg, null);
            ((TextView) recoverDialog.findViewById(R.id.valueLabel)).setText(R.string.email);
            ((TextView) recoverDialog.findViewById(R.id.valueEdit)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            AlertDialog.Builder recoverBuilder = new AlertDialog.Builder(activity);
            recoverBuilder.setTitle(R.string.credentials_by_email);
            recoverBuilder.setView(recoverDialog);
            // RecoverPasswordListener receives the inflated view so it can read the entered
            // address. The null negative listener just closes the dialog.
            recoverBuilder.setPositiveButton(R.string.recover, new RecoverPasswordListener(activity, recoverDialog));
            recoverBuilder.setNegativeButton(R.string.cancel, null);
            recoverBuilder.create().show();
        }
    }

    public HelpOptionClickListener(LoginActivity activity, ArrayList<OptionItem> options) {
        this.activity = activity;
        this.options = options;
    }

    public final List<OptionItem> options;
}
