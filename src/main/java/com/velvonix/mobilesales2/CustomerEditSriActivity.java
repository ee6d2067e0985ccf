/*
 * Edit screen for one customer's identity document and one of its addresses. onCreate loads the
 * customer row and the address row matching the intent's code and address_code into the form. The
 * update button runs validateAndSave first as a check and then as a write, and returns both codes
 * with RESULT_OK. validateDocument is shared by the document field's watcher, the type spinner and
 * the save path; it applies the rule for the selected type and shows or hides documentErrorView.
 * The update button stays enabled only while the name field is non-empty.
 */
package com.velvonix.mobilesales2;

import android.text.InputType;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.CommonHelpers;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.OptionItem;
import app.invoice.UserSession;

import java.util.ArrayList;

import app.util.SoundPlayer;

public class CustomerEditSriActivity extends DatabaseViewActivity {

    /**
     * Customer code from the intent; it keys both the load and the update of customers and
     * customer_addresses.
     */
    public String customerCode;
    public String addressCode;
    public Spinner documentTypeSpinner;
    public EditText documentEdit;
    /**
     * Shows the message of the last failed document check and is hidden while the document passes.
     */
    public TextView documentErrorView;
    public Button updateButton;

    @Override
    public final void onCreate(Bundle bundle) {

        CustomerEditSriActivity activityInstance = this;
        super.onCreate(bundle);
        this.customerCode = this.getIntent().getStringExtra("code");
        this.addressCode = this.getIntent().getStringExtra("address_code");
        this.createBottomLayout();
        this.updateButton = this.addIconButton(this.getString(R.string.update), 1.0f, 0, new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CustomerEditSriActivity activity = CustomerEditSriActivity.this;
                // The first pass only validates and the second repeats the same checks before
                // writing, so a failure in either shows its dialog and keeps the activity open.
                if (!activity.validateAndSave(true)) {
                    return;
                }
                if (!activity.validateAndSave(false)) {
                    return;
                }
                // The caller gets back the customer and address codes; unlike the other customer
                // save paths, no id is included.
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("code", activity.customerCode).putExtra("address_code", activity.addressCode));
                activity.finish();
            }
        });
        LinearLayout sriContent = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.customer_edit_sri, null, false);
        LinearLayout addressContent = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.customer_address_edit, null, false);
        // Geographic area selection is hidden on this screen, so the address part exposes only its
        // text fields.
        addressContent.findViewById(R.id.selectGeoAreaLabel).setVisibility(android.view.View.GONE);
        addressContent.findViewById(R.id.selectGeoAreaBtn).setVisibility(android.view.View.GONE);
        ((LinearLayout) sriContent.findViewById(R.id.addressLayout)).addView(addressContent);
        this.addToContent(sriContent);
        this.documentTypeSpinner = (Spinner) sriContent.findViewById(R.id.documentTypeSpinner);
        // These lookups go through the activity rather than sriContent, so they depend on the
        // inflated layout having been added by addToContent above.
        this.documentErrorView = (TextView) this.findViewById(R.id.documentErrorView);
        ((EditText) this.findViewById(R.id.nameEdit)).addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
            }

            @Override
            public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
                CustomerEditSriActivity activity = CustomerEditSriActivity.this;
                // Keeps update disabled whenever the name becomes empty, for example after the
                // user clears it.
                activity.updateButton.setEnabled(!ApiClient.isEmpty(activity.getFieldText(R.id.nameEdit)));
            }

            @Override
            public final void afterTextChanged(Editable editable) {
            }
        });
        this.documentEdit = (EditText) this.findViewById(R.id.documentEdit);
        this.documentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
            }

            @Override
            public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
            }

            @Override
            public final void afterTextChanged(Editable editable) {
                String document = editable.toString();
                // Re-validates on every edit so the error text under the field tracks what is
                // typed.
                CustomerEditSriActivity.this.validateDocument(document);
            }
        });
        ArrayList<OptionItem> documentTypeList = new ArrayList<>();
        android.widget.ArrayAdapter<OptionItem> arrayAdapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item, this, documentTypeList);
        arrayAdapter.add(new OptionItem("R", this.getString(R.string.ruc)));
        arrayAdapter.add(new OptionItem("C", this.getString(R.string.cedula)));
        arrayAdapter.add(new OptionItem("D", this.getString(R.string.document)));
        this.documentTypeSpinner.setAdapter(arrayAdapter);
        this.documentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                CustomerEditSriActivity activity = CustomerEditSriActivity.this;
                if (activity.documentEdit == null) {
                    return;
                }
                // The field's length limit and keyboard follow the selected type: C allows 10
                // digits, R allows 13 digits, and any other code (D here) allows up to 100
                // characters of text with suggestions turned off.
                String documentTypeCode = ((OptionItem) activity.documentTypeSpinner.getSelectedItem()).code;
                if ("C".equals(documentTypeCode)) {
                    activity.documentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
                    activity.documentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

                } else if (!"R".equals(documentTypeCode)) {
                    activity.documentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                    activity.documentEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

                } else {
                    activity.documentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                    activity.documentEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                // The current text is checked again against the new type; for example, a 13-digit
                // entry that passed as R is rechecked with the cedula rule after switching to C.
                activity.validateDocument(activity.documentEdit.getEditableText().toString());
            }

            @Override
            public final void onNothingSelected(AdapterView<?> adapterview) {
            }
        });
        // If no customer row matches, the form stays empty and the title is not set.
        Cursor cursor = ApiClient.database.rawQuery("select * from customers where code=?", new String[]{this.customerCode});
        if (cursor.moveToNext()) {
            // The title uses the name column chosen by the session settings, which may differ from
            // the name column bound below.
            this.setTitle(this.getString(R.string.edit) + " " + cursor.getString(cursor.getColumnIndex(UserSession.getInstance(activityInstance).settings.getNameColumn())));
            this.bindCursorField(cursor, R.id.nameEdit, "name");
            this.bindCursorField(cursor, R.id.companyNameEdit, "company_name");
            // The document text is bound before the spinner selection, so the type change
            // validates the loaded value.
            this.bindCursorField(cursor, R.id.documentEdit, "identity_");
            // Selecting the stored identity_type re-applies the matching length filter and input
            // type through the spinner listener.
            this.documentTypeSpinner.setSelection(OptionItem.indexOfCodeInAdapter(arrayAdapter, cursor.getString(cursor.getColumnIndex("identity_type"))));
        }
        cursor.close();
        // Both codes are required, so only an address belonging to this customer can be loaded.
        Cursor cursor2 = ApiClient.database.rawQuery("select * from customer_addresses where code=? and customer_code=?", new String[]{this.addressCode, this.customerCode});
        if (cursor2.moveToNext()) {
            this.addressCode = cursor2.getString(cursor2.getColumnIndex("code"));
            this.bindCursorField(cursor2, R.id.street1Edit, "street1");
            this.bindCursorField(cursor2, R.id.street2Edit, "street2");
            this.bindCursorField(cursor2, R.id.blockEdit, "block");
            this.bindCursorField(cursor2, R.id.referenceEdit, "reference");
            this.bindCursorField(cursor2, R.id.phoneEdit, "phone");
            this.bindCursorField(cursor2, R.id.faxEdit, "fax");
            this.bindCursorField(cursor2, R.id.emailEdit, "email");
        }
        cursor2.close();
        // Sets the button state from whatever name was loaded; with no customer row the name is
        // empty and the button starts disabled.
        this.updateButton.setEnabled(!ApiClient.isEmpty(this.getFieldText(R.id.nameEdit)));
    }

    // With checkOnly set, the input is only validated and nothing is saved
    public final boolean validateAndSave(boolean checkOnly) {

        String errorMessage;
        String document;

        // Without a selected type nothing can be checked, so it returns false without showing a
        // dialog.
        OptionItem docType = (OptionItem) this.documentTypeSpinner.getSelectedItem();
        if (docType == null) {
            return false;
        }
        // Email is optional; a non-empty value must pass isValidEmailList, which is applied to the
        // whole field text.
        String email = this.getFieldText(R.id.emailEdit);
        if (!ApiClient.isEmpty(email) && !UiUtils.isValidEmailList(email)) {
            errorMessage = getString(R.string.invalid_email);
            UiUtils.showErrorDialog(this, errorMessage);
            return false;
        }
        document = getFieldText(R.id.documentEdit);
        // validateDocument has already put the reason in documentErrorView, so the dialog reuses
        // that text.
        if (!validateDocument(document)) {
            UiUtils.showErrorDialog(this, documentErrorView.getText().toString());
            return false;
        }
        // Looks for another customer (code != customerCode) with the same document. The select
        // list starts with code and is completed by appendCustomerNameColumn together with the
        // where-clause.
        StringBuilder sql = new StringBuilder("select code,");
        OptionItem existingCustomer = DatabaseHelper.queryNamedValue(CommonHelpers.appendCustomerNameColumn(UserSession.getInstance(this).settings, sql, " from customers where identity_=? and code!=?"), new String[]{document, this.customerCode});
        // An empty code means no other customer uses this document; otherwise the dialog names the
        // document and the other customer's label.
        if (!ApiClient.isEmpty(existingCustomer.code)) {
            UiUtils.showErrorDialog(this, String.format(this.getString(R.string.customer_already_exists_fmt), this.getString(R.string.document), document, existingCustomer.label));
            return false;
        }
        // Check mode stops here, after every validation and before any write.
        if (checkOnly) {
            return true;
        }
        // A single seconds timestamp, cast to int, stamps both the customer row and the address
        // row.
        int now = (int) CommonHelpers.currentTimeDividedBy(1000L);
        // Both updates and the history entry share one transaction. setTransactionSuccessful is
        // reached only if none of them throws, and endTransaction in finally then commits or rolls
        // back all three together.
        ApiClient.database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("name", this.getFieldText(R.id.nameEdit));
            values.put("company_name", this.getFieldText(R.id.companyNameEdit));
            values.put("identity_type", docType.code);
            values.put("identity_", document);
            values.put("update_date", now);
            ApiClient.database.update("customers", values, "code=?", new String[]{this.customerCode});
            // values is reused for the address table, so the customer columns must be cleared
            // first.
            values.clear();
            values.put("street1", this.getFieldText(R.id.street1Edit));
            values.put("street2", this.getFieldText(R.id.street2Edit));
            values.put("block", this.getFieldText(R.id.blockEdit));
            values.put("reference", this.getFieldText(R.id.referenceEdit));
            values.put("phone", this.getFieldText(R.id.phoneEdit));
            values.put("fax", this.getFieldText(R.id.faxEdit));
            values.put("email", this.getFieldText(R.id.emailEdit));
            values.put("update_date2", now);
            // Updates only the address paired with this customer, which is the same row that
            // onCreate loaded.
            ApiClient.database.update("customer_addresses", values, "code=? and customer_code=?", new String[]{this.addressCode, this.customerCode});
            SoundPlayer.addHistory(this, "edit_customer", this.customerCode, "", "", 0.0d, null, null);
            ApiClient.database.setTransactionSuccessful();
        } finally {
            ApiClient.database.endTransaction();
        }
        return true;
    }

    public final String getFieldText(int id) {
        // Throws if the id is not an EditText in the current layout; every form field read goes
        // through here.
        return ((EditText) findViewById(id)).getText().toString();
    }

    public final void bindCursorField(Cursor cursor, int id, String key) {
        // Null column values are written as empty text.
        String value = cursor.getString(cursor.getColumnIndex(key));
        ((EditText) findViewById(id)).setText(value == null ? "" : value);
    }

    public final boolean validateDocument(String document) {
        String identityLabel;
        boolean success = false;
        // The selected type is read on each call, so the result depends on the spinner's current
        // choice.
        String documentTypeCode = ((OptionItem) this.documentTypeSpinner.getSelectedItem()).code;
        try {
            // An empty document fails for every type, with an "identity: invalid value" message.
            if (ApiClient.isEmpty(document)) {
                identityLabel = this.getString(R.string.identity);
                throw new Exception(identityLabel + ": " + this.getString(R.string.invalid_value));
            }
            // C is checked as a cedula and R as a RUC; any other type, such as D, passes as long
            // as it is non-empty.
            if ("C".equals(documentTypeCode)) {
                SoundPlayer.validateCedula(this, document);
            } else if ("R".equals(documentTypeCode)) {
                SoundPlayer.validateRuc(this, document);
            }
            this.documentErrorView.setVisibility(View.GONE);
            success = true;
        } catch (Exception e) {
            this.documentErrorView.setText(e.getMessage());
            this.documentErrorView.setVisibility(View.VISIBLE);
        }
        return success;
    }

}
