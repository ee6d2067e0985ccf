/*
 * Shows a read-only summary of one inventory movement chosen by the id extra: a header block from
 * the movement row with customer and destination names, then one inflated row per detail line,
 * ordered by article description.
 */
package com.velvonix.mobilesales2.merch;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvonix.mobilesales2.DatabaseViewActivity;
import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.UiUtils;

public class InventoryMovementInfoActivity extends DatabaseViewActivity {
    public int movementId;

    public InventoryMovementInfoActivity() {
        new SparseArray<>();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int padding = ApiClient.dpToPx(this, 3.0F);
        movementId = getIntent().getIntExtra("id", 0);

        // Left joins keep the movement row even when a customer code has no matching customer; the
        // name shown is then null.
        Cursor cursor = ApiClient.database.rawQuery("select a.*,b.name as customer_name,c.name as to_customer_name from merch_inventory_movements a left join customers b on b.code=a.customer_code left join customers c on c.code=a.to_customer_code where a._id=?", new String[]{String.valueOf(movementId)});
        // If no row matches, as when the id is 0, no header block is added and the title is left
        // unchanged, but the detail lines are still queried.
        if (cursor.moveToNext()) {
            setTitle(cursor.getString(cursor.getColumnIndex("code")));
            final LinearLayout layout = addPaddedLayout(padding, padding, padding, padding, R.drawable.gradient_1);
            addDetailRowFromCursor(layout, R.string.customer, cursor, "customer_name");
            addDetailRowFromCursor(layout, R.string.to_customer, cursor, "to_customer_name");
            addDetailRowFromCursor(layout, R.string.price_list, cursor, "price_list_code");
            // create_date is turned into a date by ApiClient.dateFromTimestamp and shown as day,
            // month and year.
            addDetailRow(layout, R.string.date, ApiClient.dateFormatDayMonthYear.format(ApiClient.dateFromTimestamp(cursor.getInt(cursor.getColumnIndex("create_date")))));
            addDetailRowFromCursor(layout, R.string.comment, cursor, "comment");
        }
        cursor.close();

        // The inner join leaves out detail lines whose article code has no matching article.
        cursor = ApiClient.database.rawQuery("select a.*,b.description as article_description from merch_inventory_movement_details a inner join articles b on b.code=a.article_code where a.merch_inventory_movement_id=? order by b.description", new String[]{String.valueOf(movementId)});
        while (cursor.moveToNext()) {
            final View v = LayoutInflater.from(this).inflate(R.layout.merch_inventory_detail_row, null);
            UiUtils.setTextOrHideView((TextView) v.findViewById(R.id.descriptionView), cursor.getString(cursor.getColumnIndex("article_description")));
            // Quantity and price are shown as stored, joined by " x ", so a line with quantity 3
            // and price 1.5 reads "3 x 1.5".
            UiUtils.setTextOrHideView((TextView) v.findViewById(R.id.quantityView), cursor.getString(cursor.getColumnIndex("quantity")) + " x " + cursor.getString(cursor.getColumnIndex("price")));
            addToContent(v);
        }
        cursor.close();
    }
}
