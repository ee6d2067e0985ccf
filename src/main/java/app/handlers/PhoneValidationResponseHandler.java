/*
 * Completes phone validation: on a reply without error, disables the validate button and the phone
 * edit field and tags the field with "1".
 */
package app.handlers;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.db.ApiClient;
import com.velvonix.mobilesales2.CustomerEditActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneValidationResponseHandler extends ApiClient.ResponseCallback {

    public final EditText view;
    public final Button button;
    public final CustomerEditActivity activity;

    public PhoneValidationResponseHandler(Button button, EditText view, CustomerEditActivity activity) {
        super();
        this.activity = activity;
        this.button = button;
        this.view = view;
    }

    @Override
    public void onResult(JSONObject res) throws JSONException {
        // On an error reply the button, the field and its tag stay as they were, since the method
        // returns before touching them.
        if (ApiClient.showErrorIfAny(activity, res, 2)) return;

        button.setEnabled(false);
        View view = this.view;
        view.setEnabled(false);
        view.setTag("1");
    }
}
