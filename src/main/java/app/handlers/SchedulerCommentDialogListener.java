/*
 * Saves a scheduler comment from a dialog: reads comment and date, records a "comment" history
 * entry, then overwrites that entry's data column with JSON holding type, comment and ISO date;
 * afterwards the history activity shows its payment options.
 */
package app.handlers;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.db.ApiClient;
import app.db.UiUtils;
import com.velvonix.mobilesales2.HistoryActivity;
import com.velvonix.mobilesales2.R;
import app.util.SoundPlayer;

import java.util.Date;

import org.json.JSONObject;

public final class SchedulerCommentDialogListener implements DialogInterface.OnClickListener {

    public final View view;
    public final HistoryActivity activity;

    public SchedulerCommentDialogListener(HistoryActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        HistoryActivity activity = this.activity;
        View view = this.view;
        try {
            String comment = ((EditText) view.findViewById(R.id.commentEdit)).getText().toString();
            Date date = UiUtils.parseDate(((EditText) view.findViewById(R.id.dateEdit)).getText().toString());
            // The history entry is added before the update below, which targets the row whose id
            // is held in SoundPlayer.lastHistoryId.
            SoundPlayer.addHistory(this.activity, "comment", null, null, comment, 0.0, null, null);
            JSONObject jo = new JSONObject();
            jo.put("type", "scheduler").put("comment", comment).put("date", ApiClient.dateFormatIso.format(date));
            ApiClient.database.execSQL("update user_history set data=? where _id=?", new Object[]{jo.toString(), SoundPlayer.lastHistoryId});
        } catch (Exception e) {
            // Any exception in these steps shows an error dialog, and the payment options below
            // still open.
            UiUtils.showErrorDialog(activity, e.getMessage());
        }

        activity.showPaymentOptions();
    }
}
