/*
 * Edits the detail lines of one merchandise inventory movement, identified by the "id" intent
 * extra, against a filtered article list. setupFilters reads the header, copies the existing
 * detail rows into selectedItems and builds the filter rows, list and totals bar, and the list
 * query is then put together through appendJoinClause. Each change path (article dialog, plus
 * button, barcode scan) ends in saveItem or a direct delete, which writes the detail table and
 * keeps selectedItems and the totals in step. The options menu leads to header editing,
 * confirmation or removal, and the last two finish the activity with an "updated" result when they
 * succeed.
 */
package com.velvonix.mobilesales2.merch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.Article;
import app.invoice.BasketItem;
import app.invoice.DocumentSequence;
import app.invoice.IdItem;
import app.invoice.IntPair;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.util.SoundPlayer;

import com.actionbarsherlock.view.Menu;
import com.velvonix.mobilesales2.ArticlesActivity;
import com.velvonix.mobilesales2.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InventoryMovementEditActivity extends ArticlesActivity {
    @SuppressWarnings("unused")
    public final static int ZERO = 0;
    /**
     * DIALOG_ARTICLE and MENU_REMOVE_ITEM share the value 201 but are used in separate id spaces,
     * one for dialogs and one for context menu items.
     */
    private final static int DIALOG_ARTICLE = 201;
    public final static int DIALOG_CONFIRM = 202;
    public final static int DIALOG_REMOVE = 203;
    private final static int MENU_REMOVE_ITEM = 201;

    /**
     * Built from the articles row in onPrepareDialog and null when the code is not found there;
     * the dialog's update button reads quantityIsFloat from it.
     */
    public Article articleInfo;
    public int movementId;
    /**
     * articleCode is the article the dialog works on, set by a list tap, the context menu or a
     * scanned barcode before DIALOG_ARTICLE is shown. articleFilterIds is the id list for the
     * basket filter, and the header codes feed the price and stock joins.
     */
    public String articleFilterIds, customerCode, customerAddressCode,
    businessTypeCode, articleCode, comment, priceListCode, orgStorageCode;
    public TextView selectedLabel, amountView;
    /**
     * Keyed by article code, it mirrors this movement's detail rows so binding and totals need no
     * query; each write in this class updates the table and the map together.
     */
    public final HashMap<String, SelectedItem> selectedItems = new HashMap<String, SelectedItem>();

    @Override
    public final void onCreateItemMenu(int position, ContextMenu menu) {
        // Reads the code from the adapter cursor's current row so that the edit entry opens the
        // dialog for that article.
        articleCode = listAdapter.getCursor().getString(listAdapter.getCursor().getColumnIndex("code"));
        menu.add(0, MENU_REMOVE_ITEM, 0, R.string.edit);
        super.onCreateItemMenu(position, menu);
    }
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // The entry labelled edit opens the article dialog for the code stored in
        // onCreateItemMenu; the call still passes on to the superclass.
        if (item.getItemId() == MENU_REMOVE_ITEM) {
            showDialog(DIALOG_ARTICLE);
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public final void onItemSelected(int position) {
        articleCode = listAdapter.getCursor().getString(listAdapter.getCursor().getColumnIndex("code"));
        showDialog(DIALOG_ARTICLE);
    }
	@Override
	public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
    @Override
	public final List<OptionItem> loadOptions(String filterCode) {
        // The "type" filter offers three modes whose values appendJoinClause tests: "1" limits the
        // list to basket articles, "2" to articles already on this movement, and "0" applies
        // neither limit.
        if ("type".equals(filterCode)) {
            List<OptionItem> df = new ArrayList<OptionItem>();
            df.add(new OptionItem("0", getString(R.string.all)));
            df.add(new OptionItem("1", getString(R.string.basket)));
            df.add(new OptionItem("2", getString(R.string.selected_products)));
            return df;
        } else
            return super.loadOptions(filterCode);
    }
    @Override
	public final boolean shouldReloadOnChange(String filterCode) {
        // Comment edits are saved straight onto the movement row and return false, since the
        // comment takes no part in the list query; other filters return true and cause a reload.
        if ("comment".equals(filterCode)) {
            DatabaseHelper.updateField("merch_inventory_movements", "comment", filters.get("comment").getSelectedValue(), movementId);
            return false;
        } else
            super.shouldReloadOnChange(filterCode);

        return true;
    }
    /**
     * In-memory copy of one detail row; recordId is the row _id used for updates and deletes,
     * while quantity, price and comment are edited in place.
     */
    public final class SelectedItem {
        public final int recordId;
        public double quantity;
        public double price;
        public String comment;
        public SelectedItem(int recordId, double quantity, double price, String comment) {
            this.recordId = recordId;
            this.quantity = quantity;
            this.price = price;
            this.comment = comment;
        }
    }
	/**
	 * Loads the customer, price list and storage codes used by the price and stock joins in
	 * appendJoinClause.
	 */
	public final void loadHeader() {
        // The left join keeps the header row even when no customer matches its code, in which case
        // business_type_code is null.
        Cursor header = ApiClient.database.rawQuery(
            "select a.*,b.business_type_code from merch_inventory_movements a"
            + " left join customers b on b.code=a.customer_code"
            + " where a._id=?", new String[] {String.valueOf(movementId)});
        if (header.moveToNext()) {
            setTitle(header.getString(header.getColumnIndex("code")));
            customerCode = header.getString(header.getColumnIndex("customer_code"));
            customerAddressCode = header.getString(header.getColumnIndex("customer_address_code"));
            businessTypeCode = header.getString(header.getColumnIndex("business_type_code"));
            priceListCode = header.getString(header.getColumnIndex("price_list_code"));
            orgStorageCode = header.getString(header.getColumnIndex("org_storage_code"));
            comment = header.getString(header.getColumnIndex("comment"));

            // loadBasketItems fills this map as a side result; only the returned id string is
            // kept, so the map is cleared at once.
            final HashMap<String, BasketItem> selected = new HashMap<String, BasketItem>();
            articleFilterIds = BasketItem.loadBasketItems(InventoryMovementEditActivity.this, null,
                customerCode, customerAddressCode, businessTypeCode, null, selected, false);
            selected.clear();
        }
        header.close();
    }

    /**
     * Count and amount come from selectedItems alone, not the list cursor. Example: lines of 2 x
     * 1.50 and 3 x 4.00 show a count of 2 and an amount of 15.00.
     */
    public final void updateTotals() {
        selectedLabel.setText(getString(R.string.selected_products) + ": " + String.valueOf(selectedItems.size()));

        double amount = 0;
        for(Map.Entry<String, SelectedItem> e : selectedItems.entrySet())
            amount += e.getValue().price * e.getValue().quantity;

        amountView.setText(ApiClient.currencyFormat.format(amount));
    }
    @Override
    public final void setupFilters() {
        // Without the extra the id is 0, and both the header and detail queries below look up
        // movement 0.
        movementId = getIntent().getIntExtra("id", 0);
        itemLayoutId = R.layout.article_in_inventory_item;

        // The header must be loaded before the list is built, because appendJoinClause binds
        // priceListCode and orgStorageCode and the comment filter shows the header comment.
        loadHeader();

        // Columns are read by position: 0 _id, 1 article_code, 2 quantity, 3 price, 4 comment. If
        // an article code repeats, the later row replaces the earlier one in the map.
        Cursor c = ApiClient.database.rawQuery("select _id,article_code,quantity,price,comment"
            + " from merch_inventory_movement_details"
            + " where merch_inventory_movement_id=?", new String[]{String.valueOf(movementId)});
        while (c.moveToNext()) {
        	selectedItems.put(c.getString(1), new SelectedItem(c.getInt(0), c.getDouble(2),c.getDouble(3), c.getString(4)));
        }
        c.close();

        addTopRow();
        FilterOption fc = addFilterField("comment", R.string.comment_ell, 1F);
        fc.selectedValue = "";

        addTopRow();
        addIcon(R.drawable.filter);
        fc = addFilterField("filter", R.string.filter_ell, .34f);
        fc.selectedValue = "";

        addFilterButton("family", getString(R.string.family), 0.22f);
        addFilterButton("brand", getString(R.string.brand), 0.22f);
        fc = addFilterButton("type", getString(R.string.all), 0.22f);
        // "0" is the "all" entry from loadOptions.
        fc.selectedValue = "0";

        addListTo(middleLayout);

        // The comment field shows the stored header comment, set once the list is attached.
        fc = filters.get("comment");
        fc.setDisplayText(comment);

        // 3 dp converted to pixels for the bottom row padding.
        int p = ApiClient.dpToPx(this, 3);

        addBottomRow().setPadding(p,p,p,p);

        selectedLabel = new TextView(this);
        selectedLabel.setText(R.string.selected_products);
        UiUtils.setTextStyle(selectedLabel, this, android.R.style.TextAppearance_Small);
        addViewWithWeight(selectedLabel, 1F);

        amountView = new TextView(this);
        amountView.setText(R.string.amount);
        UiUtils.setTextStyle(amountView, this, android.R.style.TextAppearance_Small);
        amountView.setTypeface(null, Typeface.BOLD);
        UiUtils.alignRight(amountView);
        addViewWithWeight(amountView, 0f);

        // Fills the bottom bar right away; the texts set above are only placeholders until this
        // call.
        updateTotals();
    }
    // Inserts, updates or (for a non-positive quantity) deletes the detail line of an article
    public final SelectedItem saveItem(double quantity, double price, String code, String comment) {
        // Returns the stored item, or null when the line was deleted or never existed. Example:
        // quantity 0 for an article with no line writes nothing and returns null; quantity 2.5 for
        // a new article inserts a row and adds it to the map.
        SelectedItem item = selectedItems.get(code);

        if (quantity > 0) {
        	ContentValues cvs = new ContentValues();
        	cvs.put("article_code", code);
        	cvs.put("quantity", quantity);
        	cvs.put("price", price);
        	cvs.put("comment", comment);
        	cvs.put("merch_inventory_movement_id", movementId);

        	if (item == null) {
        		// New rows take their _id from DatabaseHelper.minTempId, and the same id is kept
        		// in the SelectedItem for later updates and deletes.
        		int _id = DatabaseHelper.minTempId("merch_inventory_movement_details");

                item = new SelectedItem(_id, quantity, price, comment);

                cvs.put("_id", _id);
                ApiClient.database.insertOrThrow("merch_inventory_movement_details", null, cvs);
                selectedItems.put(code, item);
        	} else {
                item.quantity = quantity;
                item.price = price;
                item.comment = comment;
                // The update is matched by recordId; article_code and the movement id in cvs are
                // written again with the values the row already has.
                ApiClient.database.update("merch_inventory_movement_details", cvs, "_id=?", new String[] { String.valueOf(item.recordId) });
        	}
        } else if (item != null) {
            ApiClient.database.execSQL("delete from merch_inventory_movement_details where _id=?", new String[] {String.valueOf(item.recordId)});
            selectedItems.remove(code);
            item = null;
        }

        // Runs on every path, including the case where nothing was written.
        updateTotals();

        return item;
    }

    // Adds one unit of the article whose code is stored in the button's tag
    public final View.OnClickListener plusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves all rows, reading the article code from the button tag set in
            // bindItem. A new article starts at 1 with the price-list price and an empty comment;
            // an existing one keeps its price and comment, so quantity 2 becomes 3.
            String articleCode = (String)v.getTag();
            SelectedItem item = selectedItems.get(articleCode);

            try {
                if (item == null) {
                    saveItem(1, Article.getPriceForArticle(0, articleCode, null, priceListCode),
                        articleCode, "");
                } else
                    saveItem(item.quantity + 1, item.price, articleCode, item.comment);
            } catch(Exception ex) {
                // Price lookup or database errors are shown in a dialog, and the list is still
                // redrawn afterwards.
                UiUtils.showErrorDialog(InventoryMovementEditActivity.this, ex.getMessage());
            }

            listAdapter.notifyDataSetChanged();
        }
    };
    @Override
    public final void bindItem(View v, Cursor c) {
    	String code = c.getString(c.getColumnIndex("code"));
        // "stock" is the alias built in step 0 of appendJoinClause, stock minus reserved for the
        // organisation storage.
        double inventory = c.getDouble(c.getColumnIndex("stock"));
        TextView stockView = (TextView) v.findViewById(R.id.inventoryView);
        stockView.setText(ApiClient.threeDecimalFormat.format(inventory));

        TextView quantityView = (TextView)v.findViewById(R.id.quantityView);
    	TextView commentView = (TextView)v.findViewById(R.id.commentView);
        ((TextView) v.findViewById(R.id.codeView)).setText(code);
        ((TextView) v.findViewById(R.id.descriptionView)).setText(c.getString(c.getColumnIndex("description")));

        ImageView iv = (ImageView)v.findViewById(R.id.imageView);
        // Rows with a detail line show a green mark, "quantity x price" and the comment when it is
        // not empty; other rows hide the mark and the comment.
        SelectedItem item = selectedItems.get(code);
        if (item == null) {
            iv.setVisibility(View.INVISIBLE);
            quantityView.setText("");
            commentView.setVisibility(View.GONE);
        } else {
            iv.setImageResource(R.drawable.status_green);
            iv.setVisibility(View.VISIBLE);

            quantityView.setText(ApiClient.threeDecimalFormat.format(item.quantity) + " x " + ApiClient.amountFormat.format(item.price));

            commentView.setText(item.comment);
            commentView.setVisibility(ApiClient.isEmpty(item.comment) ? View.GONE : View.VISIBLE);
        }

        View plusBtn = (View) v.findViewById(R.id.plusBtn);
        plusBtn.setOnClickListener(plusClickListener);
        // The tag carries this row's code to the shared plusClickListener.
        plusBtn.setTag(code);
    }
    // step 0: extra columns, step 1: joins, step 2: where conditions
    @Override
    public final boolean appendJoinClause(StringBuilder where, ArrayList filterArgs, int step) {
        HashMap<String, FilterOption> filters = this.filters;
        // Step 0 adds the price and net stock columns, which refer to the aliases b and c joined
        // in step 1.
        if (step == 0)
            where.append(",b.value as price,c.stock - c.reserved as stock");
        else if (step == 1) {
            // Arguments are positional, so each add must follow the order in which its ? appears
            // in the text: with type "2" the movement id comes first, then price list, today's ISO
            // date and storage code.
            if (filters.get("type") != null && "2".equals(filters.get("type").getSelectedValue())) {
                where.append(" inner join merch_inventory_movement_details z on z.article_code=a.code and z.merch_inventory_movement_id=?");
                filterArgs.add(String.valueOf(movementId));
            }

            where.append(" left join article_prices b on b.article_code=a.code and b.unit_code=a.unit_code and b.price_list_code=?"
                + " and (? between b.valid_from and b.valid_to)");
            where.append(" left join inventory c on c.article_code=a.code and c.storage_code=?");
            // Null codes are bound as empty strings; a price row must also be valid on today's
            // date to join.
            filterArgs.add(priceListCode == null ? "" : priceListCode);
            filterArgs.add(ApiClient.dateFormatIso.format(new Date()));
            filterArgs.add(orgStorageCode == null ? "" : orgStorageCode);
        } else if (step == 2) {
            // Family and brand narrow the list only when a non-empty value is chosen.
            if (filters.containsKey("family") && !ApiClient.isEmpty(filters.get("family").getSelectedValue())) {
                where.append(" and a.family_code=?");
                filterArgs.add(filters.get("family").getSelectedValue());
            }
            if (filters.containsKey("brand") && !ApiClient.isEmpty(filters.get("brand").getSelectedValue())) {
                where.append(" and a.brand_code=?");
                filterArgs.add(filters.get("brand").getSelectedValue());
            }

            // Basket mode puts articleFilterIds straight into the SQL text instead of binding it,
            // and an empty list is replaced by the condition a._id=0.
            if (filters.get("type") != null && "1".equals(filters.get("type").getSelectedValue())) {
                where.append(ApiClient.isEmpty(articleFilterIds) ? " and a._id=0" : " and a._id in (" + articleFilterIds + ")");
            }
        }

        // For each step the superclass gets the same builder and argument list after this class's
        // parts have been added.
        return super.appendJoinClause(where, filterArgs, step);
    }

    @Override
    public final void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time the dialog is shown and reloads the article, so one dialog instance
        // serves any articleCode.
        if (id == DIALOG_ARTICLE) {
            articleInfo = null;
            Cursor ac = ApiClient.database.rawQuery("select a.* from articles a where a.code=?", new String[] {articleCode});
            if (ac.moveToNext()) {
                dialog.setTitle(ac.getString(ac.getColumnIndex("description")));
                UiUtils.setTextOrHideView((TextView)dialog.findViewById(R.id.codeView), ac.getString(ac.getColumnIndex("code")));

                articleInfo = new Article(this, ac);
            }
            ac.close();
            // For an unknown code it returns before the fields are filled and before
            // super.onPrepareDialog.
            if (articleInfo == null) return;

            // The setting can only switch float quantities on; it never clears a float flag the
            // article already has.
            if (UserSession.getInstance(this).settings.getBoolean("MERCH.INVENTORY.FLOAT", false))
                articleInfo.quantityIsFloat = true;

            SelectedItem item = selectedItems.get(articleCode);

            EditText quantityEdit = (EditText) dialog.findViewById(R.id.quantityEdit);
            EditText priceEdit = (EditText) dialog.findViewById(R.id.priceEdit);
            EditText commentEdit = (EditText) dialog.findViewById(R.id.commentEdit);

            UiUtils.setDecimalInputType(quantityEdit, articleInfo.quantityIsFloat);

            // A new line starts with an empty quantity and the price-list price for the article's
            // unit; an existing line shows its stored values. selectAll lets typing replace the
            // shown quantity.
            if (item == null) {
                quantityEdit.setText("");
                priceEdit.setText(ApiClient.twoDecimalFormat.format(Article.getPriceForArticle(0, articleInfo.code, articleInfo.unitCode, priceListCode)));
                commentEdit.setText("");
            } else {
                UiUtils.setNumber(quantityEdit, item.quantity, articleInfo.quantityIsFloat);
                priceEdit.setText(ApiClient.twoDecimalFormat.format(item.price));
                commentEdit.setText(item.comment);
            }
            quantityEdit.selectAll();

            UiUtils.showKeyboard(quantityEdit);
        }
        super.onPrepareDialog(id, dialog);
    }

    @SuppressLint("InflateParams")
    @Override
    public final Dialog onCreateDialog(int id) {
        // The dialog is built once here, and its fields are refilled in onPrepareDialog each time
        // it is shown.
        if (id == DIALOG_ARTICLE) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.article_in_inventory_movement_dlg, null);

            AlertDialog.Builder db = new AlertDialog.Builder(this);
            db.setTitle(R.string.article);
            db.setView(view);
            db.setPositiveButton(R.string.update, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog ad = (AlertDialog) dialog;

                    EditText quantityEdit = (EditText) ad.findViewById(R.id.quantityEdit);
                    EditText priceEdit = (EditText) ad.findViewById(R.id.priceEdit);
                    EditText commentEdit = (EditText) ad.findViewById(R.id.commentEdit);

                    try {
                        // A quantity of 0 or below goes through saveItem and deletes the line;
                        // errors from getNumber are caught and shown. A blank price becomes 0.
                        double quantity = UiUtils.getNumber(quantityEdit, articleInfo.quantityIsFloat);
                        saveItem(quantity, UiUtils.getDoubleOrDefault(priceEdit, 0), articleCode, commentEdit.getText().toString());

                        listAdapter.notifyDataSetChanged();

                        UiUtils.hideKeyboard(quantityEdit);
                    } catch (Exception ex) {
                        UiUtils.showErrorDialog(InventoryMovementEditActivity.this, ex.getMessage());
                    }
                }
            });

            // Remove deletes the line directly, with the same effect as saveItem at quantity 0,
            // and does nothing if the article has no line.
            db.setNegativeButton(R.string.remove, new Dialog.OnClickListener() {
  				@Override
                public void onClick(DialogInterface dialog, int which) {
  					SelectedItem item = selectedItems.get(articleCode);
  					if (item != null) {
                        ApiClient.database.execSQL("delete from merch_inventory_movement_details where _id=?", new String[] {String.valueOf(item.recordId)});
                        selectedItems.remove(articleCode);

                        listAdapter.notifyDataSetChanged();

                        updateTotals();
  					}
  				}
  			});

            return db.create();
        } else if (id == DIALOG_CONFIRM) {
        	return UiUtils.createSimpleDialog(this,
                    getString(R.string.confirm_document),
                    getString(R.string.confirm_document_confirm),
                R.string.confirm, R.string.cancel, new DialogInterface.OnClickListener() {
	  		@Override
	        public void onClick(DialogInterface dialog, int which) {
	  			// Type and code are read for the history entry; a form_result_id of 0 skips the
	  			// form check, otherwise confirmFormResult must return true.
	  			int _id = movementId;
                IdItem movementType = DatabaseHelper.queryIntStringPair("select type,code from merch_inventory_movements where _id=?",
                        new String[] {String.valueOf(_id)});
                int formResultId = DatabaseHelper.queryInt("select form_result_id from merch_inventory_movements where _id=?", new String[] {String.valueOf(_id)});

                boolean updated = false;

                // Confirm date, sequence increment and history entry commit together; if the form
                // check fails or a call throws, endTransaction rolls all of them back and updated
                // stays false.
                ApiClient.database.beginTransaction();
                try {
                    if (formResultId == 0 || SoundPlayer.confirmFormResult(InventoryMovementEditActivity.this, formResultId)) {
                        // confirm_date is stored as Unix seconds in an int.
                        int now = (int)(new Date().getTime() / 1000);
                        DatabaseHelper.updateField("merch_inventory_movements", "confirm_date", now, _id);

                        DocumentSequence.incrementSequence(InventoryMovementEditActivity.this, 29, null);

                        SoundPlayer.addHistory(InventoryMovementEditActivity.this, "merch_inventory", movementType.label, "", "", 0, null, null);

                        ApiClient.database.setTransactionSuccessful();
                        updated = true;
                    }
                } finally {
                    ApiClient.database.endTransaction();
                }

                if (!updated) return;

                // The caller gets RESULT_OK with updated=true only after a commit.
                setResult(RESULT_OK, new Intent().putExtra("updated", true));
                finish();
	        }}, null, true);
        } else if (id == DIALOG_REMOVE) {
        	return UiUtils.createSimpleDialog(this, getString(R.string.remove),
                    getString(R.string.remove_confirm),
                    R.string.remove, R.string.cancel, new DialogInterface.OnClickListener() {
		  		@Override
		        public void onClick(DialogInterface dialog, int which) {
		  			int _id = movementId;

                    boolean updated = false;

                    // first is confirm_date and second is form_result_id; a nonzero confirm date
                    // means the movement is confirmed and it is not removed.
                    IntPair values = DatabaseHelper.queryIntPair("select confirm_date,form_result_id from merch_inventory_movements where _id=?", new String[]{String.valueOf(_id)});

                    if (values.first != 0)
                        UiUtils.showErrorDialog(InventoryMovementEditActivity.this, getString(R.string.document_cannot_be_removed));
                    else {
                        String[] recordName = new String[] {String.valueOf(_id)};

                        ApiClient.database.beginTransaction();
                        try {
                            // Details are deleted before the header, in one transaction with the
                            // form result removal, so a throw leaves all of them in place.
                            ApiClient.database.delete("merch_inventory_movement_details", "merch_inventory_movement_id=?", recordName);
                            ApiClient.database.delete("merch_inventory_movements", "_id=?", recordName);

                            if (values.second != 0)
                                SoundPlayer.deleteFormResult(InventoryMovementEditActivity.this, values.second);

                            ApiClient.database.setTransactionSuccessful();
                            updated = true;
                        } finally {
                            ApiClient.database.endTransaction();
                        }
                    }

                    if (!updated) return;

                    setResult(RESULT_OK, new Intent().putExtra("updated", true));
                    finish();
		        }}, null, true);
        } else
	        return super.onCreateDialog(id);
    }

    /**
     * Option menu ids; their values overlap DIALOG_CONFIRM and DIALOG_REMOVE, but menu and dialog
     * ids are kept apart.
     */
    private final static int MENU_EDIT_HEADER = 202, MENU_CONFIRM = 203, MENU_DELETE = 204;
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        com.actionbarsherlock.view.MenuItem mi = menu.add(Menu.NONE, MENU_EDIT_HEADER, Menu.NONE, R.string.edit_header);
        mi.setShowAsAction(8);

        mi = menu.add(Menu.NONE, MENU_CONFIRM, Menu.NONE, R.string.confirm);
        mi.setShowAsAction(8);

        mi = menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.remove);
        mi.setShowAsAction(8);

        return true;
    }
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the inherited menu items with ids 103 and 104 when the superclass added them.
        if (menu.findItem(103) != null)
        menu.findItem(103).setVisible(false);
        if (menu.findItem(104) != null)
        menu.findItem(104).setVisible(false);

        return true;
    }
    @Override
    public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
        case MENU_EDIT_HEADER:
            // Request code 1001 is matched in onActivityResult.
            startActivityForResult(new Intent(this, InventoryMovementHeaderEditActivity.class).putExtra("id", movementId),
                1001);
            break;
        case MENU_DELETE:
            showDialog(DIALOG_REMOVE);
            break;
        case MENU_CONFIRM:
            showDialog(DIALOG_CONFIRM);
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a saved header edit the header codes are read again and the list is requeried,
        // since the price and stock joins depend on them.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            loadHeader();
            refreshList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void deliverBarcode(String barcode, String symbology, String source) {
        // queryNamedValue gives the code and description as code and label; an empty code means no
        // article has this barcode.
        OptionItem article = DatabaseHelper.queryNamedValue("select code,description from articles where barcode=? limit 1",
            new String[] {barcode});
        if (ApiClient.isEmpty(article.code))
            SoundPlayer.play(getApplicationContext(), R.raw.not_found, 0);
        else {
            // With the default setting of true a scan opens the article dialog; otherwise it adds
            // one unit in the same way as the plus button.
            if (UserSession.getInstance(this).settings.getBoolean("MERCH.TAKE_INVENTORY.DIALOG_ON_SCAN", true)) {
                articleCode = article.code;

                showDialog(DIALOG_ARTICLE);

                if ("camera".equals(source))
                    sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish"));
            } else {
                SelectedItem item = selectedItems.get(article.code);
                try {
                    String articleCode = article.code;
                    // Example: an article on the movement at 4 units becomes 5 at its stored price
                    // and comment, while a new one starts at 1 with the price-list price.
                    double quantity = item == null ? 1 : item.quantity + 1;
                    double price = item == null ? Article.getPriceForArticle(0, articleCode, null, priceListCode) : item.price;
                    String comment = item == null ? "" : item.comment;

                    item = saveItem(quantity, price, articleCode, comment);

                    // Camera scans report the new quantity through a broadcast; other sources
                    // refresh the list instead.
                    if ("camera".equals(source))
                        sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "feedback")
                            .putExtra("title", article.label + " " + article.code + ": " + ApiClient.threeDecimalFormat.format(item.quantity)));
                    else
                        refreshList();

                    SoundPlayer.play(getApplicationContext(), R.raw.found, 0);
                } catch (Exception ex) {
                    if ("camera".equals(source))
                        sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "feedback")
                            .putExtra("title", ex.getMessage()));
                    else
                        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    @Override
    public final void onBackPressed() {
        // Super is not called, so back never leaves the screen; the user must confirm or remove
        // the movement, and each of those calls finish on success.
        UiUtils.showErrorDialog(this, getString(R.string.confirm_or_remove_document));
    }
}
