/*
 * Starts a barcode scan for an EditTextItem. It first stores the item in EditTextItem.lastItem so
 * the scan result can be routed back to it. Contexts other than the two form activities do
 * nothing.
 */
package app.form.field;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.zxing.client.android.CaptureActivity;
import com.velvonix.mobilesales2.forms.FormEditActivity;
import com.velvonix.mobilesales2.forms.ListReferenceEditActivity;

public final class ScanClickListener implements View.OnClickListener {
   public final EditTextItem item;

   @Override
   public final void onClick(View view) {
      Context context = view.getContext();
      if (context instanceof FormEditActivity) {
         EditTextItem.lastItem = item;
         FormEditActivity activity = (FormEditActivity) context;
         // The current time serves as a request id: it is kept on the activity and sent with the
         // scan intent under request_id.
         activity.requestId = System.currentTimeMillis();
         activity.startActivity(new Intent(activity, CaptureActivity.class).putExtra("request_id", activity.requestId));
      } else if (context instanceof ListReferenceEditActivity) {
         EditTextItem.lastItem = item;
         ((ListReferenceEditActivity) context).startCameraScan();
      }
   }

   public ScanClickListener(EditTextItem item) {
      this.item = item;
   }
}
