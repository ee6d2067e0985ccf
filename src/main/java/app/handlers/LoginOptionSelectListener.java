/*
 * Puts the code of the tapped option into the context name field, then triggers the context name
 * button's click listener with performClick. A picked option therefore follows the same path as a
 * typed name and a button press.
 */
package app.handlers;

import android.content.DialogInterface;

import com.velvonix.mobilesales2.LoginActivity;

import app.invoice.OptionItem;

import java.util.ArrayList;
import java.util.List;

public final class LoginOptionSelectListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;
    public final List<OptionItem> options;
    @Override
    public final void onClick(DialogInterface d, int i) {
        LoginActivity act = this.activity;
        // i indexes options directly, so options must be in the same order as the rows shown in
        // the dialog.
        act.contextNameEdit.setText(this.options.get(i).code);
        act.contextNameButton.performClick();
    }

    public LoginOptionSelectListener(LoginActivity loginActivity, ArrayList<OptionItem> options) {
        this.activity = loginActivity;
        this.options = options;
    }
}
