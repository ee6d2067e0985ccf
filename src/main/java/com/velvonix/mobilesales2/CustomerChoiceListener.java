/*
 * Handles a pick in the customer choice dialog. It copies the chosen customer's code and new
 * address code into the activity and fills the code and name fields. It then swaps the search
 * section for the new-address form and, when present, the route section.
 */
package com.velvonix.mobilesales2;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.invoice.OptionItem;

import java.util.ArrayList;
import java.util.List;

public final class CustomerChoiceListener implements DialogInterface.OnClickListener {

    public final FindCustomerResponseHandler handler;
    public final List customers;

    public CustomerChoiceListener(FindCustomerResponseHandler handler, ArrayList customers) {
        this.handler = handler;
        this.customers = customers;
    }

    /**
     * which indexes the same list the dialog shows. The item's code becomes the customer code, and its
     * tag, the server's new_address_code, becomes the new address code.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        FindCustomerResponseHandler handler = this.handler;
        OptionItem item = (OptionItem)this.customers.get(which);

        CustomerAddressEditActivity activity = handler.listener.activity;

        activity.customerCode = item.code;
        activity.addressCode = item.tag;

        ((EditText)activity.findViewById(R.id.codeEdit)).setText(activity.customerCode);
        ((EditText)activity.findViewById(R.id.nameEdit)).setText(item.label);
        ((EditText)activity.addressView.findViewById(R.id.codeEdit)).setText(activity.addressCode);

        // Hides the identity search controls and shows the form, so the search cannot be repeated
        // on this screen.
        activity.findViewById(R.id.documentLayout).setVisibility(View.GONE);
        activity.findViewById(R.id.documentLabel).setVisibility(View.GONE);
        activity.findViewById(R.id.newLayout).setVisibility(View.VISIBLE);
        if (activity.routeView != null) {
            activity.routeView.setVisibility(View.VISIBLE);
        }
    }
}
