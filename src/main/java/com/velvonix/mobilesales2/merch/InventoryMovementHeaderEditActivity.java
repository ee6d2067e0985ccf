/*
 * Lets the user create a merchandising inventory movement for a customer address, or edit the
 * header of an existing one, and returns its id to the caller. onCreate reads the intent: an id of
 * 0 means create mode, where the customer and address come from extras; otherwise the movement row
 * supplies them. It then builds a to-customer picker, origin storage and price list spinners and,
 * when a form list code is configured, a merchandising form button. The picked customer comes back
 * through onActivityResult, and the form result id waits in a field until the bottom button writes
 * merch_inventory_movements and finishes.
 */
package com.velvonix.mobilesales2.merch;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.CommonHelpers;

import com.velvonix.mobilesales2.CustomersActivity;
import com.velvonix.mobilesales2.DatabaseViewActivity;
import com.velvonix.mobilesales2.LocationService;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.components.ImageList;
import com.velvonix.mobilesales2.forms.FormEditActivity;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.CustomerUtil;
import app.invoice.DocumentSequence;
import app.invoice.OptionItem;
import app.invoice.UserSession;

import app.util.SoundPlayer;

public class InventoryMovementHeaderEditActivity extends DatabaseViewActivity {
    public int movementId;
    public String customerCode, customerAddressCode, toCustomerCode, toCustomerName, priceListCode, orgStorageCode;
    public double latitude, longitude;

    public String formListCode;
    public int formResultId;

    public Spinner originStorageSpinner, priceListSpinner;
    public Button toCustomerButton, merchandisingButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero selects create mode throughout the class: the header query, the storage filter, the
        // button label and the save branch all test movementId against 0.
        movementId = getIntent().getIntExtra("id", 0);
        // Missing coordinates default to 0.0 and are stored as-is in lat and lon and passed to the
        // form result.
        latitude = getIntent().getDoubleExtra("lat", 0.0);
        longitude = getIntent().getDoubleExtra("lon", 0.0);

        final UserSession session = UserSession.getInstance(this);
        final String userCode = session.userCode;

        // Null when the setting is absent, which hides the merchandising block below.
        this.formListCode = session.settings.getString("MERCH.MOVEMENTS.FORM_LIST_CODE", null);

        Cursor cursor;
        if (movementId == 0) {
            customerCode = getIntent().getStringExtra("customer_code");
            customerAddressCode = getIntent().getStringExtra("customer_address_code");
            // In create mode the price list starts as the user's default; the customer's own
            // price_list_code returned by the query below is not read.
            priceListCode = DatabaseHelper.queryString("select default_price_list_code from users where code=?", new String[]{userCode});

            // The customer name column is produced by CommonHelpers.appendCustomerNameColumn from
            // the session settings, between the "b." prefix and the " as name" alias. The address
            // must belong to the given customer, or no row is returned.
            cursor = ApiClient.database.rawQuery(
                    CommonHelpers.appendCustomerNameColumn(UserSession.getInstance(this).settings, new StringBuilder("select a.*,b."),
                            " as name,b.price_list_code,b.payment_method_code,b.payment_method_code_2,c.days from customer_addresses a inner join customers b on b.code=a.customer_code left join payment_methods c on c.code=b.payment_method_code where a.code=? and b.code=?"),
                    new String[]{customerAddressCode, customerCode});
            // With no matching row, no customer or address labels are shown and the fields keep
            // their intent values.
            if (cursor.moveToNext()) {
                addLabelPair(getString(R.string.customer), cursor.getString(cursor.getColumnIndex("name")) + " " + cursor.getString(cursor.getColumnIndex("customer_code")));
                addLabelPair(getString(R.string.address), CustomerUtil.formatAddress(this, cursor));
            }
        } else {
            // c.* also returns a code column, so the movement's own code is aliased as
            // document_code to read it unambiguously for the title.
            cursor = ApiClient.database.rawQuery(
                    "select a.*,a.code as document_code,b.name as customer_name,d.name as to_customer_name,c.* from merch_inventory_movements a left join customers b on b.code=a.customer_code left join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code left join customers d on d.code=a.to_customer_code where a._id=?",
                    new String[]{String.valueOf(movementId)});
            if (cursor.moveToNext()) {
                setTitle(getString(R.string.edit) + " " + cursor.getString(cursor.getColumnIndex("document_code")));
                customerCode = cursor.getString(cursor.getColumnIndex("customer_code"));
                customerAddressCode = cursor.getString(cursor.getColumnIndex("customer_address_code"));
                priceListCode = cursor.getString(cursor.getColumnIndex("price_list_code"));
                orgStorageCode = cursor.getString(cursor.getColumnIndex("org_storage_code"));
                toCustomerCode = cursor.getString(cursor.getColumnIndex("to_customer_code"));
                toCustomerName = cursor.getString(cursor.getColumnIndex("to_customer_name"));
                formResultId = cursor.getInt(cursor.getColumnIndex("form_result_id"));
                addLabelPair(getString(R.string.customer), cursor.getString(cursor.getColumnIndex("customer_name")) + " " + cursor.getString(cursor.getColumnIndex("customer_code")));
                addLabelPair(getString(R.string.address), CustomerUtil.formatAddress(this, cursor));
            }
        }
        // Every value needed later has been copied into fields, so the cursor can be closed before
        // the views are built.
        cursor.close();

