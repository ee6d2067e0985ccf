/*
 * Stores the code of the tapped option as "org_storage_code" on the document's current line, then
 * shows the activity's dialog 8102.
 */
package app.handlers;

import android.content.DialogInterface;

import com.velvonix.mobilesales2.InvoiceEditActivity;

import app.invoice.OptionItem;

import java.util.ArrayList;
import java.util.List;

public final class OrgCodeDialogClick implements DialogInterface.OnClickListener {
    public final InvoiceEditActivity activity;
    /**
     * A raw list: every element is cast to OptionItem on click, so an element of any other type
     * throws ClassCastException there.
     */
    public final List items;
    @Override
    public final void onClick(DialogInterface d, int i) {
        final InvoiceEditActivity activity = this.activity;
        // The value is written before showDialog is called, so it is set before that dialog is
        // requested.
        activity.document.currentLine.putString("org_storage_code", ((OptionItem) this.items.get(i)).code);
        activity.showDialog(8102);
    }

    public OrgCodeDialogClick(InvoiceEditActivity activity, ArrayList items) {
        this.activity = activity;
        this.items = items;
    }
}
