/*
 * Lists active articles from the local database, filtered by text, family, brand, price list and
 * storage, with each row's available stock and price. setupFilters and onCreate build the filter
 * state from intent extras and settings, and onBuildSummary turns that state into one SQL query
 * with placeholders. bindItem renders each row, and onDataLoaded sums stock into the footer. In
 * search mode a tap returns the chosen article to the caller. Otherwise taps, context items and
 * barcode scans set selectedCode or selectedId and show a managed dialog, which onCreateDialog
 * builds and onPrepareDialog refills on each showing.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvonix.mobilesales2.merch.InventoryEditActivity;

import app.inventory.InventoryService;
import app.invoice.Article;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.print.BasePrinter;
import app.util.SoundPlayer;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.db.ApiClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import static app.db.ApiClient.isEmpty;

public class ArticlesActivity extends ScanActivity {

    /**
     * When true, each load puts the row count into the screen title.
     */
    public boolean showTotal = true;
    /**
     * When true, the query keeps only the article types that Article.getSaleArticleTypes returns.
     */
    public boolean filterByType = true;
    /**
     * onCreate overwrites this default with the "search" intent extra, which defaults to false.
     */
    public boolean searchMode = true;
    /**
     * Maps article code to a tax-inclusive Double price, so computeTaxes runs once per code. It is
     * cleared when the price list changes, because the cached values were derived from the old
     * list.
     */
    public final HashMap priceCache = new HashMap();
    /**
     * Read once in onCreate; when true, bindItem adds taxes to the listed price.
     */
    public boolean showArticlePrices;
    /**
     * Starts from the "general.articles_sort_column" setting and is changed by the sorting dialog,
     * which accepts "code", "description" or "inventory".
     */
    public String sortColumn;
    /**
     * selectedCode comes from the tapped or long-pressed row. catalogCode and filterCode come from
     * intent extras. catalogFilterCode is looked up from the catalogs table when a catalog is
     * given.
     */
    public String selectedCode, catalogCode, filterCode, catalogFilterCode;
    /**
     * Loaded in onPrepareDialog for dialog 102 and read by that dialog's Update button.
     */
    public Article selectedArticle;
    public TextView amountView;
    public LinearLayout footerLayout;
    /**
     * Image views carry their URL as the view tag; a click with a non-empty URL opens
     * ImageActivity with that URL.
     */
    public final View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String url;
            url = (String) v.getTag();
            if (!isEmpty(url)) {
                startActivity(new Intent(ArticlesActivity.this, ImageActivity.class).putExtra("url", url));
            }
        }

    };

    /**
     * Lays out the filter bar, the list and the stock-total footer. The text field gets weight
     * 0.28 and the four buttons 0.18 each, so 0.28 + 4 × 0.18 fills exactly 1.0 of the row.
     */
    public void setupFilters() {
        FilterOption filter;
        int hMargin;

        addTopRow();
        addIcon(R.drawable.filter);
        filter = addFilterField("filter", R.string.filter_ell, 0.28f);
        // The text filter starts with an empty value, so the first query adds no LIKE conditions.
        filter.selectedValue = "";
        addFilterButton("family", getString(R.string.family), 0.18f);
        addFilterButton("brand", getString(R.string.brand), 0.18f);
        addFilterButton("price_list", getString(R.string.price_list), 0.18f);
        addFilterButton("storage", getString(R.string.storage), 0.18f);
        // Callers can preselect a family or brand. The code becomes the filter value, and its
        // description, read from the families or brands table, becomes the button label.
        if (getIntent() != null) {
            String familyCode, brandCode, description;
            familyCode = getIntent().getStringExtra("family_code");
            if (!isEmpty(familyCode)) {
                description = DatabaseHelper.queryString("select description from families where code=?", new String[]{familyCode});
                filter = (FilterOption) filters.get("family");
                filter.selectedValue = familyCode;
                filter.setDisplayText(description);
            }
            brandCode = getIntent().getStringExtra("brand_code");
            if (!isEmpty(brandCode)) {
                description = DatabaseHelper.queryString("select description from brands where code=?", new String[]{brandCode});
                filter = (FilterOption) filters.get("brand");
                filter.selectedValue = brandCode;
                filter.setDisplayText(description);
            }
        }
        // The list goes into the middle area, between the filter bar and the footer.
        addListTo(middleLayout);
        hMargin = ApiClient.dpToPx(this, 3.0f);
        // The footer holds a "Total" label with weight 1, which takes the spare width, and a bold
        // right-aligned amount with weight 0, which keeps its content width. Both sit inside 3 dp
        // of padding.
        footerLayout = addBottomRow();
        footerLayout.setPadding(hMargin, hMargin, hMargin, hMargin);
        TextView label;
        label = new TextView(this);
        label.setText(R.string.total);
        UiUtils.setTextStyle(label, this, android.R.style.TextAppearance_Small);
        addViewWithWeight(label, 1.0f);
        amountView = new TextView(this);
        amountView.setText(R.string.amount);
        UiUtils.setTextStyle(amountView, this, android.R.style.TextAppearance_Small);
        amountView.setTypeface(null, Typeface.BOLD);
        UiUtils.alignRight(amountView);
        addViewWithWeight(amountView, 0.0f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prices are shown tax-inclusive only when the integer setting equals 1; any other value
        // shows the raw list price.
        showArticlePrices = UserSession.getInstance(this).settings.getInt(0, "general.article_prices") == 1;
        sortColumn = UserSession.getInstance(this).settings.getString("general.articles_sort_column", "description");
        itemLayoutId = R.layout.article_item;
        // Filters must exist before the storage default below looks one up.
        setupFilters();
        searchMode = getIntent().getBooleanExtra("search", false);
        catalogCode = getIntent().getStringExtra("catalog_code");
        filterCode = getIntent().getStringExtra("filter_code");
        // Without a catalog code, catalogFilterCode stays null, and appendJoinClause skips both
        // catalog stages.
        if (!isEmpty(catalogCode)) {
            catalogFilterCode = DatabaseHelper.queryString("select filter_code from catalogs where code=?", new String[]{catalogCode});
        }
        // Outside search mode, an empty storage filter takes the current user's default storage,
        // so stock columns appear from the first load. If the user has no default storage, the
        // filter stays empty.
        if (!searchMode) {
            OptionItem op;
            FilterOption filter;
            filter = (FilterOption) filters.get("storage");
            if (filter != null && isEmpty(filter.getSelectedValue())) {
                op = DatabaseHelper.queryNamedValue("select b.code,b.description from users a inner join storages b on b.code=a.default_storage_code where a.code=?", new String[]{UserSession.getInstance(this).userCode});
                if (!isEmpty(op.code)) {
                    filter.selectedValue = op.code;
                    filter.setDisplayText(op.label);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The print item is added only when "mobilvendor.enable_print" is on, which it is by
        // default. The other three items are always added.
        if (UserSession.getInstance(this).settings.getBoolean("mobilvendor.enable_print", true)) {
            menu.add(Menu.NONE, 103, 0, R.string.print_inventory).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }
        menu.add(Menu.NONE, 104, 0, R.string.take_inventory).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, 105, 0, R.string.clear_all_filters).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, 106, 0, R.string.sorting).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Dialog dlg;
        FilterOption storageFilter;
        String s = "";

        // Item ids 103–106 match those added in onCreateOptionsMenu. The method always ends by
        // delegating to the superclass, except when 104 finds no inventory type.
        switch (item.getItemId()) {
            case 103:
                storageFilter = (FilterOption) filters.get("storage");
                // Printing needs a selected storage. It prints the storage code as a QR code and
                // then starts the printer. On success the break skips the error dialog, so the
                // dialog shows only the exception message or the "select storage first" text.
                if (storageFilter != null && !isEmpty(storageFilter.getSelectedValue())) {
                    try {
                        BasePrinter printer;
                        printer = BasePrinter.createPrinter(this, "printer2");
                        BasePrinter.createDriver(this).printQrCode(storageFilter.getSelectedValue(), this, printer);
                        printer.start();
                        break;
                    } catch (Exception e) {
                        s = e.getMessage();
                    }
                } else {
                    s = getString(R.string.select_storage_first);
                }
                dlg = ApiClient.buildErrorDialog(this, android.R.drawable.ic_dialog_alert, s);
                dlg.show();
                break;
            case 104:
                int typeId;
                // Looks for an inventory type with movement "selfcheck" and status 1. A result of
                // 0 means no such row, and the method returns false without calling the
                // superclass.
                typeId = DatabaseHelper.queryInt("select _id from merch_inventory_types where movement=? and status=?", new String[]{"selfcheck", String.valueOf(1)});
                if (typeId == 0) {
                    UiUtils.showErrorDialog(this, getString(R.string.inventory_type_not_configured));
                    return false;
                }
                int id;
                // The editor opens only when createInventory returns a non-zero id.
                id = InventoryService.createInventory(this, typeId, null, null, 0.0, 0.0);
                if (id != 0) {
                    startActivity(new Intent(this, InventoryEditActivity.class).putExtra("id", id));
                }
                break;
            // Resets family, brand, price list and storage to no value and restores their default
            // labels.
            case 105:
                FilterOption filter;
                filter = (FilterOption) filters.get("family");
                if (filter != null) {
                    filter.selectedValue = null;
                    filter.setDisplayText(getString(R.string.family));
                }
                filter = (FilterOption) filters.get("brand");
                if (filter != null) {
                    filter.selectedValue = null;
                    filter.setDisplayText(getString(R.string.brand));
                }
                filter = (FilterOption) filters.get("price_list");
                if (filter != null) {
                    filter.selectedValue = null;
                    filter.setDisplayText(getString(R.string.price_list));
                }
                filter = (FilterOption) filters.get("storage");
                if (filter != null) {
                    filter.selectedValue = null;
                    filter.setDisplayText(getString(R.string.storage));
                }
                filter = (FilterOption) filters.get("filter");
                if (filter != null) {
                    EditText filterInput;
                    filterInput = (EditText) filter.view;
                    // If the text filter is already empty, the loader is restarted directly to
                    // apply the other resets. Otherwise only the text is cleared here.
                    if (isEmpty(filterInput.getEditableText().toString())) {
                        getSupportLoaderManager().restartLoader(1, null, listAdapter);
                    } else {
                        filterInput.setText("");
                    }
                }
                break;
            case 106:
                List items;
                items = new ArrayList();
                items.add(new OptionItem("code", getString(R.string.code)));
                items.add(new OptionItem("description", getString(R.string.description)));
                items.add(new OptionItem("inventory", getString(R.string.inventory)));
                // The current sortColumn is preselected. Picking an entry stores its code in
                // sortColumn and restarts loader 1, so onBuildSummary rebuilds the ORDER BY.
                dlg = UiUtils.createChoiceDialog(this, getString(R.string.sorting), items, OptionItem.indexOfCode(sortColumn, items), R.string.cancel,
                        (dialog, which) -> {
                            String code = ((OptionItem) items.get(which)).code;
                            sortColumn = code;
                            getSupportLoaderManager().restartLoader(1, null, listAdapter);
                            dialog.dismiss();
                        }, null);
                dlg.show();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onBuildSummary(StringBuilder sql, ArrayList sqlParams) {
        FilterOption storageFilter, priceFilter;
        int storageType = 3;

        // The description column name comes from a setting and is aliased to "description", so
        // bindItem and the menus read it under one name.
        sql.append("select a._id,a.code,a." + UserSession.getInstance(this).settings.getString("general.articles_view_column", "description") + " as description,a.brut_weight");
        storageFilter = (FilterOption) filters.get("storage");
        // With a storage selected, the stock columns are available quantities (stock minus
        // reserved), and storageType is read from the storages table. Otherwise storageType stays
        // 3.
        if (storageFilter != null && !isEmpty(storageFilter.getSelectedValue())) {
            sql.append(",b.stock-b.reserved as stock,b.stock_alt-b.reserved_alt as stock_alt");
            storageType = DatabaseHelper.queryInt("select type from storages where code=?", new String[]{((FilterOption) filters.get("storage")).getSelectedValue()});
        }
        priceFilter = (FilterOption) filters.get("price_list");
        if (priceFilter != null && !isEmpty(priceFilter.getSelectedValue())) {
            sql.append(",c.value as price");
        }
        // Stage 0 matches no case in appendJoinClause, so this call appends nothing and only
        // returns false.
        appendJoinClause(sql, sqlParams, 0);
        sql.append(",a.unit_code,a.alt_unit_code from articles a");
        storageFilter = (FilterOption) filters.get("storage");
        if (storageFilter != null && !isEmpty(storageFilter.getSelectedValue())) {
            // An inner join, so articles with no inventory row in the chosen storage drop out of
            // the list.
            sql.append(" inner join inventory b on b.article_code=a.code and b.storage_code=?");
            sqlParams.add(((FilterOption) filters.get("storage")).getSelectedValue());
        }
        priceFilter = (FilterOption) filters.get("price_list");
        if (priceFilter != null && !isEmpty(priceFilter.getSelectedValue())) {
            // Keeps only articles with a price for their base unit on the chosen list, valid
            // today. Today is passed as an ISO date and must fall between valid_from and valid_to
            // inclusive.
            sql.append(" inner join article_prices c on c.article_code=a.code and c.unit_code=a.unit_code and c.price_list_code=? and (? between c.valid_from and c.valid_to)");
            sqlParams.add(priceFilter.getSelectedValue());
            sqlParams.add(ApiClient.dateFormatIso.format(new Date()));
        }
        appendJoinClause(sql, sqlParams, 1);
        sql.append(" where a.status=1");
        if (filterByType) {
            sql.append(" and a.type in (");
            sql.append(Article.getSaleArticleTypes(this));
            sql.append(")");
        }
        // Spaces in the search text become "%" wildcards, so "red shirt" becomes the pattern
        // "%red%shirt%". That pattern matches "red cotton shirt" but not "shirt red".
        if (!isEmpty(((FilterOption) filters.get("filter")).getSelectedValue())) {
            String s = ((FilterOption) filters.get("filter")).getSelectedValue().replace(" ", "%");
            boolean advanced = false;
            if (((FilterOption) filters.get("filter")).getSelectedValue().indexOf(" ") != -1) {
                advanced = UserSession.getInstance(this).settings.getBoolean("mobilvendor.search.advanced", false);
            }
            // Advanced search applies only when the text contains a space and the setting is on.
            // Code, alias and barcode use the wildcard pattern. a.description gets whatever
            // conditions appendLikeConditions builds from the raw text, inside the same
            // parenthesised OR group.
            if (advanced) {
                sqlParams.add("%" + s + "%");
                sqlParams.add("%" + s + "%");
                sqlParams.add("%" + s + "%");
                sql.append(" and (a.code like ? or a.alias like ? or a.barcode like ?");
                DatabaseHelper.appendLikeConditions(sql, "a.description", ((FilterOption) filters.get("filter")).getSelectedValue(), sqlParams);
                sql.append(")");
            } else {
                sqlParams.add("%" + s + "%");
                sqlParams.add("%" + s + "%");
                sqlParams.add("%" + s + "%");
                sqlParams.add("%" + s + "%");
                sql.append(" and (a.code like ? or a.description like ? or a.alias like ? or a.barcode like ?)");
            }
        }
        if (filters.get("family") != null && !isEmpty(((FilterOption) filters.get("family")).getSelectedValue())) {
            sql.append(" and a.family_code=?");
            sqlParams.add(((FilterOption) filters.get("family")).getSelectedValue());
        }
        if (filters.get("brand") != null && !isEmpty(((FilterOption) filters.get("brand")).getSelectedValue())) {
            sql.append(" and a.brand_code=?");
            sqlParams.add(((FilterOption) filters.get("brand")).getSelectedValue());
        }
        // An explicit filterCode from the intent takes precedence over the session's catalog
        // filter code. At most one of the two is applied.
        if (!isEmpty(filterCode)) {
            SoundPlayer.appendFilter(filterCode, "a.", sql, sqlParams);
        } else if (!isEmpty(UserSession.getInstance(this).catalogFilterCode)) {
            SoundPlayer.appendFilter(UserSession.getInstance(this).catalogFilterCode, "a.", sql, sqlParams);
        }
        // Stage 2 always returns true, so the ORDER BY is always added after any catalog filter.
        if (appendJoinClause(sql, sqlParams, 2)) {
            sql.append(" order by ");
            // When SoundPlayer.showsStock is true for the storage type, rows with positive
            // available stock sort first, because the boolean expression sorts descending.
            if (SoundPlayer.showsStock(storageType)) {
                sql.append("b.stock-b.reserved>0 desc,");
            }
            // Every order begins with a.priority. "code" and "description" then sort by that
            // column. "inventory" adds available stock descending when a storage is selected, and
            // both it and unknown values then fall back to the configured sort column.
            if ("code".equals(sortColumn) || "description".equals(sortColumn)) {
                sql.append("a.priority,a.");
                sql.append(sortColumn);
            } else if ("inventory".equals(sortColumn)) {
                if (storageFilter != null && !isEmpty(storageFilter.getSelectedValue())) {
                    sql.append("b.stock-b.reserved desc,");
                }
                sql.append("a.priority,a.");
                sql.append(UserSession.getInstance(this).settings.getString("general.articles_sort_column", "description"));
            } else {
                sql.append("a.priority,a.");
                sql.append(UserSession.getInstance(this).settings.getString("general.articles_sort_column", "description"));
            }
        }
    }

    @Override
    public void bindItem(View row, Cursor cursor) {
        String code;
        TextView codeView, quantityView, priceView;
        int oi;
        StringBuilder s;
        double price;

        code = cursor.getString(cursor.getColumnIndex("code"));
        codeView = row.findViewById(R.id.codeView);
        codeView.setText(code);
        row.<TextView>findViewById(R.id.descriptionView).setText(cursor.getString(cursor.getColumnIndex("description")));
        quantityView = row.findViewById(R.id.quantityView);
        priceView = row.findViewById(R.id.priceView);
        oi = cursor.getColumnIndex("stock");
        if (oi == -1) {
            quantityView.setText("");
        } else {
            s = new StringBuilder();
            // Stock shows as a grouped integer plus the base unit, for example "1,250 PCS". When
            // "INVENTORY.ALT" is on and the article has an alternate unit, the alternate stock
            // follows after " / ".
            s.append(ApiClient.integerFormat.format(cursor.getDouble(oi)));
            s.append(" ");
            s.append(cursor.getString(cursor.getColumnIndex("unit_code")));
            if (UserSession.getInstance(this).settings.getBoolean("INVENTORY.ALT", false)) {
                String altUnitCode;
                altUnitCode = cursor.getString(cursor.getColumnIndex("alt_unit_code"));
                if (!isEmpty(altUnitCode)) {
                    s.append(" / ");
                    s.append(ApiClient.nonGroupedIntegerFormat.format(cursor.getDouble(cursor.getColumnIndex("stock_alt"))));
                    s.append(" ");
                    s.append(altUnitCode);
                }
            }
            quantityView.setText(s.toString());
        }
        oi = cursor.getColumnIndex("price");
        if (oi == -1) {
            priceView.setText("");
        } else {
            price = cursor.getDouble(oi);
            // Taxes for one unit are added to the list price and the sum is cached per code. For
            // example, 10.00 with computed taxes of 2.00 is shown and cached as 12.00. A cached
            // code skips recomputation on later binds.
            if (showArticlePrices) {
                if (!priceCache.containsKey(code)) {
                    price = price + Article.computeTaxes(this, price, 1.0, code, "", null);
                    priceCache.put(code, price);
                }
                price = ((Double) priceCache.get(code)).doubleValue();
            }
            priceView.setText(getString(R.string.price) + ": " + ApiClient.amountFormat.format(price));
        }
    }

    @Override
    public List<OptionItem> loadOptions(String filterName) {
        List<OptionItem> res;
        if ("storage".equals(filterName)) {
            res = super.loadOptions(filterName);
            // The storage choice whose code is empty is relabelled "none".
            res.get(OptionItem.indexOfCode("", res)).label = getString(R.string.none);
            return res;
        }
        // Users without the Wholesaler right see only their own default price list (status 1) plus
        // a leading "none" entry, unless the show-all setting is on. A null default code is passed
        // as an empty string.
        if ("price_list".equals(filterName) && !UserSession.getInstance(this).hasRight("Wholesaler") && !UserSession.getInstance(this).settings.getBoolean("mobilvendor.articles.show_all_price_lists", false)) {
            String priceListCode;

            priceListCode = DatabaseHelper.queryString("select default_price_list_code from users where code=?", new String[]{UserSession.getInstance(this).userCode});
            res = OptionItem.queryItems("select code,description from price_lists where code=? and status=1 order by description", new String[]{priceListCode == null ? "" : priceListCode});
            res.add(0, new OptionItem("", getString(R.string.none)));
        } else {
            res = super.loadOptions(filterName);
        }
        return res;
    }

    @Override
    public final void onDataLoaded(Cursor cursor) {
        FilterOption storageFilter;
        int stockIndex, stockAltIndex;
        double totalQuantity, totalAltQuantity;
        String s;

        if (showTotal) {
            ApiClient.setTitleWithCount(this, R.string.articles, cursor.getCount());
        }
        if (footerLayout != null) {
            storageFilter = (FilterOption) filters.get("storage");
            if (storageFilter != null && !isEmpty(storageFilter.getSelectedValue()) && cursor.getColumnIndex("stock") != -1) {
                stockIndex = cursor.getColumnIndex("stock");
                stockAltIndex = cursor.getColumnIndex("stock_alt");
                totalQuantity = 0;
                totalAltQuantity = 0;
                // Sums both stock columns over every row. Rows with stock 5 and 3 and alternate
                // stock 2 and 1 give "8", or "8 / 3" when "INVENTORY.ALT" is on.
                if (cursor.moveToFirst()) {
                    do {
                        totalQuantity = totalQuantity + cursor.getDouble(stockIndex);
                        totalAltQuantity = totalAltQuantity + cursor.getDouble(stockAltIndex);
                    } while (cursor.moveToNext() && !cursor.isAfterLast());
                }
                s = ApiClient.integerFormat.format(totalQuantity);
                if (UserSession.getInstance(this).settings.getBoolean("INVENTORY.ALT", false)) {
                    s = s + " / " + ApiClient.nonGroupedIntegerFormat.format(totalAltQuantity);
                }
                amountView.setText(s);
                footerLayout.setVisibility(View.VISIBLE);
            } else {
                footerLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateItemMenu(int position, ContextMenu menu) {
        Cursor c;

        c = listAdapter.getCursor();
        selectedCode = c.getString(c.getColumnIndex("code"));
        menu.setHeaderTitle(c.getString(c.getColumnIndex("description")));
        menu.add(Menu.NONE, 101, Menu.NONE, R.string.info);
        FilterOption filter;
        filter = (FilterOption) filters.get("storage");
        // "Update inventory" needs both a selected storage, since the update targets that storage,
        // and the "APP.UPDATE_INVENTORY" setting.
        if (filter != null && !isEmpty(filter.getSelectedValue())) {
            if (UserSession.getInstance(this).settings.getBoolean("APP.UPDATE_INVENTORY", false)) {
                menu.add(Menu.NONE, 102, Menu.NONE, R.string.update_inventory);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int dialogType = 101;
        switch (item.getItemId()) {
            case 101:
                dialogType = 101;
                showDialog(dialogType);
                break;
            case 102:
                dialogType = 102;
                showDialog(dialogType);
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dlg;
        View v;
        AlertDialog.Builder b;
        int negativeText;

        switch (id) {
            case 101:
                v = LayoutInflater.from(this).inflate(R.layout.article_dlg, null);
                // Image clicks in the info layout go to imageClickListener, which opens the view's
                // tagged URL.
                if (v.findViewById(R.id.imageView) != null) {
                    v.findViewById(R.id.imageView).setOnClickListener(imageClickListener);
                }
                b = new AlertDialog.Builder(this);
                b.setTitle(R.string.article);
                b.setView(v);
                negativeText = R.string.close;
                break;
            case 102:
                v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.article_in_inventory_dlg, null);
                // A layout without commentLayout makes the lookup return null, and the resulting
                // exception is ignored.
                try {
                    v.findViewById(R.id.commentLayout).setVisibility(View.GONE);
                } catch (Exception ex) {

                }
                b = new AlertDialog.Builder(this);
                b.setTitle(R.string.article);
                b.setView(v);
                // Writes the entered quantity as the new stock of the article in the selected
                // storage. It relies on selectedArticle and the storage filter having been set
                // when the dialog was prepared.
                b.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText e;
                        double q = 0;
                        e = (EditText) (((AlertDialog) dialog).findViewById(R.id.quantityEdit));
                        q = UiUtils.getNumber(e, selectedArticle.quantityIsFloat);
                        ApiClient.database.execSQL("update inventory set stock=? where article_code=? and storage_code=?", new Object[]{q, selectedArticle.code, ((FilterOption) filters.get("storage")).getSelectedValue()});
                        UiUtils.hideKeyboard(e);
                    }
                });
                negativeText = R.string.cancel;
                break;
            default:
                return super.onCreateDialog(id);
        }
        b.setNegativeButton(negativeText, null);
        dlg = b.create();
        return dlg;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dlg) {
        // Dialog 101 shows the article in selectedId, with the selected storage and price list. A
        // missing storage filter passes an empty string; a missing price list filter passes null.
        if (id == 101) {
            Article.fillArticleDialog(this, selectedId, ((FilterOption) filters.get("storage")) == null ? "" : ((FilterOption) filters.get("storage")).getSelectedValue(), ((FilterOption) filters.get("price_list")) == null ? null : ((FilterOption) filters.get("price_list")).getSelectedValue(), dlg);
        } else if (id == 102) {
            Cursor c;
            // Dialog 102 reloads the article by selectedCode each time it shows. If no article
            // matches, the method returns before the superclass call, and selectedArticle stays
            // null.
            selectedArticle = null;
            c = ApiClient.database.rawQuery("select a.* from articles a where a.code=?", new String[]{selectedCode});
            if (c.moveToNext()) {
                dlg.setTitle(c.getString(c.getColumnIndex("description")));
                UiUtils.setTextOrHideView((TextView) dlg.findViewById(R.id.codeView), c.getString(c.getColumnIndex("code")));
                selectedArticle = new Article(this, c);
            }
            c.close();
            if (selectedArticle == null) {
                return;
            }
            EditText e;
            String stor = ((FilterOption) filters.get("storage")).getSelectedValue();
            // The quantity field starts at the article's current available stock in the selected
            // storage. It accepts decimals only for articles whose quantity is fractional, and
            // selectAll lets typing replace the value.
            double q = Article.getAvailableStock(selectedArticle.code, stor, null);
            e = (EditText) dlg.findViewById(R.id.quantityEdit);
            UiUtils.setDecimalInputType(e, selectedArticle.quantityIsFloat);
            UiUtils.setNumber(e, q, selectedArticle.quantityIsFloat);
            e.selectAll();
            UiUtils.showKeyboard(e);
        }
        super.onPrepareDialog(id, dlg);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(104);
        // The take-inventory item is always in the menu but is visible only to users with the
        // Merchandising right.
        item.setVisible(UserSession.getInstance(this).hasRight("Merchandising"));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean shouldReloadOnChange(String filterName) {
        if ("price_list".equals(filterName)) {
            priceCache.clear();
        }
        return true;
    }

    @Override
    public void onItemSelected(int position) {
        Cursor cursor = listAdapter.getCursor();
        selectedCode = cursor.getString(cursor.getColumnIndex("code"));

        if (searchMode) {
            String description = cursor.getString(cursor.getColumnIndex("description"));
            // The "id" extra carries the list position, not the database _id. Family and brand
            // codes are returned so the caller can keep the same filters.
            Intent resultIntent = new Intent()
                    .putExtra("id", position)
                    .putExtra("code", selectedCode)
                    .putExtra("description", description)
                    .putExtra("family_code", ((FilterOption) filters.get("family")).getSelectedValue())
                    .putExtra("brand_code", ((FilterOption) filters.get("brand")).getSelectedValue());

            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            showDialog(101);
        }
    }

    @Override
    public void deliverBarcode(String barcode, String barcodeType, String rawValue) {
        int id = DatabaseHelper.queryInt("select _id from articles where barcode=? limit 1", new String[]{barcode});
        if (id > 0) {
            selectedId = id;
            showDialog(101);
            sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish"));
            SoundPlayer.play(getApplicationContext(), R.raw.found, 0);
        } else {
            SoundPlayer.play(getApplicationContext(), R.raw.not_found, 0);
        }
    }

    /**
     * Adds catalog restrictions at fixed points in onBuildSummary. Stage 1, between the joins and
     * WHERE, joins the catalog's article list. Stage 2, after the other WHERE conditions, applies
     * the catalog's filter code. Only stage 2 returns true, and that return value is what triggers
     * the ORDER BY.
     */
    public boolean appendJoinClause(StringBuilder sql, ArrayList sqlParams, int stage) {
        switch (stage) {
            case 1:
                // Join with articles_in_catalogs
                if (searchMode) {
                    // Only in search mode, and only when the catalog has no filter code:
                    // membership in articles_in_catalogs limits the rows. Otherwise stage 2
                    // applies the filter code instead.
                    if (!isEmpty(catalogCode) && isEmpty(catalogFilterCode)) {
                        sql.append(" inner join articles_in_catalogs aic on aic.article_code=a.code and aic.catalog_code=?");
                        sqlParams.add(catalogCode);
                    }
                }
                break;
            case 2:
                // Apply catalog filter if present
                if (searchMode && !isEmpty(catalogCode) && !isEmpty(catalogFilterCode)) {
                    SoundPlayer.appendFilter(catalogFilterCode, "a.", sql, sqlParams);
                }
                return true;
        }
        return false;
    }
}