        // One params object is shared by all four views added directly to contentLayout, giving
        // each a 3 dp margin on every side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = ApiClient.dpToPx(this, 3.0F);
        layoutParams.leftMargin = margin;
        layoutParams.topMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.bottomMargin = margin;

        TextView textView = new TextView(this);
        textView.setText(R.string.to_customer);
        toCustomerButton = new Button(this);
        // Shows the stored destination name in edit mode, or the select prompt until a customer is
        // picked.
        toCustomerButton.setText(ApiClient.isEmpty(toCustomerCode) ? getString(R.string.select_customer) : toCustomerName);
        toCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the customer list with select=true; the chosen code and name are read back
                // under request code 1001 in onActivityResult.
                startActivityForResult(new Intent(InventoryMovementHeaderEditActivity.this, CustomersActivity.class).putExtra("select", true), 1001);
            }
        });
        contentLayout.addView(textView, layoutParams);
        contentLayout.addView(toCustomerButton, layoutParams);

        // Storage linked to the customer, if any; otherwise the customer code itself
        if (orgStorageCode == null) {
            orgStorageCode = DatabaseHelper.queryString("select p2 from data_extras1 where type=110 and p1=?", new String[]{customerCode});
        }
        if (orgStorageCode == null) {
            orgStorageCode = customerCode;
        }
        // The storage list is filtered by the resolved code, and by the user in create mode. If
        // nothing matches, no storage is selectable and the save button does nothing.
        ArrayAdapter<OptionItem> adapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
                movementId == 0
                        ? OptionItem.queryItems("select code,description from storages where user_code=? and code=? order by description", new String[]{userCode, orgStorageCode})
                        : OptionItem.queryItems("select code,description from storages where code=? order by description", new String[]{orgStorageCode}));
        originStorageSpinner = addSpinner(getString(R.string.origin_storage));
        originStorageSpinner.setAdapter(adapter);
        // With one storage or none the spinner is locked, so a customer with a single matching
        // storage always uses it.
        originStorageSpinner.setEnabled(originStorageSpinner.getCount() > 1);
        originStorageSpinner.setSelection(OptionItem.indexOfCodeInAdapter(adapter, orgStorageCode));

        if (priceListCode == null) {
            // rawQuery argument arrays cannot hold null, so a missing price list becomes an empty
            // string that matches no code.
            priceListCode = "";
        }

        adapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this,
                OptionItem.queryItems("select code,description from price_lists where status=1 or code=? order by description", new String[]{priceListCode}));
        priceListSpinner = addSpinner(getString(R.string.price_list));
        priceListSpinner.setAdapter(adapter);
        priceListSpinner.setEnabled(priceListSpinner.getCount() > 1);
        priceListSpinner.setSelection(OptionItem.indexOfCodeInAdapter(adapter, priceListCode));

        if (!ApiClient.isEmpty(formListCode)) {
            // formListCode only decides whether this block is shown; the button's label and
            // presence come from the first active form list of type 1.
            final OptionItem item = DatabaseHelper.queryNamedValue("select code,description from form_lists where type=? and status=1 limit 1", new String[]{String.valueOf(1)});
            if (!ApiClient.isEmpty(item.code)) {
                textView = new TextView(this);
                textView.setText(R.string.merchandising);

                merchandisingButton = new Button(this);
                merchandisingButton.setText(item.label);
                merchandisingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The form result is created on the first tap only. Later taps reopen the
                        // same result, and saving the header stores its id in form_result_id.
                        if (formResultId == 0) {
                            // Links the new form result to the current customer, address and
                            // coordinates; its id is kept in the field and written when the header
                            // is saved.
                            formResultId = SoundPlayer.createFormResult(InventoryMovementHeaderEditActivity.this, formListCode, customerCode, customerAddressCode, latitude, longitude, 0, 0, true, null);
                        }
                        startActivity(new Intent(InventoryMovementHeaderEditActivity.this, FormEditActivity.class).putExtra("id", formResultId).putExtra("new_customer", true));
                    }
                });

                contentLayout.addView(textView, layoutParams);
                contentLayout.addView(merchandisingButton, layoutParams);
            }
        }

        createBottomLayout();
        // In create mode the label names document type 29 via SoundPlayer.getDocumentTypeName; in
        // edit mode it reads as an update.
        addButton(movementId == 0 ? (getString(R.string.create) + " " + SoundPlayer.getDocumentTypeName(this, 29)) : getString(R.string.update_header), 1.0F, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both spinners must have a selection with a non-empty code; otherwise the tap is
                // ignored without any message.
                OptionItem item = (OptionItem) priceListSpinner.getSelectedItem();
                if (item == null || ApiClient.isEmpty(item.code)) {
                    return;
                }
                OptionItem item2 = (OptionItem) originStorageSpinner.getSelectedItem();
                if (item2 == null || ApiClient.isEmpty(item2.code)) {
                    return;
                }

                if (movementId == 0) {
                    // A destination customer is required only when creating; an update writes
                    // whatever toCustomerCode holds.
                    if (ApiClient.isEmpty(toCustomerCode)) {
                        UiUtils.showErrorDialog(InventoryMovementHeaderEditActivity.this, getString(R.string.required_for_fmt, getString(R.string.to_customer), getString(R.string.inventory_movement)));
                        return;
                    }
                    final int createDate = (int) CommonHelpers.currentTimeDividedBy(1000L);
                    final DocumentSequence sequence = DocumentSequence.create(InventoryMovementHeaderEditActivity.this, 29, null);
                    int newId;
                    // Without a sequence nothing is inserted, newId stays 0 and the screen stays
                    // open with no result set.
                    if (sequence == null) {
                        newId = 0;
                    } else {
                        final ContentValues contentValues = new ContentValues();
                        // If insertOrThrow fails, setTransactionSuccessful is skipped, so
                        // endTransaction rolls the insert back and the exception propagates.
                        ApiClient.database.beginTransaction();
                        try {
                            // The id is taken inside the same transaction that inserts the row
                            // using it.
                            newId = DatabaseHelper.minTempId("merch_inventory_movements");
                            contentValues.put("_id", newId);
                            contentValues.put("code", sequence.code);
                            contentValues.put("create_date", createDate);
                            contentValues.put("confirm_date", 0);
                            contentValues.put("lat", latitude);
                            contentValues.put("lon", longitude);
                            contentValues.put("customer_code", customerCode);
                            contentValues.put("customer_address_code", customerAddressCode);
                            contentValues.put("to_customer_code", toCustomerCode);
                            // The origin storage and price list come from the current spinner
                            // selections, not from the fields loaded in onCreate.
                            contentValues.put("org_storage_code", item2.code);
                            contentValues.put("price_list_code", item.code);
                            contentValues.put("user_code", UserSession.getInstance(InventoryMovementHeaderEditActivity.this).userCode);
                            contentValues.put("type", 0);
                            contentValues.put("form_result_id", formResultId);
                            ApiClient.database.insertOrThrow("merch_inventory_movements", null, contentValues);
                            ApiClient.database.setTransactionSuccessful();
                        } finally {
                            ApiClient.database.endTransaction();
                        }
                        // A location record is tied to the new id and table only when the movement
                        // has a customer code.
                        if (!ApiClient.isEmpty(customerCode)) {
                            LocationService.recordLocation(InventoryMovementHeaderEditActivity.this, newId, "merch_inventory_movements");
                        }
                    }
                    if (newId == 0)
                        return;
                    // The caller receives the new row id together with document type 29.
                    setResult(RESULT_OK, new Intent().putExtra("id", newId).putExtra("type", 29));
                } else {
                    // Editing changes only the price list, destination customer and form result.
                    // The storage and customer stay as created.
                    ApiClient.database.beginTransaction();
                    try {
                        final ContentValues contentValues = new ContentValues();
                        contentValues.put("price_list_code", item.code);
                        contentValues.put("to_customer_code", toCustomerCode);
                        contentValues.put("form_result_id", formResultId);
                        // Rows are matched by _id; if none matches, nothing changes and the result
                        // is still RESULT_OK.
                        ApiClient.database.update("merch_inventory_movements", contentValues, "_id=?", new String[]{String.valueOf(movementId)});
                        ApiClient.database.setTransactionSuccessful();
                    } catch (Exception e) {
                        // On failure the message is shown and the screen stays open; finally still
                        // ends the transaction, which rolls back because it was never marked
                        // successful.
                        UiUtils.showErrorDialog(InventoryMovementHeaderEditActivity.this, e.getMessage());
                        return;
                    } finally {
                        ApiClient.database.endTransaction();
                    }

                    // The updated flag lets the caller tell an edit from a creation, which sends a
                    // type extra instead.
                    setResult(RESULT_OK, new Intent().putExtra("id", movementId).putExtra("updated", true));
                }
                finish();
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is first offered to the pending image list, whatever its request code, and
        // the list is then cleared so it handles only one result.
        if (ImageList.pendingList != null) {
            ImageList.pendingList.onActivityResult(requestCode, resultCode, data);
            ImageList.pendingList = null;
        }
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    // A successful pick replaces both the code and the name shown on the button; a
                    // cancelled pick leaves the previous choice in place.
                    toCustomerCode = data.getStringExtra("code");
                    toCustomerName = data.getStringExtra("name");
                    toCustomerButton.setText(toCustomerName);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDestroy() {
        // The pending image list is static, so it is cleared here to keep it from outliving this
        // activity.
        ImageList.pendingList = null;
        super.onDestroy();
    }
}
