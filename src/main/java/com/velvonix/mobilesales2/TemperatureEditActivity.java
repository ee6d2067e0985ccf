/*
 * Shows the user's most recent temperature entry from user_history and the current time, and
 * prefills the measure field with that last value. Saving records the measure and a comment
 * through SoundPlayer.addHistory, stores the save time in the "Settings" preferences, and closes
 * the screen.
 */
package com.velvonix.mobilesales2;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import app.util.SoundPlayer;
import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.UserSession;

import java.util.Date;

public class TemperatureEditActivity extends DatabaseViewActivity {
    private EditText measureInput;
    private EditText commentInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String lastMeasureString = "";
        double lastMeasure = 0;
        // Only the newest row is read: the action is "temperature", the user is the session's
        // user, the rows are sorted by date descending, and the limit is 1.
        Cursor cursor = ApiClient.database.rawQuery("select _id,date,amount from user_history "
                        + "where action=? and user_code=? "
                        + "order by date desc limit 1",
                new String[]{"temperature", UserSession.getInstance(TemperatureEditActivity.this).userCode});
        if (cursor.moveToNext()) {
            // The date column is read as an int and converted through ApiClient.dateFromTimestamp.
            Date date = ApiClient.dateFromTimestamp(cursor.getInt(1));
            lastMeasure = cursor.getDouble(2);
            lastMeasureString = ApiClient.dateFormatDayMonthYear.format(date) + " " + ApiClient.timeFormat.format(date) + ": "
                    + ApiClient.threeDecimalFormat.format(lastMeasure);
        }
        cursor.close();

        Date now = new Date();

        addLabelPair(getString(R.string.last_measure), ApiClient.isEmpty(lastMeasureString) ?
                getString(R.string.none) : lastMeasureString);
        addLabelPair(getString(R.string.time), ApiClient.dateFormatDayMonthYear.format(now) + " "
                + ApiClient.timeFormat.format(now));

        measureInput = addEditText(getString(R.string.measure));
        measureInput.setInputType(
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);

        // The field is prefilled with the last measure, or with 0 formatted to three decimals when
        // there is no history row.
        measureInput.setText(ApiClient.threeDecimalFormat.format(lastMeasure));

        commentInput = addEditText(getString(R.string.comment));
        // The visible-password variation combined with no-suggestions keeps the keyboard from
        // offering word suggestions for the comment.
        commentInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The comment is capped at 100 characters.
        commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});

        createBottomLayout();
        addButton(getString(R.string.save), 1, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -100 is the default value passed to getDoubleOrDefault for this field.
                double measure = UiUtils.getDoubleOrDefault(measureInput, -100);
                SoundPlayer.addHistory(TemperatureEditActivity.this, "temperature",
                        "", "", commentInput.getText().toString(),
                        measure, null, null);

                SharedPreferences.Editor editor = getSharedPreferences("Settings", 0).edit();
                Date now = new Date();
                // The save time is stored as seconds since the epoch, narrowed to int.
                editor.putInt("temperature.last_measure.time", (int) (now.getTime() / 1000));
                // commit writes the preferences synchronously, so the value is stored before
                // finish closes the activity.
                editor.commit();

                finish();
            }
        });
    }
}
