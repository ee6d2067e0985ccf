/*
 * Edits one merchandising inventory document. It loads the header and its counted lines from the
 * local database, shows the articles as a filterable list or grid, and lets the user set,
 * increment or remove counted quantities by tapping, through a dialog, by barcode scan or by a
 * bulk fill. setupFilters must run first: it fills the shared state (customer, storage, movement,
 * linesByArticle, soldByArticle) that appendJoinClause, bindItem and setArticleQuantity read
 * later. Quantity updates go through setArticleQuantity, which writes merch_inventory_details and
 * keeps linesByArticle in step. Confirming either prints a stock-difference sheet (selfcheck) or
 * passes the document to InventoryService, and back navigation is blocked until the document is
 * confirmed or removed.
 */
package com.velvonix.mobilesales2.merch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.velvonix.mobilesales2.ArticlesActivity;
import com.velvonix.mobilesales2.DatabaseListActivity;
import com.velvonix.mobilesales2.LotsActivity;
import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.ImageLoader;
import app.db.UiUtils;
import app.handler.PrintResultHandler;
import app.invoice.Article;
import app.invoice.BasketItem;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.inventory.InventoryService;
import app.print.BasePrinter;
import app.print.RemotePrinter;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Builds on ArticlesActivity. It overrides the list-query hooks (appendJoinClause for loader ids 0
 * to 2) and item binding so that each article row shows this document's counted quantity beside
 * stock or sold figures.
 */
public class InventoryEditActivity extends ArticlesActivity {

    /**
     * Context-menu item ids are 30x and dialog ids are 20x. The options menu uses the literal ids
     * 204, 303 and 304 in the same ranges, so any new id must not collide with these.
     */
    private static final int
        MENU_EDIT = 301,
        MENU_EDIT_LOTS = 302,
        DIALOG_ARTICLE = 201,
        DIALOG_CONFIRM_INVENTORY = 202,
        DIALOG_DELETE_INVENTORY = 203;

    public static final int DEFAULT_INDEX = 0;

    /**
     * Most of these values are copied in setupFilters from the inventory row, its customer and its
     * inventory type. If the row has no movement, movement falls back to "none". If the row or the
     * column is missing, show falls back to "". The query hooks, the barcode lookup and bindItem
     * all compare against these strings.
     */
    public String
        customerCode,
        customerAddressCode,
        storageCode,
        priceListCode,
        businessTypeCode,
        articleIdList,
        articleTypes,
        articleFilterCode,
        movement,
        show,
    // el articulo seleccionado en esta toma, y para el cual se debe abrir el dialogo, antes del onPrepareDialog()
        selectedArticleCode;
    /**
     * Built in onPrepareDialog from the articles row for selectedArticleCode. It stays null when
     * no article has that code. The Update button of the article dialog reads its quantityIsFloat
     * to parse the typed number.
     */
    public Article
        selectedArticle;
    /**
     * True only when the INVENTORY_SHORTAGE setting is on, a customer code is present and
     * inventoryType is 1. setArticleQuantity then caps every saved quantity at 1, and bindItem
     * disables the plus button once a line reaches 1.
     */
    public boolean
        inventoryShortage;
    /**
     * merchInventoryId is 0 when the intent has no "id" extra. presentationType chooses the item
     * layout and whether articleGrid is built.
     */
    public int
        merchInventoryId,
        printMode,
        inventoryType,
        presentationType;   // 0 = list, 1 = grid
    /**
     * Created only when presentationType is not 0. In list mode it stays null. onStart attaches
     * listAdapter to it.
     */
    public GridView
        articleGrid;

    public final View.OnClickListener
        plusClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String articleCode2 = (String)view.getTag();
                InventoryLine inventoryLine = InventoryEditActivity.this.linesByArticle.get(articleCode2);

                // Limits enforced by setArticleQuantity, such as too little stock under the
                // "enter" movement, surface here as an error dialog. When that happens nothing is
                // written.
                try {
                    if (inventoryLine == null)
                        setArticleQuantity(articleCode2, 1.0, "");
                    else
                        setArticleQuantity(articleCode2, inventoryLine.quantity + 1.0, inventoryLine.comment);
                } catch (Exception ex) {
                    UiUtils.showErrorDialog(InventoryEditActivity.this, ex.getMessage());
                }

