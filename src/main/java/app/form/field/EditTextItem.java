/*
 * Implements a text field meant to be filled by barcode scanning rather than typing. Its camera
 * icon hands the item to ScanClickListener, and applyScan later writes the scanned code into the
 * input. A TextWatcher saves every change to form_result_details when resultId is non-zero and
 * forwards the text to the SelectionListener.
 */
package app.form.field;

import android.text.InputType;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velvonix.mobilesales2.DatabaseDynActivity;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.components.RightDrawableEditText;

import app.db.ApiClient;
import app.util.SoundPlayer;

import java.util.HashMap;

public final class EditTextItem extends FormItem {
   // Field that receives the next barcode scan result
   public static EditTextItem lastItem;
   public RightDrawableEditText input;
   /**
    * Only afterTextChanged acts. It also fires when applyScan sets the text, so scanned values are
    * saved and reported the same way as any other change.
    */
   public final TextWatcher watcher = new TextWatcher() {
      public final void afterTextChanged(Editable editable) {
         FormItem formItem = EditTextItem.this;
         if (formItem.resultId != 0) {
            ApiClient.database.execSQL("update form_result_details set value=? where form_result_id=? and form_code=?", new Object[]{editable.toString(), Integer.valueOf(formItem.resultId), formItem.code});
         }
         SelectionListener selectionListener = formItem.listener;
         if (selectionListener != null) {
            selectionListener.onValueChanged(formItem, null, editable.toString());
         }
      }

      public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
      }

      public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
      }
   };

   public final ViewGroup createView(Context context, HashMap values) {
      ViewGroup formView = super.createView(context, values);
      ViewGroup childLayout = (LinearLayout) formView.findViewById(R.id.childLayout);
      RightDrawableEditText inputView = new RightDrawableEditText(context);
      this.input = inputView;
      inputView.setHint(this.description);
      // TYPE_NULL keeps the soft keyboard from opening, so scanning is how a value gets entered.
      this.input.setInputType(InputType.TYPE_NULL);
      String formCode = this.code;
      if (values.containsKey(formCode)) {
         this.input.setText((CharSequence) values.get(formCode));
      }
      // The watcher is added after the saved text is restored, so the restore neither writes back
      // to the database nor notifies the listener.
      this.input.addTextChangedListener(this.watcher);
      this.input.setRightDrawable(R.drawable.camera);
      this.input.setRightDrawableClickListener(new ScanClickListener(this));

      childLayout.addView(this.input);
      return formView;
   }

   public EditTextItem(Cursor cursor, int resultId, String source) {
      super(cursor, resultId, source);
   }

   /**
    * Needs createView to have run first, because input is assigned there. Setting the text
    * triggers the watcher; then a sound plays and a broadcast with action finish is sent.
    */
   public final void applyScan(DatabaseDynActivity activity, String scannedCode) {
      this.input.setText(scannedCode);
      SoundPlayer.play(activity.getApplicationContext(), R.raw.found, 0);
      activity.sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish"));
   }
   
}
