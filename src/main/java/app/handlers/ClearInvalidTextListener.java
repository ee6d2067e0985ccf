/*
 * Clears the clicked EditText when ApiClient.isEmpty reports its text as not empty. Any other view
 * type makes the cast throw ClassCastException.
 */
package app.handlers;

import android.view.View;
import android.widget.EditText;

import app.db.ApiClient;

public final class ClearInvalidTextListener implements View.OnClickListener {
    @Override
    public final void onClick(final View v) {
        final EditText field = (EditText)v;
        if (!ApiClient.isEmpty(field.getText().toString())) {
            field.setText("");
        }
    }
}