                // Runs after both success and failure, so every visible row is redrawn from the
                // current linesByArticle.
                InventoryEditActivity.this.listAdapter.notifyDataSetChanged();
            }
        },
        lotsClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String articleCode2 = (String)view.getTag();
                InventoryLine inventoryLine = InventoryEditActivity.this.linesByArticle.get(articleCode2);

                if (inventoryLine != null)
                    startActivity(new Intent(InventoryEditActivity.this, LotsActivity.class)
                        .putExtra("id", inventoryLine.id)
                        .putExtra("table", "merch_inventory_details")
                        .putExtra("article_code", articleCode2)
                        .putExtra("storage_code", InventoryEditActivity.this.storageCode)
                        .putExtra("customer_code", InventoryEditActivity.this.customerCode)
                        .putExtra("customer_address_code", InventoryEditActivity.this.customerAddressCode)
                        .putExtra("movement", InventoryEditActivity.this.movement)
                );
            }
        };

    /**
     * In-memory copy of this document's merch_inventory_details rows, keyed by article code, with
     * at most one line per article. bindItem, the listeners and the menus read it instead of
     * querying. Every database change to a line must therefore also be applied here, or the screen
     * and the table drift apart.
     */
    public final HashMap<String, InventoryLine>
        linesByArticle = new HashMap<String, InventoryLine>();
    /**
     * Quantities from articles_in_customers for this customer and the default basket type. They
     * are filled only when a customer code is present. bindItem shows them as "sold" only when the
     * list query has no stock column.
     */
    public final HashMap<String, Double>
        soldByArticle = new HashMap<String, Double>();
    /**
     * Comparator used by printStockDifference to put the merged rows in code order.
     */
    public final ArticleComparator
        itemComparator = new ArticleComparator();

    /**
     * One row of the stock-difference printout. stock is the storage's available stock (stock
     * minus reserved) and countedQuantity is the quantity counted in this document. Either one
     * stays 0.0 when the article appears in only one of the two sources.
     */
    public static final class SummaryRow {

        public final String
            code,
            description;

        public double
            stock,
            countedQuantity;

        public SummaryRow(String codeParam, String descriptionParam) {
            code = codeParam;
            description = descriptionParam;
        }

    }

    /**
     * Prints the difference between storage stock and counted quantities. A RemotePrinter receives
     * only the action, storage code and inventory id and builds the report itself. Any other
     * printer gets a report assembled here from two queries merged by article code, then sorted by
     * code.
     */
    public static void printStockDifference(final InventoryEditActivity activity) {

        try {
            SummaryRow summaryRow;
            int i, self;
            ArrayList<SummaryRow> rows = new ArrayList<InventoryEditActivity.SummaryRow>();
            Cursor cursor;
            String description;
            double stock, quantity;
            BasePrinter printer = BasePrinter.createPrinter(activity, "printer2");
            // One width and one alignment per printed column, in the same order as the column
            // titles.
            final int[]
                widths = new int[] { 8, 0, 7, 7, 7 },
                aligns = new int[] { 0, 0, 2, 2, 2 };

            if (printer instanceof RemotePrinter) {
                ((RemotePrinter)printer).putParam("action", "inventoryDifference");
                ((RemotePrinter)printer).putParam("storageCode", activity.storageCode);
                ((RemotePrinter)printer).putParam("merchInventoryId", String.valueOf(activity.merchInventoryId));

                printer.execute(new PrintResultHandler(activity));

                // The remote path skips the local queries and layout entirely.
                return;
            }

            // Lists only articles with positive available stock in this storage, so an article
            // with zero or negative stock shows up only if it was counted. The ORDER BY column
            // comes from a setting, defaulting to description, and is concatenated into the SQL.
            cursor = ApiClient.database.rawQuery("select b.code,b.description,a.stock-a.reserved as stock from inventory a " +
                "inner join articles b on b.code=a.article_code " +
                "where a.storage_code=? and a.stock-a.reserved>0.0 " +
                "order by b." + UserSession.getInstance(activity).settings.getString("general.articles_sort_column", "description"), new String[] {
                    activity.storageCode
                }
            );

            while (cursor.moveToNext()) {
                summaryRow = new SummaryRow(cursor.getString(0), cursor.getString(1));
                summaryRow.stock = cursor.getDouble(2);

                rows.add(summaryRow);
            }

            cursor.close();

            cursor = ApiClient.database.rawQuery("select a.article_code,b.description,a.quantity from merch_inventory_details a "
                + "inner join articles b on b.code=a.article_code "
                + "where a.merch_inventory_id=? "
                + "order by b." + UserSession.getInstance(activity).settings.getString("general.articles_sort_column", "description"), new String[] {
                    String.valueOf(activity.merchInventoryId)
                }
            );

            // Merges counted quantities into the stock rows. Here description holds the article
            // code from column 0. A matching code updates that row's countedQuantity. An unmatched
            // code adds a new row whose stock stays 0. The lookup is linear over rows.
            while (cursor.moveToNext()) {
                description = cursor.getString(0);
                self = -1;

                for (i = 0; i < rows.size(); ++i)
                    if (rows.get(i).code != null && rows.get(i).code.equals(description)) {
                        self = i;
                        break;
                    }

                if (self == -1) {
                    summaryRow = new SummaryRow(cursor.getString(0), cursor.getString(1));
                    summaryRow.countedQuantity = cursor.getDouble(2);
                    rows.add(summaryRow);
                } else
                    rows.get(self).countedQuantity = cursor.getDouble(2);
            }

            cursor.close();

            // Re-sorts by code, which replaces the order set by the settings column in both
            // queries.
            Collections.sort(rows, activity.itemComparator);

            printer.setAlignment(2);
            printer.writeText("SALDO DE PRODUCTOS");
            printer.setAlignment(3);
            printer.newLine();

            printer.printContent();

            printer.writeText("Fecha: " + ApiClient.dateFormatDmy.format(new Date()) + " Hora: " + ApiClient.timeFormat.format(new Date()));
            printer.newLine();
            printer.writeText("Bodega: " + activity.storageCode + " Nombre: " + UserSession.getInstance(activity).userName);
            printer.newLine();

            printer.printContent();
            printer.printColumns(new String[] { "Articulo", "Descripcion", "Aplicacion", "Fisicamente", "Differencia" }, widths, aligns);
            printer.printContent();

            // The difference is counted minus stock. For example, stock 5 with counted 3 prints -2
            // in threeDecimalFormat, and stock 2 with counted 2 leaves the difference column
            // blank.
            for (i = 0; i < rows.size(); ++i) {
                summaryRow = rows.get(i);

                stock = summaryRow.stock - 0;
                quantity = summaryRow.countedQuantity;
                description = ApiClient.threeDecimalFormat.format(quantity - stock);

                printer.printColumns(new String[] {
                    summaryRow.code,
                    summaryRow.description,
                    ApiClient.threeDecimalFormat.format(stock),
                    ApiClient.threeDecimalFormat.format(quantity),
                    quantity - stock == 0.0 ? "" : description
                }, widths, aligns);
            }

            printer.printContent();
            printer.writeText("Total articulos: " + rows.size());
            printer.newLine();
            printer.printTitleBlock("Vendedor", "Supervisor");

            for (i = 0; i < 10; ++i)
                printer.newLine();

            // The job is sent only after the whole report has been written. PrintResultHandler
            // receives the outcome, as it does on the remote path.
            printer.execute(new PrintResultHandler(activity));
        } catch (Exception ex) {
            // Any query or printer exception is reported in a dialog instead of escaping to the
            // caller.
            UiUtils.showErrorDialog(activity, ex.getMessage());
        }
    }

    @Override
    public final void setupFilters() {
        Cursor cursor;
        String header;

        merchInventoryId = getIntent().getIntExtra("id", 0);
        filterByType = false;
        showTotal = false;

        // Left joins keep the header row even when it has no customer or no type. The type columns
        // then read as null, so the title falls back to the inventory-type label.
        cursor = ApiClient.database.rawQuery("select a.*,"
            + "b.business_type_code,"
            + "b.price_list_code,"
            + "c.article_types,"
            + "c.article_filter_code,"
            + "c.description as type_description,"
            + "c.movement,"
            + "c.presentation,"
            + "c.show "
            + "from merch_inventories a "
            + "left join customers b on b.code=a.customer_code "
            + "left join merch_inventory_types c on c._id=a.type "
            + "where a._id=?", new String[] {
                String.valueOf(merchInventoryId)
            }
        );

        if (cursor.moveToNext()) {
            addTopRow();
            customerCode = cursor.getString(cursor.getColumnIndex("customer_code"));
            customerAddressCode = cursor.getString(cursor.getColumnIndex("customer_address_code"));
            priceListCode = cursor.getString(cursor.getColumnIndex("price_list_code"));
            businessTypeCode = cursor.getString(cursor.getColumnIndex("business_type_code"));
            storageCode = cursor.getString(cursor.getColumnIndex("storage_code"));
            inventoryType = cursor.getInt(cursor.getColumnIndex("type"));
            header = cursor.getString(cursor.getColumnIndex("comment"));

            articleTypes = cursor.getString(cursor.getColumnIndex("article_types"));
            articleFilterCode = cursor.getString(cursor.getColumnIndex("article_filter_code"));
            movement = cursor.getString(cursor.getColumnIndex("movement"));

            if (ApiClient.isEmpty(movement))
                movement = "none";

            presentationType = cursor.getInt(cursor.getColumnIndex("presentation"));
            show = cursor.getString(cursor.getColumnIndex("show"));

            // With a customer, loadBasketItems returns the article id list that appendJoinClause
            // places in an SQL "in (...)" for the basket option (value 1). The map filled by the
            // call is not used and is cleared.
            if (!ApiClient.isEmpty(customerCode)) {
                HashMap<String, BasketItem> map = new HashMap<String, BasketItem>();

                articleIdList = BasketItem.loadBasketItems(this, null, customerCode, customerAddressCode, businessTypeCode, null, map, false);

                map.clear();
            }

            String typeDescription = cursor.getString(cursor.getColumnIndex("type_description"));
            // The title is "code: type description". When the type has no description, it falls
            // back to the inventory label for inventoryType 1 and the material-delivery label
            // otherwise.
            setTitle(ApiClient.isEmpty(typeDescription) ? cursor.getString(cursor.getColumnIndex("code")) + ": " +
                getString(inventoryType == 1 ? R.string.inventory : R.string.material_delivery)
                :
                cursor.getString(cursor.getColumnIndex("code")) + ": " + typeDescription
            );
        } else
            header = null;

        cursor.close();

        if (show == null)
            show = "";

        // Fills linesByArticle from the stored lines. If the table held two rows for the same
        // article, the row read later would replace the earlier one in the map.
        cursor = ApiClient.database.rawQuery("select _id,article_code,quantity,comment from merch_inventory_details where merch_inventory_id=?", new String[] {
            String.valueOf(merchInventoryId)
        });

        while (cursor.moveToNext())
            linesByArticle.put(cursor.getString(1), new InventoryLine(cursor.getInt(0), cursor.getDouble(2), cursor.getString(3)));

        cursor.close();

        // Sold quantities are tied to a customer. Without one, soldByArticle stays empty and
        // bindItem shows an empty label.
        if (!ApiClient.isEmpty(customerCode)) {
            cursor = ApiClient.database.rawQuery("select article_code,quantity from articles_in_customers where customer_code=? and type=?", new String[] {
                customerCode, String.valueOf(BasketItem.findDefaultBasketType())
            });

            while (cursor.moveToNext())
                soldByArticle.put(cursor.getString(0), cursor.getDouble(1));

            cursor.close();
        }

        inventoryShortage = UserSession.getInstance(this).settings.getBoolean("INVENTORY_SHORTAGE", false) && !ApiClient.isEmpty(customerCode)
            && inventoryType == 1;

        addTopRow();

        // Initial value of the "show" button: 0 all, 1 basket, 2 selected. These match the option
        // values in loadOptions, and appendJoinClause reads them.
        final int
            typeByDefault = UserSession.getInstance(this).settings.getInt(0, "merch.inventory_take.type_by_default");
        DatabaseListActivity.FilterOption
            filterOption;

        // The comment field edits the header comment. shouldReloadOnChange saves it directly
        // instead of reloading the list.
        filterOption = addFilterField("comment", R.string.comment_ell, 0.78f);
        filterOption.selectedValue = "";
        filterOption = addFilterButton("type", getString(R.string.show), 0.22f);
        filterOption.setDisplayText(getString(typeByDefault == 0 ? R.string.all : (typeByDefault == 1 ? R.string.basket : R.string.selected_products)));
        filterOption.selectedValue = String.valueOf(typeByDefault);

        addTopRow();
        addIcon(R.drawable.filter);

        // The text filter takes the whole row unless show contains "filter". In that case it takes
        // 0.34, and the three 0.22 buttons share the rest, so the row sums to about 1.0.
        filterOption = addFilterField("filter", R.string.filter_ell, show.indexOf("filter") == -1 ? 1.0f : 0.34000003f);
        filterOption.selectedValue = "";

        if (show.indexOf("filter") != -1) {
            addFilterButton("category", getString(R.string.category), 0.22f);
            addFilterButton("family", getString(R.string.family), 0.22f);
            addFilterButton("brand", getString(R.string.brand), 0.22f);
        }

        // presentationType 0 uses the inherited list. Any other value builds a three-column grid
        // with its own click and context-menu wiring.
        if (presentationType == 0)
            addListTo(middleLayout);
        else {
            articleGrid = new GridView(this);
            articleGrid.setId(UiUtils.nextId++);
            articleGrid.setNumColumns(3);
            articleGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            articleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Copies the list's selection state and moves the adapter cursor to the tapped
                    // cell, because onItemSelected reads the article code from the cursor's
                    // current row, not from the position it receives.
                    InventoryEditActivity.this.selectedId = (int)id;
                    InventoryEditActivity.this.selectedPosition = position;

                    InventoryEditActivity.this.listAdapter.getCursor().moveToPosition(position);

                    onItemSelected(InventoryEditActivity.this.selectedId);
                }
            });
            articleGrid.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                    AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;

                    // Moves the adapter cursor to the pressed cell so onCreateItemMenu reads
                    // that cell's code. If the move fails, no menu is built.
                    if (InventoryEditActivity.this.listAdapter != null && InventoryEditActivity.this.listAdapter.getCursor() != null)
                        if (!InventoryEditActivity.this.listAdapter.getCursor().moveToPosition(acmi.position))
                            return;

                    selectedId = (int)acmi.id;
                    onCreateItemMenu(selectedId, menu);
                }
            });
            middleLayout.addView(articleGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        }

        ((DatabaseListActivity.FilterOption)filters.get("comment")).setDisplayText(header);

        // Storage-based movements need a storage. The picker titles it origin for "enter" and
        // "selfcheck" and destination for "recall". Other movements never prompt.
        if (("enter".equals(movement) || "selfcheck".equals(movement)) && ApiClient.isEmpty(storageCode))
            showStorageDialog(R.string.origin_storage);
        else if ("recall".equals(movement) && ApiClient.isEmpty(storageCode))
            showStorageDialog(R.string.destination_storage);

        // The row layout must match presentationType, because bindItem uses the view ids of either
        // layout.
        itemLayoutId = presentationType == 0 ? R.layout.article_in_inventory_item : R.layout.article_in_inventory_grid_cell;
    }

    @Override
    public final void onPrepareDialog(int dialogId, Dialog dialog) {
        if (dialogId == DIALOG_ARTICLE) {
            Cursor cursor;
            TextView stockView;
            InventoryLine inventoryLine;
            EditText
                quantityEdit,
                commentEdit;

            selectedArticle = null;

            cursor = ApiClient.database.rawQuery("select a.* from articles a where a.code=?", new String[] {
                selectedArticleCode
            });

            if (cursor.moveToNext()) {
                dialog.setTitle(cursor.getString(cursor.getColumnIndex("description")));
                UiUtils.setTextOrHideView((TextView)dialog.findViewById(R.id.codeView), cursor.getString(cursor.getColumnIndex("code")));

                selectedArticle = new Article(this, cursor);
            }

            cursor.close();

            if (selectedArticle == null)
                return;

            stockView = (TextView)dialog.findViewById(R.id.stockView);
            stockView.setText(ApiClient.fromHtml(Article.buildStockDetails(this, selectedArticle.code, null, true, 1.0)));

            // The MERCH.INVENTORY.FLOAT setting forces decimal entry for every article, whatever
            // the article's own setting is.
            if (UserSession.getInstance(this).settings.getBoolean("MERCH.INVENTORY.FLOAT", false))
                selectedArticle.quantityIsFloat = true;

            inventoryLine = linesByArticle.get(selectedArticleCode);

            quantityEdit = (EditText)dialog.findViewById(R.id.quantityEdit);
            commentEdit = (EditText)dialog.findViewById(R.id.commentEdit);

            UiUtils.setDecimalInputType(quantityEdit, selectedArticle.quantityIsFloat);

            if (inventoryLine == null) {
                quantityEdit.setText("");
                commentEdit.setText("");
            } else {
                UiUtils.setNumber(quantityEdit, inventoryLine.quantity, selectedArticle.quantityIsFloat);
                commentEdit.setText(inventoryLine.comment);
            }

            // Selects the existing number so the first keystroke replaces it instead of appending
            // to it.
            quantityEdit.selectAll();

            UiUtils.showKeyboard(quantityEdit);
        }

        super.onPrepareDialog(dialogId, dialog);
    }

    @Override
    public final List<OptionItem> loadOptions(String field) {
        if ("type".equals(field)) {
            ArrayList<OptionItem> options = new ArrayList<OptionItem>();

            if (UserSession.getInstance(this).settings.getBoolean("merch.inventory_take.type.0", true))
                options.add(new OptionItem("0", getString(R.string.all)));

            if (inventoryType == 1 && ApiClient.isEmpty(articleTypes) && ApiClient.isEmpty(articleFilterCode))
                options.add(new OptionItem("1", getString(R.string.basket)));

            options.add(new OptionItem("2", getString(R.string.selected_articles)));

            return options;
        }

        return super.loadOptions(field);
    }

    /**
     * Single save path for a line. In order, it applies the shortage cap, deletes the line on a
     * negative quantity, checks available stock for "enter", then inserts or updates the row and
     * linesByArticle. It returns the saved line, or null after a delete or a negative value with
     * no line. A quantity of 0 is stored as a line, not removed.
     */
    public final InventoryLine setArticleQuantity(String articleCode, double quantity, String comment) throws Exception {

        InventoryLine inventoryLine;
        ContentValues values;

        // With the shortage cap, 3 becomes 1. Values from 0 up to 1 pass unchanged.
        if (inventoryShortage && quantity > 1)
            quantity = 1.0;

        inventoryLine = linesByArticle.get(articleCode);

        // a negative quantity removes the line
        if (quantity < 0.0)
            if (inventoryLine != null) {
                // The line row and its params rows are deleted inside one transaction, so they are
                // removed together or not at all. The map entry is dropped only after the
                // transaction ends.
                final int id2 = inventoryLine.id;

                ApiClient.database.beginTransaction();

                try {
                    ApiClient.database.execSQL("delete from merch_inventory_details where _id=?", new Object[] {
                        id2
                    });
                    ApiClient.database.execSQL("delete from params where table_name=? and record_ref=?", new Object[] {
                        "merch_inventory_details", id2
                    });

                    ApiClient.database.setTransactionSuccessful();
                } finally {
                    ApiClient.database.endTransaction();
                }

                linesByArticle.remove(articleCode);
            }

        if (quantity < 0.0)
            return null;

        // Under "enter", a quantity above the available stock throws before anything is written.
        // For example, stock 4 and quantity 5 throw with the formatted stock and the article code,
        // and linesByArticle keeps its old value.
        if ("enter".equals(movement)) {
            double stock = Article.getAvailableStock(articleCode, storageCode, null);

            if (quantity > stock)
                throw new Exception(String.format(getString(R.string.stock_too_few_fmt), ApiClient.threeDecimalFormat.format(stock), articleCode));
        }

        values = new ContentValues();
        values.put("article_code", articleCode);
        values.put("quantity", quantity);
        values.put("comment", comment);
        values.put("merch_inventory_id", merchInventoryId);

        if (inventoryLine == null) {
            // The new row's _id comes from DatabaseHelper.minTempId. It stays the line id used by
            // later updates, by deletes and by LotsActivity.
            int id = DatabaseHelper.minTempId("merch_inventory_details");

            inventoryLine = new InventoryLine(id, quantity, comment);

            values.put("_id", id);
            // The insert happens before the map entry is added, so if the insert throws,
            // linesByArticle gains no line.
            ApiClient.database.insertOrThrow("merch_inventory_details", null, values);

            linesByArticle.put(articleCode, inventoryLine);
        } else {
            inventoryLine.quantity = quantity;
            inventoryLine.comment = comment;

            ApiClient.database.update("merch_inventory_details", values, "_id=?", new String[] {
                String.valueOf(inventoryLine.id)
            });
        }

        return inventoryLine;
    }

    @Override
    public final void deliverBarcode(String barcode, String eventSubType, String source) {
        StringBuilder sb = new StringBuilder();
        sb.append("select a.code,a.description from articles a");
        OptionItem article;
        InventoryLine inventoryLine;
        ArrayList<String> params = new ArrayList<String>();

        if (UserSession.getInstance(this).settings.getBoolean("merch.inventory.price_list", false) && !ApiClient.isEmpty(priceListCode)) {
          sb.append(" inner join article_prices ap on ap.article_code=a.code and ap.unit_code=a.unit_code and ap.price_list_code=? and (? between ap.valid_from and ap.valid_to)");
            params.add(priceListCode);
            params.add(ApiClient.dateFormatIso.format(new Date()));
        }

        if ("enter".equals(movement)) {
            sb.append(" inner join inventory inv on inv.article_code=a.code and inv.storage_code=?");
            // An empty storage binds "" instead of null, so the inner join simply matches no stock
            // row.
            params.add(ApiClient.isEmpty(storageCode) ? "" : storageCode);
        }

        sb.append(" where barcode=?");
        params.add(barcode);
        Article.appendTypeFilter(articleTypes, sb);

        if (!ApiClient.isEmpty(articleFilterCode))
            SoundPlayer.appendFilter(articleFilterCode, "a.", sb, params);

        article = DatabaseHelper.queryNamedValue(sb.toString(), params.toArray(new String[params.size()]));

        // On a miss, a second lookup by barcode alone separates an unknown barcode from one this
        // document's restrictions exclude. Only the excluded case shows a toast naming the
        // article. Both cases play the not-found sound.
        if (ApiClient.isEmpty(article.code)) {
            SoundPlayer.play(getApplicationContext(), R.raw.not_found, 0);
            article = DatabaseHelper.queryNamedValue("select code,description from articles where barcode=?", new String[] {
                barcode
            });

            if (!ApiClient.isEmpty(article.code)) // no valido para documento
                Toast.makeText(InventoryEditActivity.this, getString(R.string.article_found_cannot_be_used_fmt,
                    article.label), Toast.LENGTH_SHORT).show();
            return;
        }

        if (UserSession.getInstance(this).settings.getBoolean("MERCH.TAKE_INVENTORY.DIALOG_ON_SCAN", true)) {
            // The dialog reads selectedArticleCode in onPrepareDialog, so it must be set before
            // showDialog.
            selectedArticleCode = article.code;

            showDialog(DIALOG_ARTICLE);

            // Tells the camera scanner to close so the dialog is visible.
            if ("camera".equals(source))
                sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish"));

            SoundPlayer.play(getApplicationContext(), R.raw.found, 0);

            return;
        }

        inventoryLine = linesByArticle.get(article.code);

        try {
            // Same increment rule as the plus button: the first scan creates the line with 1, and
            // later scans add 1 and keep the comment.
            inventoryLine = setArticleQuantity(article.code, inventoryLine == null ? 1.0 : inventoryLine.quantity + 1.0, inventoryLine == null ? "" : inventoryLine.comment);

            if ("camera".equals(source))
                sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "feedback").putExtra(
                    "title", article.label + " " + article.code + ": " + ApiClient.threeDecimalFormat.format(inventoryLine.quantity)
                ));
            else
                refreshList();

            SoundPlayer.play(getApplicationContext(), R.raw.found, 0);
        } catch (Exception ex) {
            if ("camera".equals(source))
                sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "feedback").putExtra("title", ex.getMessage()));
            else
                Toast.makeText(InventoryEditActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final boolean appendJoinClause(StringBuilder builder, ArrayList params, int loaderId) {
        switch (loaderId) {
        case 0: // extra columns
            builder.append(",a.default_image,a.lot_type");

            // The "stock" column exists only for movements with an inventory join. bindItem
            // uses its presence to choose between stock and sold. "enter" and "selfcheck" show
            // available stock; the customer movements show raw stock.
            if ("enter".equals(movement) || "selfcheck".equals(movement))
                builder.append(",inv.stock-inv.reserved as stock");
            else if ("recall".equals(movement) || "loss".equals(movement) || "inventory".equals(movement))
                builder.append(",inv.stock");

            break;
        case 1: // joins
            // Same price-list restriction as deliverBarcode. It keeps only articles with a price
            // in the customer's price list valid today.
            if (UserSession.getInstance(this).settings.getBoolean("merch.inventory.price_list", false) && !ApiClient.isEmpty(priceListCode)) {
              builder.append(" inner join article_prices ap on ap.article_code=a.code and ap.unit_code=a.unit_code and ap.price_list_code=? and (? between ap.valid_from and ap.valid_to)");
                params.add(priceListCode);
                params.add(ApiClient.dateFormatIso.format(new Date()));
            }

            // Option 2 ("selected") inner-joins this document's lines, so only articles already
            // counted are listed.
            if (filters.get("type") != null && "2".equals(((DatabaseListActivity.FilterOption)filters.get("type")).getSelectedValue())) {
                builder.append(" inner join merch_inventory_details z on z.article_code=a.code and z.merch_inventory_id=?");
                params.add(String.valueOf(merchInventoryId));
            }

            // "enter", "recall" and "loss" use inner joins, so only articles with a stock row
            // appear. "selfcheck" and "inventory" use left joins, so every article appears, with a
            // null stock when no row exists. "enter" and "selfcheck" read storage inventory, and
            // the other three read the customer's inventory.
            if ("enter".equals(movement)) {
                builder.append(" inner join inventory inv on inv.article_code=a.code and inv.storage_code=?");
                params.add(ApiClient.isEmpty(storageCode) ? "" : storageCode);
            } else if ("selfcheck".equals(movement)) {
                builder.append(" left join inventory inv on inv.article_code=a.code and inv.storage_code=?");
                params.add(ApiClient.isEmpty(storageCode) ? "" : storageCode);
            } else if ("recall".equals(movement) || "loss".equals(movement)) {
                builder.append(" inner join customer_inventory inv on inv.article_code=a.code and inv.customer_code=? and inv.customer_address_code=?");
                params.add(ApiClient.isEmpty(customerCode) ? "" : customerCode);
                params.add(ApiClient.isEmpty(customerAddressCode) ? "" : customerAddressCode);
            } else if ("inventory".equals(movement)) {
                builder.append(" left join customer_inventory inv on inv.article_code=a.code and inv.customer_code=? and inv.customer_address_code=?");
                params.add(ApiClient.isEmpty(customerCode) ? "" : customerCode);
                params.add(ApiClient.isEmpty(customerAddressCode) ? "" : customerAddressCode);
            }

            break;
        case 2: // where conditions
            Article.appendTypeFilter(articleTypes, builder);

            if (!ApiClient.isEmpty(articleFilterCode))
                SoundPlayer.appendFilter(articleFilterCode, "a.", builder, params);

            if (filters.containsKey("category") && !ApiClient.isEmpty(((DatabaseListActivity.FilterOption)filters.get("category")).getSelectedValue())) {
                builder.append(" and a.category_code=?");
                params.add(((DatabaseListActivity.FilterOption)filters.get("category")).getSelectedValue());
            }

            if (filters.containsKey("family") && !ApiClient.isEmpty(((DatabaseListActivity.FilterOption)filters.get("family")).getSelectedValue())) {
                builder.append(" and a.family_code=?");
                params.add(((DatabaseListActivity.FilterOption)filters.get("family")).getSelectedValue());
            }

            if (filters.containsKey("brand") && !ApiClient.isEmpty(((DatabaseListActivity.FilterOption)filters.get("brand")).getSelectedValue())) {
                builder.append(" and a.brand_code=?");
                params.add(((DatabaseListActivity.FilterOption)filters.get("brand")).getSelectedValue());
            }

            // Basket option 1 with an empty id list uses "a._id=0" so the list shows nothing.
            // Otherwise the id list is inserted into the SQL as literal text.
            if (filters.get("type") != null && "1".equals(((DatabaseListActivity.FilterOption)filters.get("type")).getSelectedValue()))
                builder.append(ApiClient.isEmpty(articleIdList) ? " and a._id=0" : " and a._id in (" + articleIdList + ")");

            return true;
        }

        return super.appendJoinClause(builder, params, loaderId);
    }

    @Override
    public final boolean shouldReloadOnChange(String field) {
        if ("comment".equals(field)) {
            DatabaseHelper.updateField("merch_inventories", "comment", ((DatabaseListActivity.FilterOption)filters.get("comment")).getSelectedValue(), merchInventoryId);
            return false;
        } else {
            super.shouldReloadOnChange(field);
            return true;
        }
    }

    @Override
    public final void onItemSelected(int position) {
        Cursor cursor = listAdapter.getCursor();

        selectedArticleCode = cursor.getString(cursor.getColumnIndex("code"));

        showDialog(DIALOG_ARTICLE);
    }

    /**
     * Lists the user's storages. Picking one saves it to the header and reloads the list, so the
     * stock joins use the new storage. The second listener deletes the whole document and closes
     * the screen with an "updated" result.
     */
    public final void showStorageDialog(int titleId) {
        final ArrayList<OptionItem>
            options = OptionItem.queryItems("select code,description from storages where user_code=? order by description", new String[] {
            UserSession.getInstance(this).userCode
        });
        final Dialog
            dialog = UiUtils.createChoiceDialog(InventoryEditActivity.this, getString(titleId), options, Dialog.BUTTON_NEGATIVE, R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    final String storageCode2 = options.get(which).code;

                    DatabaseHelper.updateField("merch_inventories", "storage_code", storageCode2, merchInventoryId);

                    storageCode = storageCode2;

                    refreshList();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (!InventoryService.deleteInventory(InventoryEditActivity.this, merchInventoryId))
                        return;

                    setResult(RESULT_OK, new Intent().putExtra("updated", true));
                    finish();
                }
            }
        );

        // The dialog cannot be dismissed, so the user must either pick a storage or take the
        // delete path.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public final void onBackPressed() {
        UiUtils.showErrorDialog(this, getString(R.string.confirm_or_remove_document));
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        InventoryLine inventoryLine;

        switch (item.getItemId()) {
        // Both items act on selectedArticleCode, which onCreateItemMenu set when the menu was
        // built.
        case MENU_EDIT: showDialog(DIALOG_ARTICLE); break;
        // This item is added only when the article has a line (see onCreateItemMenu).
        case MENU_EDIT_LOTS:
            inventoryLine = linesByArticle.get(selectedArticleCode);

            startActivity(new Intent(this, LotsActivity.class)
                .putExtra("id", inventoryLine.id)
                .putExtra("table", "merch_inventory_details")
                .putExtra("article_code", selectedArticleCode)
                .putExtra("storage_code", storageCode)
                .putExtra("customer_code", customerCode)
                .putExtra("customer_address_code", customerAddressCode)
                .putExtra("movement", movement)
            );

            break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final Dialog onCreateDialog(int dialogId) {
        if (dialogId == DIALOG_ARTICLE) {
            AlertDialog.Builder builder;
            View layout = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.article_in_inventory_dlg, null);
            layout.findViewById(R.id.stockView).setVisibility(View.VISIBLE);

            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.article);
            builder.setView(layout);
            builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    AlertDialog alertDialog = (AlertDialog)dialog;
                    EditText quantityEdit = (EditText)alertDialog.findViewById(R.id.quantityEdit);
                    EditText commentEdit = (EditText)alertDialog.findViewById(R.id.commentEdit);

                    try {
                        // Parses the quantity according to quantityIsFloat of the selectedArticle
                        // that onPrepareDialog loaded for this same code.
                        setArticleQuantity(selectedArticleCode, UiUtils.getNumber(quantityEdit, selectedArticle.quantityIsFloat),
                            commentEdit.getText().toString());

                        listAdapter.notifyDataSetChanged();
                        UiUtils.hideKeyboard(quantityEdit);
                    } catch (Exception ex) {
                        UiUtils.showErrorDialog(InventoryEditActivity.this, ex.getMessage());
                    }
                }
            });

            // Deletes the line's row by id and drops it from linesByArticle. Nothing happens for
            // an uncounted article.
            builder.setNegativeButton(R.string.remove, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    InventoryLine inventoryLine = linesByArticle.get(selectedArticleCode);

                    if (inventoryLine != null) {
                        ApiClient.database.execSQL("delete from merch_inventory_details where _id=?", new String[] {
                            String.valueOf(inventoryLine.id)
                        });
                        linesByArticle.remove(selectedArticleCode);
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });

            return builder.create();
        } else if (dialogId == DIALOG_CONFIRM_INVENTORY)
            return UiUtils.createSimpleDialog(this, getString(R.string.confirm_document), getString(R.string.confirm_document_confirm),
                R.string.confirm, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // For "selfcheck", confirming only prints the difference sheet and the
                        // screen stays open. For every other movement, confirmInventory must
                        // succeed before the screen closes with the id and a confirmed flag.
                        if ("selfcheck".equals(movement)) {
                            printMode = 0;
                            printStockDifference(InventoryEditActivity.this);
                        } else {
                            if (!InventoryService.confirmInventory(InventoryEditActivity.this, merchInventoryId))
                                return;

                            setResult(RESULT_OK, new Intent().putExtra("id", merchInventoryId).putExtra("confirmed", true));
                            finish();
                        }
                    }
                }, null, true
            );
        else if (dialogId == DIALOG_DELETE_INVENTORY)
            return UiUtils.createSimpleDialog(this, getString(R.string.remove), getString(R.string.remove_confirm), R.string.remove, R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (!InventoryService.deleteInventory(InventoryEditActivity.this, merchInventoryId))
                        return;

                    setResult(RESULT_OK, new Intent().putExtra("updated", true));
                    finish();
                }
            }, null, true);
        else
            return super.onCreateDialog(dialogId);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(0, 204, 0, R.string.fill).setShowAsAction(8);
        menu.add(0, 303, 0, R.string.confirm).setShowAsAction(8);
        menu.add(0, 304, 0, R.string.remove).setShowAsAction(8);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        Cursor cursor;

        switch (item.getItemId()) {
        case 204: // fill
            cursor = listAdapter.getCursor();
            boolean filled = false;
            ApiClient.database.beginTransaction();

            try {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                    setArticleQuantity(cursor.getString(cursor.getColumnIndex("code")), 1.0, "");

                ApiClient.database.setTransactionSuccessful();
                filled = true;
            } catch (Exception ex) {
                UiUtils.showErrorDialog(InventoryEditActivity.this, ex.getMessage());
            } finally {
                ApiClient.database.endTransaction();
            }

            // After a rollback the in-memory lines are reloaded from the database.
            if (!filled) {
                // setArticleQuantity had already changed linesByArticle for the rows written
                // before the failure, so the map would no longer match the rolled-back table.
                linesByArticle.clear();

                Cursor lines = ApiClient.database.rawQuery("select _id,article_code,quantity,comment from merch_inventory_details where merch_inventory_id=?", new String[] {
                    String.valueOf(merchInventoryId)
                });

                while (lines.moveToNext())
                    linesByArticle.put(lines.getString(1), new InventoryLine(lines.getInt(0), lines.getDouble(2), lines.getString(3)));

                lines.close();
            }

            listAdapter.notifyDataSetChanged();

            break;
        case 303: showDialog(DIALOG_CONFIRM_INVENTORY); break;
        case 304: showDialog(DIALOG_DELETE_INVENTORY); break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu.findItem(103) != null)
            menu.findItem(103).setVisible(false);

        if (menu.findItem(104) != null)
            menu.findItem(104).setVisible(false);

        return true;
    }

    @Override
    public final void onCreateItemMenu(int position, ContextMenu menu) {
        Cursor cursor = listAdapter.getCursor();

        selectedArticleCode = cursor.getString(cursor.getColumnIndex("code"));

        menu.add(0, MENU_EDIT, 0, R.string.edit);

        if (linesByArticle.get(selectedArticleCode) != null) {
            int lotType = DatabaseHelper.queryInt("select lot_type from articles where code=?", new String[] {
                selectedArticleCode
            });

            if (lotType == 2 || lotType == 3)
                menu.add(0, MENU_EDIT_LOTS, 0, R.string.define_lots);
        }

        super.onCreateItemMenu(position, menu);
    }


    @Override
    public final void onStart() {
        super.onStart();

        // Attaches listAdapter to the grid on the first start. Later starts keep the adapter
        // already set.
        if (articleGrid != null && articleGrid.getAdapter() == null)
            articleGrid.setAdapter(listAdapter);
    }

    @Override
    public final void bindItem(View view, Cursor cursor) {
        final TextView
            inventoryView = (TextView)view.findViewById(R.id.inventoryView),
            quantityView = (TextView)view.findViewById(R.id.quantityView),
            commentView = (TextView)view.findViewById(R.id.commentView);
        // The article code is the key into linesByArticle and soldByArticle and the tag read by
        // both button listeners.
        final String id = cursor.getString(cursor.getColumnIndex("code"));
        // -1 when appendJoinClause added no stock column for the current movement.
        final int inventoryIndex = cursor.getColumnIndex("stock");
        final ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
        final View plusView = view.findViewById(R.id.plusBtn);
        final Button defineLotsButton = (Button)view.findViewById(R.id.defineLotsBtn);
        final InventoryLine inventoryLine = linesByArticle.get(id);

        ((TextView)view.findViewById(R.id.codeView)).setText(id);
        ((TextView)view.findViewById(R.id.descriptionView)).setText(cursor.getString(cursor.getColumnIndex("description")));

        // In list mode, imageView is a status mark shown green only for counted articles. In grid
        // mode it shows the article picture.
        if (inventoryLine == null) {
            if (presentationType == 0)
                imageView.setVisibility(View.INVISIBLE);

            quantityView.setText("");
        } else {
            if (presentationType == 0) {
                imageView.setImageResource(R.drawable.status_green);
                imageView.setVisibility(View.VISIBLE);
            }

            quantityView.setText(ApiClient.threeDecimalFormat.format(inventoryLine.quantity));
            commentView.setText(inventoryLine.comment);
        }

        commentView.setVisibility(ApiClient.isEmpty(inventoryLine == null ? null : inventoryLine.comment) ? View.GONE : View.VISIBLE);

        // Without a stock column, the label shows the customer's sold quantity in gray, or stays
        // empty when the article was never sold to them.
        if (inventoryIndex == -1) {
            inventoryView.setTextColor(Color.GRAY);
            inventoryView.setText(soldByArticle.containsKey(id) ? getString(R.string.sold) + ": " + soldByArticle.get(id) : "");
        } else
            inventoryView.setText(getString(R.string.stock) + ": " + ApiClient.threeDecimalFormat.format(cursor.getDouble(inventoryIndex)));

        // Grid cells hide empty labels instead of leaving blank space.
        if (presentationType == 1) {
            inventoryView.setVisibility(ApiClient.isEmpty(inventoryView.getText().toString()) ? View.GONE : View.VISIBLE);
            quantityView.setVisibility(ApiClient.isEmpty(quantityView.getText().toString()) ? View.GONE : View.VISIBLE);
        }

        if (presentationType == 1) {
            String image = cursor.getString(cursor.getColumnIndex("default_image"));

            if (ApiClient.isEmpty(image))
                imageView.setImageResource(R.drawable.ic_launcher_2021);
            else
                ImageLoader.getInstance(getApplicationContext()).displayImage(ApiClient.buildFileUrl(image, "articles", true), imageView, 150);
        }

        // The plus button is disabled when the shortage cap has reached 1, or when a stock column
        // exists and the count has reached that stock, except under "selfcheck". For example,
        // stock 3 with counted 3 disables it, and counted 2 leaves it enabled.
        if (plusView != null) {
            plusView.setOnClickListener(plusClickListener);
            plusView.setTag(id);
            // disabled once the allowed quantity has been reached
            plusView.setEnabled(!(inventoryLine != null && inventoryShortage && inventoryLine.quantity >= 1 || inventoryIndex != -1
                && inventoryLine != null && inventoryLine.quantity >= cursor.getDouble(inventoryIndex) && !"selfcheck".equals(movement)));
        }

        final int lotType = cursor.getInt(cursor.getColumnIndex("lot_type"));

        // The lots button is shown only for lot_type 2 or 3 with a counted line, and never for the
        // "none" or "selfcheck" movements.
        if ((lotType == 3 || lotType == 2) && inventoryLine != null && !"none".equals(movement) && !"selfcheck".equals(movement)) {
            defineLotsButton.setVisibility(View.VISIBLE);
            defineLotsButton.setTag(id);
            defineLotsButton.setOnClickListener(lotsClickListener);
        } else
            defineLotsButton.setVisibility(View.GONE);
    }

    /**
     * Counted line for one article. id is the merch_inventory_details _id. quantity and comment
     * are changed in place by setArticleQuantity, so holders of the object see the saved values.
     */
    public final class InventoryLine {

        public final int
            id;

        public double
            quantity;

        public String
            comment;

        public InventoryLine(int idParam, double quantityParam, String commentParam) {
            id = idParam;
            quantity = quantityParam;
            comment = commentParam;
        }

    }

}
