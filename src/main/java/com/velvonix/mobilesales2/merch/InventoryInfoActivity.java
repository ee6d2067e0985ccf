/*
 * Shows one merchandise inventory: onCreate looks up the header by the "id" intent extra, joined
 * with customer, type and storage names, and adds labelled rows for them. It then lists every
 * detail line with its article description and quantity, sorted by description. The options menu
 * adds a print item unless a setting turns it off, and choosing it sends the inventory id to a
 * printer and driver. The print handler reads inventoryId, which onCreate sets, so printing
 * depends on onCreate having run first.
 */
package com.velvonix.mobilesales2.merch;

import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.CommonHelpers;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvonix.mobilesales2.DatabaseViewActivity;
import com.velvonix.mobilesales2.R;

import java.util.Date;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.UserSession;
import app.print.BasePrinter;

public class InventoryInfoActivity extends DatabaseViewActivity {
    /**
     * Read from the "id" intent extra in onCreate, and 0 when that extra is absent.
     */
    public int inventoryId;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Five dp converted to pixels and used as the padding on all four sides of the header
        // layout.
        int paddingInPx = ApiClient.dpToPx(this,5.0F);
        inventoryId = getIntent().getIntExtra("id",0);
        Cursor cursor = ApiClient.database.rawQuery("" +
        "select a.*,b.name as customer_name,c.description as type_description,d.description as storage_description " +
        "from merch_inventories a " +
        "left join customers b on b.code=a.customer_code " +
        "left join merch_inventory_types c on c._id=a.type " +
        "left join storages d on d.code=a.storage_code " +
        "where a._id=?",new String[]{String.valueOf(inventoryId)}
        );
        // Only the first matching row is read. If none matches, no title or header rows are added,
        // but the detail query still runs.
        if(cursor.moveToNext()) {

            setTitle(cursor.getString(cursor.getColumnIndex("code")));
            LinearLayout layout = addPaddedLayout(paddingInPx,paddingInPx,paddingInPx,paddingInPx, R.drawable.gradient_1);

            // type
            if(!CommonHelpers.isColumnEmpty(cursor, "type_description")) {
                // The left joins leave a description null when no type or storage matches, so
                // these rows appear only when a value is present.
                addDetailRowFromCursor(layout, R.string.type, cursor, "type_description");
            }

            // storage
            if(!CommonHelpers.isColumnEmpty(cursor, "storage_description")) {
                addDetailRowFromCursor(layout, R.string.storage, cursor, "storage_description");
            }

            // customer
            addDetailRowFromCursor(layout, R.string.customer, cursor, "customer_name");

            // date
            Date date = ApiClient.dateFromTimestamp(cursor.getInt(cursor.getColumnIndex("create_date")));
            // create_date is read as an int and converted by ApiClient.dateFromTimestamp before it
            // is formatted as day, month and year.
            addDetailRow(layout, R.string.date, ApiClient.dateFormatDayMonthYear.format(date));
        }
        // The header cursor is closed here, before the variable is reused for the details query.
        cursor.close();

        // details
        cursor = ApiClient.database.rawQuery("" +
        "select a.*,b.description as article_description " +
        "from merch_inventory_details a " +
        "inner join articles b on b.code=a.article_code " +
        "where a.merch_inventory_id=? order by b.description",new String[]{String.valueOf(inventoryId)}
        );
        // Each detail row gets its own inflated view. The inner join drops any detail whose
        // article code has no matching article.
        while(cursor.moveToNext()) {
            View view = LayoutInflater.from(this).inflate(R.layout.merch_inventory_detail_row, null);
            UiUtils.setTextOrHideView(view.findViewById(R.id.descriptionView),cursor.getString(cursor.getColumnIndex("article_description")));
            UiUtils.setTextOrHideView(view.findViewById(R.id.quantityView),cursor.getString(cursor.getColumnIndex("quantity")));
            addToContent(view);
        }
        cursor.close();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        UserSession session = UserSession.getInstance(this);
        // The setting defaults to true, so the print item is hidden only when it is explicitly set
        // to false.
        if(session.settings.getBoolean("mobilvendor.enable_print",true)) {
            menu.add(0,101,0,R.string.print).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // 101 is the id that onCreateOptionsMenu gives the print item.
        if(item.getItemId() == 101) {
            try {
                BasePrinter printer = BasePrinter.createPrinter(this,"printer2");
                app.host.PrinterBase driver = BasePrinter.createDriver(this);
                printer.sentCount = inventoryId;
                driver.feedPaper(inventoryId, printer);
                printer.start();
            }
            catch(Exception e) {
                // A failure while creating the printer or driver, feeding paper or starting the
                // printer shows its message in an error dialog, and the item still counts as
                // handled.
                ApiClient.buildErrorDialog(this,android.R.drawable.ic_dialog_alert,e.getMessage()).show();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public InventoryInfoActivity() {
        new SparseArray<>();
    }
}
