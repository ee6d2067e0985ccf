/*
 * On confirmation, saves the customer through the owning edit activity. Only when that save
 * succeeds does it return the customer code, address code and id with RESULT_OK and close the
 * activity; a failed save leaves the screen open.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.content.DialogInterface;

public final class ConfirmResultListener implements DialogInterface.OnClickListener {

    public final NewCustomerDataCallback callback;

    public ConfirmResultListener(NewCustomerDataCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        NewCustomerDataCallback callback1 = this.callback;

        if (!callback1.listener.owner.saveCustomer(false)) return;

        callback1.listener.owner.setResult(Activity.RESULT_OK, new android.content.Intent().putExtra("code", callback1.listener.owner.customerCode).putExtra("address_code", callback1.listener.owner.customerAddressCode).putExtra("id", callback1.listener.owner.customerId));

        callback1.listener.owner.finish();
    }

}
