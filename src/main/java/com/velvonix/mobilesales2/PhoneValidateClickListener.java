/*
 * Sends the phone number typed in the given field to the server for validation, then asks the user
 * for the validation code. On a reply without error, a dialog built from edit_dlg with a numeric
 * field is shown. Its validate button is handled by PhoneValidationClickListener, which receives
 * the address layout, the phone field, the button and the phone value returned by the server.
 * Nothing further happens here once the dialog is shown.
 */
package com.velvonix.mobilesales2;

import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.db.ApiClient;
import app.db.UiUtils;
import app.handlers.PhoneValidationClickListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneValidateClickListener implements android.view.View.OnClickListener {

    public final CustomerEditActivity activity;
    public final EditText text;
    public final Button button;

    public PhoneValidateClickListener(Button btn, android.widget.EditText editText2, CustomerEditActivity cea) {
        this.activity = cea;
        this.text = editText2;
        this.button = btn;
    }

    @Override
    public final void onClick(android.view.View view) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("action", "validatePhoneNumber");
            requestJson.put("type", "customer");
            // The number is sent as typed, with no local format check.
            requestJson.put("phone", this.text.getEditableText().toString());

            ApiClient.sendRequest(requestJson, R.string.sending_data_ell, this.activity, new ApiClient.ResponseCallback() {
                @Override
                public final void onResult(JSONObject response) throws JSONException {
                    CustomerEditActivity activityInstance = activity;
                    if (ApiClient.showErrorIfAny(activityInstance, response, 2)) {
                        return;
                    }

                    LinearLayout layout = activityInstance.addressLayout;
                    EditText editTextField = text;
                    Button btn = button;
                    // The validation step uses the phone value from the reply, not the field text.
                    String phoneNumber = response.getString("phone");

                    android.view.LayoutInflater inflater = LayoutInflater.from(activityInstance);
                    android.view.View view = inflater.inflate(R.layout.edit_dlg, null, false);
                    // The dialog's label is hidden and its input limited to digits for the code.
                    view.findViewById(R.id.valueLabel).setVisibility(android.view.View.GONE);
                    android.widget.EditText editText = view.findViewById(R.id.valueEdit);
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);

                    UiUtils.createViewDialog(activityInstance, activityInstance.getString(R.string.validation_code), view, R.string.validate, R.string.cancel,
                            new PhoneValidationClickListener(activityInstance, view, layout, editTextField, btn, phoneNumber), null, false).show();

                }
            });
        } catch (JSONException e) {

        }
    }

}
