/*
 * Confirms a phone validation dialog: reads the code typed into the dialog view, sends a
 * "validatePhoneNumber" request for a customer phone with that code, and hands the reply to
 * PhoneValidationResponseHandler along with the button and edit field it should lock.
 */
package app.handlers;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.db.ApiClient;
import com.velvonix.mobilesales2.CustomerEditActivity;
import com.velvonix.mobilesales2.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneValidationClickListener implements DialogInterface.OnClickListener {

    public final String phone;
    public final Button button;
    public final View view;
    public final EditText text;
    public final CustomerEditActivity activity;

    public PhoneValidationClickListener(CustomerEditActivity activity, View view, LinearLayout layout, EditText text, Button button, String phone) {
        this.activity = activity;
        this.view = view;
        this.text = text;
        this.button = button;
        this.phone = phone;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The code comes from the valueEdit field inside the dialog's own view, not from the text
        // field held by this listener.
        String strValue = ((EditText) view.findViewById(R.id.valueEdit)).getEditableText().toString();

        CustomerEditActivity activity = this.activity;
        EditText text = this.text;
        Button button = this.button;
        try {
            JSONObject jo = new JSONObject().put("action", "validatePhoneNumber")
                    .put("type", "customer")
                    .put("phone", phone)
                    .put("validation", strValue);

            // The request is sent with a sending-data progress message; if building the JSON
            // throws, no request is sent.
            ApiClient.sendRequest(jo, R.string.sending_data_ell, activity,
                    new PhoneValidationResponseHandler(button, text, activity));
        } catch (JSONException e) {
        }
    }
}
