/*
 * Edits one invoice-like document on two ViewPager pages: the first lists the document's saved
 * lines with a totals footer, and the second browses the article catalog as a list or image grid
 * with filters, quick-add buttons and basket hints. An InvoiceLineDialogs object, built from the
 * intent's id, holds the state both pages read: lines grouped by article code, basket targets,
 * article reasons, the computed totals and the current line. The line dialogs, barcode scans and
 * plus buttons write to that state, and after each change the code notifies the adapters and calls
 * updateTotals so both pages and the footer agree. Confirming, saving for later, clearing and
 * removing run through numbered managed dialogs and menu ids. Header edits and promotion
 * application run in child activities, whose results come back through onActivityResult.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CommonHelpers;
import androidx.viewpager.widget.ViewPager;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.ImageLoader;
import app.db.LayoutCursorAdapter;
import app.db.UiUtils;

import app.handlers.ClearInvalidTextListener;
import app.handlers.DismissDialogListener;
import app.handlers.EmptyPageChangeListener;
import app.handlers.OrgCodeDialogClick;

import app.invoice.Article;
import app.invoice.BasketItem;
import app.invoice.DocumentSequence;
import app.invoice.GeoPoint2;
import app.invoice.LineBuilder;
import app.invoice.InvoiceOperations;
import app.invoice.OptionItem;
import app.invoice.PageListAdapter;
import app.invoice.Tally;
import app.invoice.UserSession;

import app.invoice.scan.InvoiceLineDialogs;

import config.Preferences;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceEditActivity extends ScanActivity {
    public ViewPager pager;
    public InvoiceLineDialogs document;
    public PageListAdapter pagerAdapter = null;
    public LayoutCursorAdapter articleAdapter = null;
    public AutoCompleteTextView searchView;
    public ListView listView2;
    public GridView gridView;
    public TextView orderedProductsView, amountView, goalView;
    /**
     * Catalog sort key picked in the sorting dialog: "code", "description" or "inventory". The
     * article adapter's buildSelection reads it each time loader 2 restarts, so changing it
     * without a restart has no visible effect.
     */
    public String sortColumn;
    /**
     * Extra text appended to the confirm dialog's message. The remote inventory check and the MSL
     * check fill it, and it is reset to empty each time dialog 201 is prepared, so each message
     * shows only once.
     */
    public String inventoryMessage = "";
    /**
     * changed tells the caller on back that the document was updated. firstResume gates one-time
     * work in onStart and onResume. requiredSale decides whether the required-sale menu item is
     * added.
     */
    public boolean changed = false, firstResume = true, requiredSale = false;
    /**
     * Number of catalog grid columns, clamped to 0..10 in onCreate; 0 means the catalog page uses
     * a plain ListView instead of a GridView.
     */
    public int gridColumns;
    public View summaryView;
    public Preferences settings;
    /**
     * Articles that the remote inventory check reported as not valid, keyed by code, with a text
     * colour and the free quantity (stock minus reserved). Both row binders colour and annotate
     * these rows. The map is cleared at the start of each check, so stale marks vanish only when a
     * new check runs.
     */
    public final HashMap<String, Pair<Integer, Double>> invalidArticles = new HashMap<String, Pair<Integer, Double>>();
    /**
     * Per-article cache of the unit price plus taxes for a quantity of 1. The catalog binder fills
     * it lazily when article prices are shown, and a header edit clears it.
     */
    public final HashMap<String, Double> articleImages = new HashMap<String, Double>();
    /**
     * Transfer figures per article, rebuilt by refreshBasketData. The catalog rows and the line
     * dialog read them for document type 3.
     */
    public final HashMap<String, ArticleSalesInfo> salesInfoByArticle = new HashMap<String, ArticleSalesInfo>();
    /**
     * Quantities of articles listed as new. It stays null until the transfer-suggestion branch of
     * refreshBasketData builds it, so the catalog binder checks it for null first.
     */
    public HashMap<String, Integer> newArticles = null;
    /**
     * Last sold quantity per article for the current customer and address. refreshBasketData
     * clears it and reloads it when the last-sale setting is on.
     */
    public final HashMap<String, Double> lastSales = new HashMap<String, Double>();
    /**
     * User-wide stock per article, summed over the user's storages. It is filled on first bind
     * when the document uses several storages and is not cleared anywhere in this class.
     */
    public final HashMap<String, GeoPoint2> inventoryCache = new HashMap<String, GeoPoint2>();
    /**
     * Article code whose plus button subtracts instead of adding. A long press toggles it, and it
     * is cleared when a decrement brings the line to zero or below. Only one article can hold this
     * mode at a time.
     */
    public String decrementCode;
    /**
     * True when the general.article_prices setting is 1. The catalog rows then show the cached
     * price with taxes instead of the raw list price.
     */
    public boolean showArticlePrices;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showArticlePrices = UserSession.getInstance(this).settings.getInt(0, "general.article_prices") == 1;
        sortColumn = UserSession.getInstance(this).settings.getString("general.articles_sort_column", "description");
        // Line rows on the first page use this layout; bindItem looks up its views by id.
        itemLayoutId = R.layout.article_in_invoice_item;

        // A missing id extra gives 0, which is passed to InvoiceLineDialogs unchanged.
        int invoiceId = getIntent().getIntExtra("id", 0);
        document = new InvoiceLineDialogs(this, invoiceId);
        // onAccept refreshes the line list and the catalog without recomputing totals. onReject
        // also calls updateTotals, so any change that can alter quantities or prices has to go
        // through it.
        document.callback = new InvoiceLineDialogs.LineCallback() {
            @Override
            public void onAccept() {
                // refresh list item
                changed = true;
                refreshList();
                articleAdapter.notifyDataSetChanged();
            }

            @Override
            public void onReject() {
                changed = true;
                updateTotals();
                refreshList();
                articleAdapter.notifyDataSetChanged();
            }
        };
        // Lines saved or removed anywhere (line dialog, scan, promotions) show at once.
        document.listener = new InvoiceLineDialogs.LinesListener() {
            @Override
            public void onLinesChanged() {
                // Line changes reuse onReject so the totals are recomputed; comment-only changes
                // reuse onAccept, which skips the totals work.
                document.callback.onReject();
            }

            @Override
            public void onCommentChanged() {
                document.callback.onAccept();
            }
        };

        // A grid is possible only for document types with a sales goal and when the sale_grid
        // setting is on. The column count comes from the app's own "Settings" preferences.
        // Example: a stored 14 becomes min(14,10)=10, while a stored -3 becomes max(-3,0)=0, which
        // falls back to the list.
        if (SoundPlayer.hasSalesGoal(document.documentType) &&
                UserSession.getInstance(this).settings.getBoolean("mobilvendor.sale_grid", false)) {
            SharedPreferences sp = getSharedPreferences("Settings", MODE_PRIVATE);
            gridColumns = Math.max(Math.min(sp.getInt("sale.images", 0), 10), 0);
        } else {
            gridColumns = 0;
        }

        // Three density-independent pixels converted to pixels; used as padding around the totals
        // row at the bottom of the catalog page.
        int padding = ApiClient.dpToPx(this, 3.0f);

        addTopRow();

        // With the type filter on, the comment field shares its row with a type button (0.78 and
        // 0.22 of the width); otherwise it takes the full row. The empty selectedValue starts the
        // field blank until the stored comment is loaded near the end of onCreate.
        if (UserSession.getInstance(this).settings.getBoolean("ARTICLE_TYPE_FILTER", false)) {
            addFilterField("comment", R.string.comment_ell, 0.78f).selectedValue = "";
            addFilterButton("article_type", getString(R.string.type), 0.22f);
        } else
            addFilterField("comment", R.string.comment_ell, 1.0f).selectedValue = "";

        // First page: header and footer containers pinned to the top and bottom of a
        // RelativeLayout, with the line list stretched between them.
        ViewGroup container = new RelativeLayout(this);

        LinearLayout headerSummaryContainer = new LinearLayout(this);
        headerSummaryContainer.setOrientation(LinearLayout.VERTICAL);
        // Ids come from the shared UiUtils.nextId counter so that the RelativeLayout rules below
        // can anchor to these containers.
        headerSummaryContainer.setId(UiUtils.nextId++);
        LinearLayout footerSummaryContainer = new LinearLayout(this);
        footerSummaryContainer.setOrientation(LinearLayout.VERTICAL);
        footerSummaryContainer.setId(UiUtils.nextId++);
        RelativeLayout.LayoutParams summaryParams;

        summaryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        summaryParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        summaryParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        container.addView(headerSummaryContainer, summaryParams);

        summaryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        summaryParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        summaryParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(footerSummaryContainer, summaryParams);

        int headerSummaryContainerId = headerSummaryContainer.getId();
        int footerSummaryContainerId = footerSummaryContainer.getId();
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // A zero id is not a usable anchor, so in that case the list aligns to the parent's edge
        // instead of sitting below the header or above the footer.
        if (headerSummaryContainerId == 0) {
            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            p.addRule(RelativeLayout.BELOW, headerSummaryContainerId);
        }
        if (footerSummaryContainerId == 0) {
            p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            p.addRule(RelativeLayout.ABOVE, footerSummaryContainerId);
        }
        container.addView(listView, p);

        // The inherited topLayout and bottomLayout are switched to this page's containers before
        // the next addTopRow call. They are switched again for the catalog page further down.
        topLayout = headerSummaryContainer;
        bottomLayout = footerSummaryContainer;

        addTopRow();

        addIcon(R.drawable.add);

        // Search box for adding articles by typing. Its adapter's filter runs a catalog query for
        // the typed text, and InvoiceItemClickListener handles a picked suggestion.
        searchView = new AutoCompleteTextView(this);

        // stockFilter is true when the document has no origin storage; the suggestion query then
        // leaves out its positive-stock condition.
        boolean stockFilter = ApiClient.isEmpty(document.orgStorageCode);
        searchView.setAdapter(new ArticleSuggestionAdapter(this, document, stockFilter));
        searchView.setMaxLines(1);
        searchView.setHint(R.string.search_ell);
        searchView.setTextColor(Color.BLACK);
        searchView.setOnItemClickListener(new InvoiceItemClickListener(this));
        addViewWithWeight(searchView, 1.0f);

        pager = new ViewPager(this);
        pager.setId(UiUtils.nextId++);
        pager.setOnPageChangeListener(new EmptyPageChangeListener());
        // Pages are added in display order: index 0 is the line list built above, and index 1 is
        // the catalog built below.
        pagerAdapter = new PageListAdapter();
        pagerAdapter.pages.add(container);

        middleLayout.addView(pager);

        // Totals and the basket summary appear as a non-selectable footer of the line list.
        // updateTotals and refreshBasketData fill it through findViewById on this view.
        summaryView = LayoutInflater.from(this).inflate(R.layout.invoice_summary, null);
        listView.addFooterView(summaryView, null, false);

        // Second page: the catalog, laid out like the first page with header and footer containers
        // and either a grid or a list between them.
        container = new RelativeLayout(this);

        headerSummaryContainer = new LinearLayout(this);
        headerSummaryContainer.setOrientation(LinearLayout.VERTICAL);
        headerSummaryContainer.setId(UiUtils.nextId++);
        footerSummaryContainer = new LinearLayout(this);
        footerSummaryContainer.setOrientation(LinearLayout.VERTICAL);
        footerSummaryContainer.setId(UiUtils.nextId++);

        // Only one of gridView and listView2 is created. Later code checks which one is non-null
        // before attaching listeners and the adapter, and bindView branches on gridColumns the
        // same way.
        if (gridColumns > 0) {
            // Create the grid view
            gridView = new GridView(this);
            gridView.setNumColumns(gridColumns);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        } else {
            // Create the list view
            listView2 = new ListView(this);
        }

        summaryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        summaryParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        summaryParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        container.addView(headerSummaryContainer, summaryParams);

        summaryParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        summaryParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        summaryParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        container.addView(footerSummaryContainer, summaryParams);

        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        viewParams.addRule(RelativeLayout.BELOW, headerSummaryContainer.getId());
        viewParams.addRule(RelativeLayout.ABOVE, footerSummaryContainer.getId());
        container.addView(gridView != null ? gridView : listView2, viewParams);

        topLayout = headerSummaryContainer;
        bottomLayout = footerSummaryContainer;

        addTopRow();

        addIcon(R.drawable.filter);

        // Free-text catalog filter. buildSelection matches it against the article code,
        // description, alias and barcode.
        DatabaseListActivity.FilterOption filter = addFilterField("filter", R.string.filter_ell, 0.34f);
        filter.selectedValue = "";
        ((EditText) filter.view).setOnClickListener(new ClearInvalidTextListener());

        // Each button's selected value becomes an equality condition on the matching article
        // column (category_code, family_code, brand_code) in buildSelection.
        addFilterButton("category", getString(R.string.category), 0.22f);
        addFilterButton("family", getString(R.string.family), 0.22f);
        addFilterButton("brand", getString(R.string.brand), 0.22f);

        // Totals row under the catalog: the count of selected articles, the document total and the
        // goal or weight, all refreshed by updateTotals.
        addBottomRow().setPadding(padding, padding, padding, padding);

        orderedProductsView = new TextView(this);
        orderedProductsView.setText(R.string.ordered_products);
        UiUtils.setTextStyle(orderedProductsView, this, android.R.style.TextAppearance_Small);
        addViewWithWeight(orderedProductsView, 1.0f);

        amountView = new TextView(this);
        amountView.setText(R.string.amount);
        UiUtils.setTextStyle(amountView, this, android.R.style.TextAppearance_Small);
        amountView.setTypeface(null, Typeface.BOLD);
        UiUtils.alignRight(amountView);
        addViewWithWeight(amountView, 0.0f);

        goalView = new TextView(this);
        goalView.setText(R.string.goal);
        UiUtils.setTextStyle(goalView, this, android.R.style.TextAppearance_Small);
        goalView.setTypeface(null, Typeface.BOLD);
        UiUtils.alignRight(goalView);
        addViewWithWeight(goalView, 0.0f);

        pagerAdapter.pages.add(container);
        pager.setAdapter(pagerAdapter);

        // A tap opens the line dialog for the article, and a long press shows the context menu.
        // The grid and the list share the same two listeners.
        if (listView2 != null) {
            listView2.setOnItemClickListener(itemClickListener);
            listView2.setOnCreateContextMenuListener(contextMenuListener);
        }

        if (gridView != null) {
            gridView.setOnItemClickListener(itemClickListener);
            gridView.setOnCreateContextMenuListener(contextMenuListener);
        }

        // Loads last sales, transfer suggestions and the basket summary before the first totals
        // pass.
        refreshBasketData();

        setTitle(getString(R.string.edit) + " " + SoundPlayer.getDocumentTypeName(this, document.documentType) + " " + document.invoiceCode);

        // Copies the stored invoice comment into the comment filter when the invoice row exists;
        // otherwise the field stays empty.
        Cursor cursor = ApiClient.database.rawQuery("select * from invoices where _id=?", new String[]{String.valueOf(document.invoiceId)});
        if (cursor.moveToNext()) {
            ((DatabaseListActivity.FilterOption) filters.get("comment")).setDisplayText(cursor.getString(cursor.getColumnIndex("comment")));
        }
        cursor.close();

        // First totals pass; the footer and the basket data already exist at this point.
        updateTotals();

        // Kept in a field for onCreateItemMenu, which reads the lot menu settings from it.
        settings = UserSession.getInstance(this).settings;

        // The required-sale check runs only for document types 1 and 2, and its result decides
        // whether menu item 209 is added.
        switch (document.documentType) {
            case 1:
            case 2:
                requiredSale = Article.checkRequiredSale(this);
                break;
        }
    }

    /**
     * Quick add for a catalog row; the button tag holds the article code. It takes the article's
     * first existing line or builds a new one in a suitable unit, then sets or adds the quantity,
     * recalculates, saves and refreshes the line list and totals. Any error, such as a missing
     * price, is shown in a dialog and stops the update.
     */
    public final View.OnClickListener plusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String articleCode = (String) v.getTag();

            SparseArray<LineBuilder> lines = document.linesByArticle.get(articleCode);
            LineBuilder line;

            // With no line yet, a unit has to be chosen. Rows come with the article's base unit
            // first, then by factor. The base unit is remembered from the first row, and the first
            // unit row that is for sale, or any unit row outside sale mode, wins. Example: in sale
            // mode, with base unit UN not for sale and unit CJ for sale, the line gets CJ. With no
            // unit rows at all, the base unit is used.
            if (lines == null || lines.size() == 0) {
                Cursor cursor = ApiClient.database.rawQuery("select a.unit_code,b.unit_code,b.sale as unit_sale from articles a left join article_units b on b.article_code=a.code where a.code=? order by (b.unit_code=a.unit_code) desc,b.factor", new String[]{articleCode});
                String unitCode = null, saleUnitCode = null;

                while (cursor.moveToNext()) {
                    if (ApiClient.isEmpty(unitCode))
                        unitCode = cursor.getString(0);

                    if (cursor.isNull(1))
                        continue;

                    if ((cursor.getInt(2) == 1 || !document.saleMode)) {
                        saleUnitCode = cursor.getString(1);
                        break;
                    }
                }

                cursor.close();

                // A LineBuilder with a null cursor starts empty. Only the article and unit are set
                // here; the price and quantity follow below.
                line = new LineBuilder(document, (Cursor) null);
                line.putString("article_code", articleCode);
                line.putString("unit_code", saleUnitCode != null ? saleUnitCode : unitCode);
            } else {
                line = lines.valueAt(0);
            }

            try {
                // The default step is one unit. With weight types in use, the article's brut
                // weight becomes the step.
                double quantity = 1;

                if (UserSession.getInstance(InvoiceEditActivity.this).usesWeightType()) {
                    // The query returns the weight as total and the weight type as count. A zero
                    // weight falls back to 1, and any weight type other than 2 also resets the
                    // step to 1. Example: weight 0.5 with type 2 adds 0.5 per tap, while weight
                    // 0.5 with type 1 adds 1.
                    Tally result = DatabaseHelper.queryDoubleIntPair("select brut_weight,weight_type from articles where code=?", new String[]{articleCode});
                    quantity = result.total;
                    if (quantity == 0)
                        quantity = 1.0;

                    if (UserSession.getInstance(InvoiceEditActivity.this).usesWeightType()) {
                        if (result.count != 2)
                            quantity = 1.0;
                    }
                }

                // An id of 0 means the line has not been saved yet, so it still needs a price and
                // a starting quantity.
                if (line.id == 0) {
                    double price;

                    String unitCode = line.getString("unit_code", "");
                    // The price comes from the document's price list as of its create date. -1.0
                    // is passed as the not-found default and checked right after.
                    price = Article.getArticlePrice(-1.0, document.createDate, articleCode, unitCode, document.priceListCode);

                    if (price == -1) {
                        throw new Exception(getString(R.string.not_found_fmt, getString(R.string.price), articleCode + "/" + line.getString("unit_code", "")));
                    }

                    line.putDouble("price", price);

                    // When a basket target exists and is not yet reached, the first tap fills the
                    // remaining gap instead of adding one step. Example: a target of 10 with 4
                    // already counted sets 6. Under stock control the gap is capped by available
                    // stock, so with 5 free the line gets 5.
                    BasketItem merch = document.merchByArticle.get(articleCode);
                    if (merch != null && !(merch.amount <= merch.currentQuantity)) {
                        if (!SoundPlayer.isStockControlled(InvoiceEditActivity.this, document.orgStorageType, document.documentType)) {
                            line.putDouble("quantity", merch.amount - merch.currentQuantity);
                        } else {
                            quantity = merch.amount - merch.currentQuantity;
                            quantity = Math.min(quantity, Article.getAvailableStock(articleCode, document.orgStorageCode, document));
                            line.putDouble("quantity", quantity);
                        }
                    } else {
                        line.putDouble("quantity", quantity);
                    }
                } else {
                    // do not update promo lines
                    if (!ApiClient.isEmpty(line.getString("from_promo_code", "")))
                        return;

                    // In decrement mode the step becomes negative. When the new quantity would be
                    // zero or less, the mode is switched off so the next tap adds again. Example:
                    // quantity 1 and step -1 give 0, which clears decrementCode.
                    if (articleCode.equals(decrementCode)) {
                        quantity *= -1;
                        if (line.getDouble("quantity", 0) + quantity <= 0)
                            decrementCode = null;
                    }

                    line.putDouble("quantity", line.getDouble("quantity", 0) + quantity);
                }

                // recalculate updates the derived amounts before save writes the line. Notifying
                // the line list and calling updateTotals afterwards shows the new figures.
                line.recalculate().save();
            } catch (Exception e) {
                UiUtils.showErrorDialog(InvoiceEditActivity.this, e.getMessage());
                return;
            }
            listAdapter.notifyDataSetChanged();
            updateTotals();
        }
    };

    /**
     * A long press toggles decrement mode for the pressed article and swaps the button icon to
     * match. Choosing another article moves the mode there; the previous article's icon changes
     * only when its row is bound again. Returning true consumes the long press, so no click
     * follows it.
     */
    public final View.OnLongClickListener plusLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Button button = (Button) v;
            String articleCode = (String) v.getTag();

            if (articleCode.equals(decrementCode)) {
                decrementCode = null;
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_selector, 0, 0, 0);
            } else {
                decrementCode = articleCode;
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.minus_selector, 0, 0, 0);
            }

            return true;
        }
    };

    /**
     * Catalog tap: moves the adapter cursor to the tapped position to read the code and unit, then
     * makes the article's first line, or a fresh unsaved one, the current line. When the document
     * uses several storages and that line has none, a storage is asked for first; otherwise the
     * line dialog 8102 opens.
     */
    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            articleAdapter.getCursor().moveToPosition(position);
            String articleCode = articleAdapter.getCursor().getString(articleAdapter.getCursor().getColumnIndex("code"));
            String unitCode = articleAdapter.getCursor().getString(articleAdapter.getCursor().getColumnIndex("unit_code"));
            SparseArray<LineBuilder> lines = document.linesByArticle.get(articleCode);

            if (lines == null || lines.size() == 0) {
                LineBuilder line = new LineBuilder(document, (Cursor) null);
                line.putString("article_code", articleCode);
                line.putString("unit_code", unitCode);
                document.currentLine = line;
            } else
                document.currentLine = lines.valueAt(0);

            if (document.multiStorage && ApiClient.isEmpty(document.currentLine.getString("org_storage_code", ""))) {
                chooseStorage(InvoiceEditActivity.this);
            } else
                showDialog(8102);
        }
    };

    /**
     * Opens the lots screen for a saved line. The button tag holds the line's _id as text, set in
     * bindItem. The line's own origin storage is passed when present; otherwise the document's is
     * used.
     */
    public final View.OnClickListener lotsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String id = (String) v.getTag();
            String articleCode = DatabaseHelper.queryString("select article_code from invoice_details where _id=" + id, null);
            String storageCode = DatabaseHelper.queryString("select org_storage_code from invoice_details where _id=" + id, null);

            startActivity(new Intent(InvoiceEditActivity.this, LotsActivity.class)
                    .putExtra("id", Integer.parseInt(id))
                    .putExtra("invoice_type", document.documentType)
                    .putExtra("article_code", articleCode)
                    .putExtra("storage_code", storageCode != null ? storageCode : document.orgStorageCode));
        }
    };

    /**
     * Context menu for a catalog row. It shows no menu when the cursor is missing or cannot reach
     * the position. Like a tap, it sets the current line, so the chosen item acts on that line in
     * onContextItemSelected. The comment entry is offered only when the article already has lines.
     */
    public final View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            if (articleAdapter.getCursor() == null || !articleAdapter.getCursor().moveToPosition(info.position)) {
                return;
            }

            String articleCode = articleAdapter.getCursor().getString(articleAdapter.getCursor().getColumnIndex("code"));
            String unitCode = articleAdapter.getCursor().getString(articleAdapter.getCursor().getColumnIndex("unit_code"));
            SparseArray<LineBuilder> lines = document.linesByArticle.get(articleCode);

            if (lines == null || lines.size() == 0) {
                LineBuilder line = new LineBuilder(document, (Cursor) null);
                line.putString("article_code", articleCode);
                line.putString("unit_code", unitCode);

                document.currentLine = line;
            } else {
                document.currentLine = lines.valueAt(0);
            }

            menu.setHeaderTitle(articleAdapter.getCursor().getString(articleAdapter.getCursor().getColumnIndex("description")));
            menu.add(0, 201, 0, R.string.edit);
            menu.add(0, 180, 0, R.string.info);
            if (lines != null && lines.size() > 0)
                menu.add(0, 202, 0, R.string.comment);
            menu.add(0, 203, 0, R.string.reason);
            menu.add(0, 204, 0, R.string.promotions);
        }
    };

    /**
     * Lists the user's storages that hold the current line's article, sorted by name, and shows a
     * choice dialog. OrgCodeDialogClick gets the same option list so it can map the chosen index
     * back to a storage code. Free stock (stock minus reserved) is added to the label only for
     * storages under stock control.
     */
    public static void chooseStorage(InvoiceEditActivity activity) {
        ArrayList<OptionItem> options = new ArrayList<OptionItem>();

        Cursor cursor = ApiClient.database.rawQuery("select b.code,b.description,b.type,a.stock-a.reserved from inventory a inner join storages b on b.code=a.storage_code where a.article_code=? and b.user_code=? order by b.description", new String[]{activity.document.currentLine.getString("article_code", ""), UserSession.getInstance(activity).userCode});
        while (cursor.moveToNext()) {
            int storageType = cursor.getInt(2);
            String name = cursor.getString(1);
            if (SoundPlayer.isStockControlled(activity, storageType, activity.document.documentType))
                name += ": " + ApiClient.threeDecimalFormat.format(cursor.getDouble(3));
            options.add(new OptionItem(cursor.getString(0), name));
        }
        cursor.close();

        UiUtils.createChoiceDialog(activity, activity.getString(R.string.select_storage_first), options, -2, R.string.cancel, new OrgCodeDialogClick(activity, options), new DismissDialogListener()).show();
    }

    /**
     * Refreshes every figure that depends on the lines: vehicle load and boxes from the saved
     * lines in the database, the catalog totals row, and the footer amounts. The footer uses the
     * document's computed totals plus sums over the in-memory lines. It reads fields such as total
     * and discountAmount as already computed and does not recompute them.
     */
    public final void updateTotals() {
        double sumBrutWeight = 0, totalBoxes = 0;

        // With a vehicle set, weight and boxes are summed per article from the saved lines. Boxes
        // are quantity divided by the article's box size, with a size of 0 treated as 1. Example:
        // 24 units with box 6 add 4 boxes, while 24 units with box 0 add 24.
        if (!ApiClient.isEmpty(document.vehicle.code)) {
            Cursor cursor = ApiClient.database.rawQuery("select sum(a.quantity * b.brut_weight),sum(a.quantity),b.box,a.article_code from invoice_details a inner join articles b on b.code=a.article_code where a.invoice_id=" + document.invoiceId + " group by a.article_code,b.box", null);
            while (cursor.moveToNext()) {
                sumBrutWeight += cursor.getDouble(0);

                double quantity = cursor.getDouble(1);
                double box = cursor.getDouble(2);
                if (box == 0)
                    box = 1;
                totalBoxes += quantity / box;
            }
            cursor.close();

            // Shows the load as the summed brut weight over the vehicle's value.
            summaryView.findViewById(R.id.vehicleLayout).setVisibility(View.VISIBLE);
            summaryView.findViewById(R.id.brutWeightLayout).setVisibility(View.VISIBLE);
            ((TextView) summaryView.findViewById(R.id.vehicleView)).setText(document.vehicle.label);
            ((TextView) summaryView.findViewById(R.id.brutWeightView)).setText(ApiClient.groupedFormat.format(sumBrutWeight) + " / " + ApiClient.groupedFormat.format(document.vehicle.value));
        } else {
            summaryView.findViewById(R.id.vehicleLayout).setVisibility(View.GONE);
            summaryView.findViewById(R.id.brutWeightLayout).setVisibility(View.GONE);
        }

        // The boxes row is only ever made visible here, never hidden, for document types whose
        // INVOICE_INFO_BOXES setting is on. Without a vehicle, the box total stays 0.
        if (UserSession.getInstance(this).settings.getBoolean("INVOICE_INFO_BOXES_" + document.documentType, false)) {
            ((TextView) summaryView.findViewById(R.id.totalBoxesView)).setText(ApiClient.groupedFormat.format(totalBoxes));
            summaryView.findViewById(R.id.totalBoxesLayout).setVisibility(View.VISIBLE);
        }

        // Counts articles, not lines: an article with two lines in different units counts once.
        orderedProductsView.setText(getString(R.string.selected_products) + ": " + String.valueOf(document.linesByArticle.size()));
        amountView.setText(ApiClient.currencyFormat.format(document.total));

        // The goal label shows the brut weight when a vehicle is set. Otherwise it shows the sales
        // goal, red while the total is below it and green once reached. Example: goal 500 and
        // total 420 show red.
        if (!ApiClient.isEmpty(document.vehicle.code)) {
            goalView.setTextColor(Color.BLACK);
            goalView.setTypeface(null);
            goalView.setText(" / " + getString(R.string.brut_weight) + " " + ApiClient.groupedFormat.format(sumBrutWeight));
        } else if (document.goalPerSale != 0 && SoundPlayer.hasSalesGoal(document.documentType)) {
            goalView.setTextColor(document.total < document.goalPerSale ? Color.RED : 0xFF008800);
            goalView.setText(" / " + ApiClient.currencyFormat.format(document.goalPerSale));
        } else {
            goalView.setTextColor(Color.BLACK);
            goalView.setText("");
        }

        // Sums over all in-memory lines: price times quantity as the gross amount, the raw
        // quantities for the basket summary, and total_org for the red pre-discount figure.
        double sumOrg = 0, sumBruto = 0, quantity = 0;

        for (SparseArray<LineBuilder> lines : document.linesByArticle.values()) {
            for (int i = 0; i < lines.size(); i++) {
                LineBuilder line;

                line = lines.valueAt(i);

                sumOrg += line.getDouble("price", 0) * line.getDouble("quantity", 0);

                quantity += line.getDouble("quantity", 0);
                sumBruto += line.getDouble("total_org", 0);
            }
        }

        ((TextView) summaryView.findViewById(R.id.totalBrutoView)).setText(ApiClient.currencyFormat.format(sumOrg));
        ((TextView) summaryView.findViewById(R.id.discountPromoView)).setText(ApiClient.currencyFormat.format(document.promoDiscount));
        ((TextView) summaryView.findViewById(R.id.discountLabel)).setText(ApiClient.percentFormat.format(document.discountPercent) + " " + getString(R.string.discount));
        ((TextView) summaryView.findViewById(R.id.discountView)).setText(ApiClient.currencyFormat.format(document.discountAmount));
        ((TextView) summaryView.findViewById(R.id.taxableBaseView)).setText(ApiClient.currencyFormat.format(document.subtotalTaxable));
        ((TextView) summaryView.findViewById(R.id.nonTaxableBaseView)).setText(ApiClient.currencyFormat.format(document.subtotalNonTaxable));
        ((TextView) summaryView.findViewById(R.id.subtotalView)).setText(ApiClient.currencyFormat.format(document.subtotal));
        ((TextView) summaryView.findViewById(R.id.taxesView)).setText(ApiClient.currencyFormat.format(document.taxes));
        ((TextView) summaryView.findViewById(R.id.otherChargesView)).setText(ApiClient.currencyFormat.format(document.otherCharges));

        StringBuilder sb = new StringBuilder();

        // When the discount is applied to the price, the pre-discount sum is shown in red before
        // the total.
        if (document.applyDiscountToPrice)
            sb.append("<font color='red'>").append(ApiClient.currencyFormat.format(sumBruto)).append("</font> / ");

        sb.append(ApiClient.currencyFormat.format(document.total));

        // The goal appears only when it is positive. The colour test uses >=, so a total equal to
        // the goal shows green.
        if (SoundPlayer.hasSalesGoal(document.documentType) && document.goalPerSale > 0) {
            sb.append(" / <font color='");
            sb.append(document.total >= document.goalPerSale ? "#008800" : "red");
            sb.append("'><small>").append(ApiClient.currencyFormat.format(document.goalPerSale)).append("</small></font>");
        }

        ((TextView) summaryView.findViewById(R.id.totalView)).setText(ApiClient.fromHtml(sb.toString()));

        // The basket summary reuses the subtotal, the article count and the summed quantity from
        // the loop above.
        if (document.settings.getBoolean("basket.display_summary", false)) {
            ((TextView) summaryView.findViewById(R.id.basket_documentAmountView)).setText(ApiClient.currencyFormat.format(document.subtotal));
            ((TextView) summaryView.findViewById(R.id.basket_documentArticlesView)).setText(String.valueOf(document.linesByArticle.size()));
            ((TextView) summaryView.findViewById(R.id.basket_documentTotalQuantityView)).setText(ApiClient.threeDecimalFormat.format(quantity));
        }
    }

    /**
     * With DOCUMENT.REMOVE_ON_LEAVE on, which is the default, back does not leave directly: the
     * user either continues editing or removes the document. Removal is refused when the invoice's
     * sequence was already incremented; otherwise the remove dialog 202 asks again. With the
     * setting off, back returns RESULT_OK with the id when something changed.
     */
    @Override
    public final void onBackPressed() {
        if (UserSession.getInstance(this).settings.getBoolean("DOCUMENT.REMOVE_ON_LEAVE", true)) {
            UiUtils.createSimpleDialog(this, getString(R.string.editing), getString(R.string.continue_to_edit_or_remove_document_fmt, document.invoiceCode), R.string.continue_to_edit, R.string.remove, null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DatabaseHelper.queryInt("select sequence_incremented from invoices where _id=?", new String[]{String.valueOf(document.invoiceId)}) == 1) {
                                UiUtils.showErrorDialog(InvoiceEditActivity.this, getString(R.string.remove_sequence_violation));
                            } else
                                showDialog(202);
                        }
                    }, true).show();
        } else {
            if (changed)
                setResult(RESULT_OK, new Intent().putExtra("id", document.invoiceId).putExtra("updated", changed));

            super.onBackPressed();
        }
    }

    /**
     * Here menu ids 203 and 204 mean edit header and confirm. The same numbers in the catalog
     * context menu mean reason and promotions, and onContextItemSelected handles those separately.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (document.parentId != 0)
            menu.add(0, 207, 0, R.string.parent_document).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, 203, 0, R.string.edit_header).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, 204, 0, R.string.confirm).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, 213, 0, R.string.clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, 205, 0, R.string.remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Sale documents get a rewards item when rewards are installed and a promotions item when
        // feature 16 is on. Document types 6 and 31 instead get the item that sets one reason on
        // all lines.
        if (SoundPlayer.isSaleType(document.documentType)) {
            UserSession us = UserSession.getInstance(this);
            if (us.settings.getBoolean("rewards.installed", false))
                menu.add(0, 210, 0, R.string.reward).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            if (us.hasFeature(16))
                menu.add(0, 206, 0, R.string.promotions).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        } else if (document.documentType == 6 || document.documentType == 31)
            menu.add(0, 211, 0, R.string.set_reason_to_all_lines);

        if (requiredSale)
            menu.add(0, 209, 0, R.string.required_sale).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        menu.add(0, 212, 0, R.string.sorting).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 203:
                // The header edit returns through request 1001, which reloads the document.
                startActivityForResult(new Intent(this, InvoiceHeaderEditActivity.class).putExtra("id", document.invoiceId), 1001);
                break;
            // Confirm passes two checks before dialog 201. First, for sales-goal documents, each
            // obligated basket article must reach its target quantity or carry a reason.
            case 204: {
                // check basket reason
                if (SoundPlayer.hasSalesGoal(document.documentType)) {
                    for (Map.Entry<String, BasketItem> e : document.merchByArticle.entrySet()) {
                        String articleCode = e.getKey();
                        BasketItem basketItem = e.getValue();

                        if (basketItem.obligated != 1)
                            continue;

                        String comment = "";
                        double quantity = 0;

                        // Quantity is summed in base units (quantity times factor), and the first
                        // non-empty line reason is taken. An article without lines can still be
                        // covered by an article-level reason. Example: a target of 12 with one
                        // line of 1 box at factor 6 gives 6 < 12, so a reason is required.
                        boolean found = document.linesByArticle.containsKey(articleCode);

                        if (found) {
                            SparseArray<LineBuilder> lines = document.linesByArticle.get(articleCode);

                            for (int i = 0; i < lines.size(); i++) {
                                LineBuilder line = lines.valueAt(i);

                                double quantityLine = line.getDouble("quantity", 0);

                                quantity += quantityLine * line.getDouble("factor", 1);

                                if (ApiClient.isEmpty(comment)) {
                                    comment = line.getString("reason", "");
                                }
                            }
                        } else if (document.reasonsByArticle.containsKey(articleCode)) {
                            comment = document.reasonsByArticle.get(articleCode).label;
                        }

                        if (quantity < basketItem.amount && ApiClient.isEmpty(comment)) {
                            UiUtils.showErrorDialog(this, getString(R.string.basket_reason_obligated_fmt, articleCode, basketItem.description));
                            return true;
                        }
                    }
                }

                // Second check, for document types with CONFIRM_INVENTORY on: the server checks
                // stock before the dialog opens, and the dialog opens from inside the callback.
                if (UserSession.getInstance(this).settings.getBoolean("CONFIRM_INVENTORY_" + document.documentType, false)) {
                    invalidArticles.clear();
                    try {
                        ApiClient.sendRequest(InvoiceOperations.buildInventoryJson(document.invoiceId), R.string.checking_inventory_ell, this, new ApiClient.ResponseCallback() {
                            @Override
                            public void onResult(JSONObject response) throws JSONException {
                                // A server error text is kept and appended to the confirm message.
                                // Invalid records are marked red with their free stock so both row
                                // binders can flag them.
                                inventoryMessage = response.has("error") ? "\r\n\r\n" + response.getString("error") : "";
                                if (response.has("records")) {
                                    JSONArray records = response.getJSONArray("records");

                                    for (int i = 0; i < records.length(); i++) {
                                        JSONObject json = records.getJSONObject(i);

                                        double quantity = json.getDouble("stock") - json.getDouble("reserved");

                                        if (!json.getBoolean("valid")) {
                                            invalidArticles.put(json.getString("article_code"), new Pair<Integer, Double>(Color.RED, quantity));
                                        }
                                    }

                                    // The local inventory is overwritten with the server's records
                                    // only when no other invoice of this user matches the pending
                                    // query: negative id, confirmed, not saved for later, and
                                    // either register_bad_sequence 0 or a nonzero print date.
                                    boolean otherDocumentsNotConfirmed = DatabaseHelper.queryInt("select _id from invoices" +
                                                    " where user_code=? and _id<0 and confirm_date!=0 and edit_later=0 and (register_bad_sequence=0 or coalesce(print_date, 0)!=0)" +
                                                    " order by _id desc limit 1",
                                            new String[]{UserSession.getInstance(InvoiceEditActivity.this).userCode}
                                    ) != 0;

                                    // update only if there are no other documents pending
                                    if (!otherDocumentsNotConfirmed)
                                        DatabaseHelper.updateInventory(records);

                                    listAdapter.notifyDataSetChanged();
                                    articleAdapter.notifyDataSetChanged();
                                }

                                // The confirm dialog opens when the server sent an error text or
                                // reported the check as valid. An invalid check without error text
                                // shows the server's info message instead.
                                if (!ApiClient.isEmpty(inventoryMessage) || response.getBoolean("valid"))
                                    showDialog(201);
                                else
                                    UiUtils.showErrorDialog(InvoiceEditActivity.this, response.getString("info"));
                            }
                        });
                    } catch (JSONException e) {
                        // the request could not be built; nothing is shown
                    }
                } else {
                    showDialog(201);
                }
                break;
            }
            // Removal is blocked once the sequence was incremented, unless the per-type
            // allow_remove setting permits it.
            case 205:
                if (DatabaseHelper.queryInt("select sequence_incremented from invoices where _id=?", new String[]{String.valueOf(document.invoiceId)}) == 1 &&
                        !UserSession.getInstance(this).settings.getBoolean("general.edit_later.allow_remove_" + document.documentType, false)) {
                    UiUtils.showErrorDialog(this, getString(R.string.remove_sequence_violation));
                } else
                    showDialog(202);
                break;
            case 206: {
                Intent it = new Intent(this, PromosActivity.class)
                        .putExtra("customer_code", document.customerCode)
                        .putExtra("customer_address_code", document.customerAddressCode)
                        .putExtra("invoice_id", document.invoiceId);
                startActivity(it);
                break;
            }
            case 209:
                // Reruns the required-sale check; its return value is not used here.
                Article.checkRequiredSale(this);
                break;
            case 210: {
                Intent it = new Intent(this, RewardDocumentActivity.class)
                        .putExtra("invoice_id", document.invoiceId);
                startActivity(it);
                break;
            }
            case 211: {
                // Reasons come from the comments table: the article_sale list for sale documents
                // and the article list otherwise. The chosen code is written to every line and
                // each line is saved. The first failing save stops the loop and shows the error,
                // leaving the lines saved before it changed.
                final ArrayList<OptionItem> items = OptionItem.queryItems("select code,description,type as value from comments where list_code=? order by description",
                        new String[]{SoundPlayer.isSaleType(document.documentType) ? "article_sale" : "article"});
                Dialog dialog = UiUtils.createChoiceDialog(this, getString(R.string.set_reason_to_all_lines), items, -2, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OptionItem reason = items.get(which);

                        try {
                            for (SparseArray<LineBuilder> lines : document.linesByArticle.values()) {
                                for (int i = 0; i < lines.size(); i++) {
                                    LineBuilder line = lines.valueAt(i);

                                    line.putString("reason", reason.code);
                                    line.save();
                                }
                            }
                        } catch (Exception err) {
                            UiUtils.showErrorDialog(InvoiceEditActivity.this, err.getMessage());
                            return;
                        }
                        refreshList();
                        articleAdapter.notifyDataSetChanged();
                    }
                }, null);
                dialog.show();
                break;
            }
            case 207: {
                // Checks that the parent still exists locally before opening it. A 0 from the
                // query means the parent is not found, and nothing opens.
                int invoiceId = DatabaseHelper.queryInt("select _id from invoices where _id=?", new String[]{String.valueOf(document.parentId)});

                if (invoiceId != 0)
                    startActivity(new Intent(this, InvoiceInfoActivity.class).putExtra("id", invoiceId));
                break;
            }
            case 212: {
                ArrayList<OptionItem> items = new ArrayList<OptionItem>();
                items.add(new OptionItem("code", getString(R.string.code)));
                items.add(new OptionItem("description", getString(R.string.description)));
                items.add(new OptionItem("inventory", getString(R.string.inventory)));

                final ArrayList<OptionItem> finalItems = items;
                // The current sortColumn is preselected. Choosing an entry restarts loader 2, so
                // buildSelection runs again with the new order.
                Dialog dialog = UiUtils.createChoiceDialog(this, getString(R.string.sorting), items, OptionItem.indexOfCode(sortColumn, items), R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String value = finalItems.get(which).code;
                        sortColumn = value;

                        getSupportLoaderManager().restartLoader(2, null, articleAdapter);
                        dialog.dismiss();
                    }
                }, null);
                dialog.show();
                break;
            }
            case 213:
                // Clears all lines of the document after a yes/no confirmation, keeping the
                // header.
                Dialog dialog = UiUtils.createSimpleDialog(this, getString(R.string.clear_document), getString(R.string.clear_document_confirm), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int id = document.invoiceId;

                        ApiClient.database.beginTransaction();
                        try {
                            // Only the lots this document's lines reserved are released.
                            InvoiceOperations.releaseReservedLots(id);
                            // Parameters are deleted first because their delete finds the lines
                            // through invoice_details; deleting the lines first would leave their
                            // parameters behind. All deletes share one transaction, so an
                            // exception before setTransactionSuccessful rolls them all back.
                            ApiClient.database.execSQL("delete from invoice_detail_params where invoice_detail_id in (select _id from invoice_details where invoice_id=?)", new Object[]{id});
                            ApiClient.database.execSQL("delete from invoice_details where invoice_id=?", new Object[]{id});
                            ApiClient.database.execSQL("delete from invoice_article_reasons where invoice_id=?", new Object[]{id});
                            ApiClient.database.setTransactionSuccessful();
                        } finally {
                            ApiClient.database.endTransaction();
                        }
                        // The in-memory maps are cleared to match the database before both loaders
                        // restart.
                        document.linesByArticle.clear();
                        document.reasonsByArticle.clear();
                        getSupportLoaderManager().restartLoader(1, null, listAdapter);

                        getSupportLoaderManager().restartLoader(2, null, articleAdapter);
                        listAdapter.notifyDataSetChanged();
                        articleAdapter.notifyDataSetChanged();

                        // The stored invoice totals are recomputed into the document before
                        // updateTotals reads them.
                        InvoiceOperations.updateInvoiceTotals(document.activity, document.invoiceId, document);
                        updateTotals();
                    }
                }, null, true);
                dialog.show();
                break;
        }

        // Every branch except a failed basket check falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time a managed dialog is shown. The document fills its own dialogs first; then the
     * line dialog may get transfer figures and the confirm dialog gets its message.
     */
    @Override
    public final void onPrepareDialog(int dialogId, Dialog dialog) {
        document.fillDialog(dialogId, dialog);

        switch (dialogId) {
            case 8102:
                TextView commentView = ((TextView) dialog.findViewById(R.id.commentView));
                // Transfer figures are added to the line dialog only for document type 3 with
                // transfer suggestions on, when a comment view exists and an article is loaded.
                // The suggested-transfer line turns blue once the article's lines, summed in base
                // units, reach the suggestion.
                if (commentView != null && UserSession.getInstance(this).usesTransferSuggestions() &&
                        document.documentType == 3 && document.article != null) {
                    if (salesInfoByArticle.containsKey(document.article.code)) {
                        ArticleSalesInfo info = salesInfoByArticle.get(document.article.code);

                        StringBuilder sb = new StringBuilder();
                        sb.append("<br/>Ventas mes anterior: ").append(info == null ? "-" : info.lastMonthSales);
                        sb.append("<br/>Ventas semana anterior: ").append(info == null ? "-" : info.lastWeekSales);
                        sb.append("<br/>Cantidad en bodega: ").append(info == null ? "-" : info.warehouseStock);
                        if (info == null)
                            sb.append("<br/>Transferencia sugerida: -");
                        else {
                            double quantity = 0;
                            SparseArray<LineBuilder> lines = document.linesByArticle.get(document.article.code);
                            for (int i = 0; lines != null && i < lines.size(); i++)
                                quantity += lines.valueAt(i).getDouble("quantity", 0) * lines.valueAt(i).getDouble("factor", 1);
                            sb.append("<br/><font color='");
                            sb.append(quantity >= info.suggestedTransfer ? "blue" : "red");
                            sb.append("'>Transferencia sugerida: ").append(info.suggestedTransfer).append("</font>");
                        }
                        commentView.setText(ApiClient.fromHtml(sb.toString()));
                        commentView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            default:
                break;
        }

        switch (dialogId) {
            case 201:
                // The MSL check groups basket items by their comment, and a group counts as
                // included if any of its articles has lines. Example: two MSL items share comment
                // A and one of them has lines, so A ends up included and is removed from
                // notIncluded. The alert is appended only when no group is included but at least
                // one is missing.
                if (document.merchByArticle != null && SoundPlayer.isSaleType(document.documentType) &&
                        UserSession.getInstance(this).settings.getBoolean("mobilvendor.show_msl_alert_" + document.documentType, true)) {
                    ArrayList<String> included = new ArrayList<String>();
                    ArrayList<String> notIncluded = new ArrayList<String>();

                    for (Map.Entry<String, BasketItem> e : document.merchByArticle.entrySet()) {
                        String lastName;
                        BasketItem basketItem = e.getValue();

                        if ("msl".equals(basketItem.ruleType)) {
                            boolean found = document.linesByArticle.containsKey(e.getKey());

                            lastName = basketItem.comment;

                            if (found) {
                                included.add(lastName);
                                notIncluded.remove(lastName);
                            } else if (included.indexOf(lastName) == -1 && notIncluded.indexOf(lastName) == -1) {
                                notIncluded.add(lastName);
                            }
                        }
                    }

                    if (notIncluded.size() > 0 && included.size() == 0) {
                        inventoryMessage += "\r\n\r\n" + getString(R.string.msl_not_impacted);
                    }
                }

                ((AlertDialog) dialog).setMessage(getString(R.string.confirm_document_confirm) + inventoryMessage);
                inventoryMessage = "";
                break;
            default:
                break;
        }

        super.onPrepareDialog(dialogId, dialog);
    }

    /**
     * On the first resume only, an empty document with basket items offers to fill itself from the
     * basket (dialog 8101) for document types 1 and 2, unless basket.fill_from_basket is turned
     * off.
     */
    @Override
    public final void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;
            if (UserSession.getInstance(this).settings.getBoolean("basket.fill_from_basket", true) && document.linesByArticle.size() == 0 && document.merchByArticle.size() > 0) {
                if (document.type == 1 || document.type == 2) {
                    showDialog(8101);
                }
            }
        }
    }

    @Override
    public final List<OptionItem> loadOptions(String name) {
        return super.loadOptions(name);
    }

    /**
     * Builds the query for the line list: each saved line of this invoice joined with its article,
     * with the description column taken from general.articles_view_column. In the isAlesContext
     * case, lines are grouped by promotion and action code before the article sort column.
     */
    @Override
    public final void onBuildSummary(StringBuilder sb, ArrayList parameters) {
        sb.append("select a.*,b.code,b." + UserSession.getInstance(this).settings.getString("general.articles_view_column", "description") + " as description,b.pres_code,b.lot_type");
        sb.append(" from invoice_details a");
        sb.append(" inner join articles b on b.code=a.article_code where a.invoice_id=?");
        parameters.add(String.valueOf(document.invoiceId));

        sb.append(UserSession.getInstance(this).isAlesContext() ? " order by a.promo_code,a.promo_action_code,b." : " order by b.");
        sb.append(UserSession.getInstance(this).settings.getString("general.articles_sort_column", "description"));
    }

    /**
     * Binds one saved line on the first page: code and description with colour hints, amount,
     * quantity with unit, discount and refund percents, a comment built from several sources, a
     * promotion indicator and the lots button.
     */
    @Override
    public final void bindItem(View view, Cursor cursor) {
        TextView codeView = (TextView) view.findViewById(R.id.codeView);
        TextView descriptionView = (TextView) view.findViewById(R.id.descriptionView);
        TextView amountView = (TextView) view.findViewById(R.id.amountView);
        TextView quantityView = (TextView) view.findViewById(R.id.quantityView);
        TextView promoView = (TextView) view.findViewById(R.id.promoView);
        TextView indicatorView = (TextView) view.findViewById(R.id.indicatorView);
        Button lotsButton = (Button) view.findViewById(R.id.defineLotsBtn);

        String articleCode = cursor.getString(cursor.getColumnIndex("code"));
        String description = cursor.getString(cursor.getColumnIndex("description"));

        int features = cursor.getInt(cursor.getColumnIndex("features"));

        // Articles flagged by the inventory check get their free stock appended to the
        // description.
        if (invalidArticles.containsKey(articleCode)) {
            Pair<Integer, Double> pair = invalidArticles.get(articleCode);

            description = description + "\r\n" + getString(R.string.inventory) + " " + ApiClient.threeDecimalFormat.format(pair.second);
        }

        codeView.setText(articleCode);
        descriptionView.setText(description);

        // For two specific context short names, codes ending in -CAJ are shown in green, ahead of
        // any other colouring.
        if (("samplecorp".equals(UserSession.getInstance(this).contextShortName) ||
                "samplecorppruebas".equals(UserSession.getInstance(this).contextShortName)) &&
                articleCode.endsWith("-CAJ")) {
            codeView.setTextColor(0xFF009900);
            descriptionView.setTextColor(0xFF009900);

        } else {
            if (invalidArticles.containsKey(articleCode)) {
                Pair<Integer, Double> pair = invalidArticles.get(articleCode);
                codeView.setTextColor(pair.first);
                descriptionView.setTextColor(pair.first);
            } else if ((features & 0x100) == 0x100) {
                codeView.setTextColor(Color.LTGRAY);
                descriptionView.setTextColor(Color.LTGRAY);
            } else {
                codeView.setTextColor(Color.BLACK);
                descriptionView.setTextColor(Color.BLACK);
            }
        }

        CharSequence v;
        // When the discount is applied to the price, the red pre-discount total is shown before
        // the line total.
        if (document.applyDiscountToPrice) {
            v = "<font color='red'>" + ApiClient.currencyFormat.format(cursor.getDouble(cursor.getColumnIndex("total_org"))) + "</font>";
            v += " / " + ApiClient.currencyFormat.format(cursor.getDouble(cursor.getColumnIndex("total")));
            v = ApiClient.fromHtml(v.toString());
        } else
            v = ApiClient.currencyFormat.format(cursor.getDouble(cursor.getColumnIndex("total")));
        amountView.setText(v);

        StringBuilder s = new StringBuilder(ApiClient.threeDecimalFormat.format(cursor.getDouble(cursor.getColumnIndex("quantity"))));
        String unitCode = cursor.getString(cursor.getColumnIndex("unit_code"));

        if (!ApiClient.isEmpty(unitCode))
            s.append(" ").append(unitCode);

        // With INVENTORY.ALT on, the alternate quantity follows after a slash.
        if (UserSession.getInstance(this).settings.getBoolean("INVENTORY.ALT", false))
            s.append(" / ").append(ApiClient.threeDecimalFormat.format(cursor.getDouble(cursor.getColumnIndex("quantity_alt"))));

        quantityView.setText(s.toString());

        double discountPercent = cursor.getDouble(cursor.getColumnIndex("discount_p"));
        s = new StringBuilder();

        // The discount is shown as a negative percent. Document types 6 and 31 add the refund
        // percent in parentheses. The view is hidden when both parts are empty.
        if (discountPercent != 0)
            s.append(ApiClient.percentFormat.format(-discountPercent));

        if (document.documentType == 6 || document.documentType == 31) {
            double refundPercent = cursor.getDouble(cursor.getColumnIndex("refund_p"));

            if (s.length() != 0)
                s.append(" ");
            s.append("(").append(ApiClient.percentFormat.format(refundPercent)).append(")");
        }

        if (s.length() == 0) {
            promoView.setVisibility(View.GONE);
        } else {
            promoView.setText(s.toString());
            promoView.setVisibility(View.VISIBLE);
        }

        // The comment text collects, comma-separated: the line comment, the reason, the
        // product-exchange label and the origin storage.
        s = new StringBuilder(cursor.isNull(cursor.getColumnIndex("comment")) ? "" : cursor.getString(cursor.getColumnIndex("comment")));

        if (!CommonHelpers.isColumnEmpty(cursor, "reason")) {
            if (s.length() > 0)
                s.append(", ");
            s.append(cursor.getString(cursor.getColumnIndex("reason")));
        }

        if ((features & 1) == 1) {
            if (s.length() > 0)
                s.append(", ");
            s.append(getString(R.string.product_exchange));
        }

        if (!cursor.isNull(cursor.getColumnIndex("org_storage_code"))) {
            if (s.length() > 0)
                s.append(", ");
            s.append(getString(R.string.storage)).append(": ").append(cursor.getString(cursor.getColumnIndex("org_storage_code")));
        }

        String promoCode = cursor.getString(cursor.getColumnIndex("promo_code"));
        String actionCode = cursor.getString(cursor.getColumnIndex("promo_action_code"));
        // Promotion lines get a coloured indicator: blue without an action code and green with
        // one.
        if (!ApiClient.isEmpty(promoCode)) {
            indicatorView.setVisibility(View.VISIBLE);
            indicatorView.setBackgroundColor(ApiClient.isEmpty(actionCode) ? 0xFF22AAFF : 0xFF22AA22);
        } else
            indicatorView.setVisibility(View.GONE);

        // Lot types 2 and 3 show the lots button when the document allows lots. Its tag carries
        // the line _id for lotsClickListener.
        switch (cursor.getInt(cursor.getColumnIndex("lot_type"))) {
            case 2:
            case 3:
                if (!document.allowLots) {
                    lotsButton.setVisibility(View.GONE);
                } else {
                    lotsButton.setVisibility(View.VISIBLE);
                    lotsButton.setTag(cursor.getString(cursor.getColumnIndex("_id")));
                    lotsButton.setOnClickListener(lotsClickListener);
                }
                break;
            default:
                lotsButton.setVisibility(View.GONE);
                break;
        }

        // In isAlesContext, a discounted line lists its discount parts. The first part is labelled
        // C for lines with a combo_id or P for promotion lines, followed by parts 1, 2 and 3 under
        // their own labels. Each part appears only when it is above zero.
        if (UserSession.getInstance(this).isAlesContext()) {
            if (discountPercent > 0) {
                if (s.length() > 0)
                    s.append("\r\n");
                s.append(getString(R.string.discounts_cap)).append(":");

                double discount0 = cursor.getDouble(cursor.getColumnIndex("discount0_p"));
                double discount1 = cursor.getDouble(cursor.getColumnIndex("discount1_p"));
                double discount2 = cursor.getDouble(cursor.getColumnIndex("discount2_p"));
                double discount3 = cursor.getDouble(cursor.getColumnIndex("discount3_p"));

                if (discount0 > 0 && cursor.getInt(cursor.getColumnIndex("combo_id")) != 0) {
                    s.append(" C=").append(ApiClient.threeDecimalFormat.format(discount0)).append("%");
                } else if (discount0 > 0 && !CommonHelpers.isColumnEmpty(cursor, "promo_code")) {
                    s.append(" P=").append(ApiClient.threeDecimalFormat.format(discount0)).append("%");
                }

                if (discount1 > 0)
                    s.append(" 1=").append(ApiClient.threeDecimalFormat.format(discount1)).append("%");
                if (discount2 > 0)
                    s.append(" 9=").append(ApiClient.threeDecimalFormat.format(discount2)).append("%");
                if (discount3 > 0)
                    s.append(" R=").append(ApiClient.threeDecimalFormat.format(discount3)).append("%");
            }
        }

        TextView commentView = (TextView) view.findViewById(R.id.commentView);
        UiUtils.setTextOrHideView(commentView, s.toString());
    }

    /**
     * Opens the line dialog for a tapped line. It reads the article code from the list cursor's
     * current row and takes the line stored under the key position in that article's SparseArray;
     * SparseArray.get returns null when no such key exists.
     */
    @Override
    public final void onItemSelected(int position) {
        Cursor cursor = listAdapter.getCursor();

        String articleCode = cursor.getString(cursor.getColumnIndex("code"));

        SparseArray<LineBuilder> lines = document.linesByArticle.get(articleCode);
        document.currentLine = lines.get(position);
        showDialog(8102);
    }

    /**
     * Uses the same current-line lookup as onItemSelected, then builds the line's menu. Lot types
     * 2 and 3 get define lots (302). Other lines get a compound lot entry (301) only when its
     * setting is on, titled from INVOICE_EDIT.LOT.TITLE.
     */
    @Override
    public final void onCreateItemMenu(int position, ContextMenu menu) {
        Cursor cursor = listAdapter.getCursor();

        String articleCode = cursor.getString(cursor.getColumnIndex("code"));
        SparseArray<LineBuilder> lines = document.linesByArticle.get(articleCode);
        document.currentLine = lines.get(position);

        menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("description")));
        menu.add(0, 201, 0, R.string.edit);
        menu.add(0, 180, 0, R.string.info);
        menu.add(0, 202, 0, R.string.comment);
        menu.add(0, 203, 0, R.string.reason);

        switch (cursor.getInt(cursor.getColumnIndex("lot_type"))) {
            case 2:
            case 3:
                menu.add(0, 302, 0, R.string.define_lots);
                break;
            default:
                if (settings.getBoolean("INVOICE_EDIT.LOT.COMPOUND", false))
                    menu.add(0, 301, 0, settings.getString("INVOICE_EDIT.LOT.TITLE", getString(R.string.lot)));
                break;
        }
    }

    /**
     * Starts loader 2 for the catalog the first time and restarts it afterwards, so buildSelection
     * runs again with the current filters and sort. The choice depends on whether the line list's
     * adapter has a cursor yet.
     */
    public final void initOrRestartLoader() {
        if (listAdapter.getCursor() == null)
            getSupportLoaderManager().initLoader(2, null, articleAdapter);
        else
            getSupportLoaderManager().restartLoader(2, null, articleAdapter);
    }

    /**
     * Cached views of one suggestion row, stored in the row's tag so recycled rows skip
     * findViewById.
     */
    public static final class ViewHolder {
        public TextView codeView, descriptionView, numberView;
    }

    /**
     * One row of the suggestion query, copied out of the cursor so it stays valid after the cursor
     * closes.
     */
    public static final class ArticleSuggestion {
        public final String code, description, unitCode;
        public final int type;
        public final double stock, factor;

        public ArticleSuggestion(Cursor cursor) {
            code = cursor.getString(cursor.getColumnIndex("code"));
            description = cursor.getString(cursor.getColumnIndex("description"));
            unitCode = cursor.getString(cursor.getColumnIndex("unit_code"));
            type = cursor.getInt(cursor.getColumnIndex("type"));
            stock = cursor.getDouble(cursor.getColumnIndex("stock"));
            double unitFactor = cursor.getDouble(cursor.getColumnIndex("factor"));

            // A zero unit factor, which is also what a missing unit reads as, becomes 1, so the
            // stock division in getView never divides by zero. Example: stock 120 with factor 12
            // shows 10.
            factor = unitFactor == 0 ? 1 : unitFactor;
        }
    }

    /**
     * Suggestion adapter for the search box. Its filter runs the catalog query off the UI thread
     * and replaces the items on the UI thread.
     */
    public static final class ArticleSuggestionAdapter extends ArrayAdapter<ArticleSuggestion> {
        public final InvoiceLineDialogs document;
        /**
         * True when the document has no origin storage; it leaves out the positive-stock condition
         * in performFiltering.
         */
        public boolean stockFilter = false;

        public ArticleSuggestionAdapter(Context context, InvoiceLineDialogs document, boolean stockFilter) {
            super(context, 0, new ArrayList<ArticleSuggestion>());
            this.document = document;
            this.stockFilter = stockFilter;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                // inflate the layout
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.code_description, parent, false);
                viewHolder.codeView = (TextView) convertView.findViewById(R.id.codeView);
                viewHolder.descriptionView = (TextView) convertView.findViewById(R.id.descriptionView);
                viewHolder.numberView = (TextView) convertView.findViewById(R.id.numberView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ArticleSuggestion code = getItem(position);
            viewHolder.codeView.setText(code.code);
            viewHolder.descriptionView.setText(code.description);

            // Stock is hidden when the document does not show inventory and for article types 5
            // and 8. Otherwise it is converted to the price unit by the factor.
            if (!document.showInventory || code.type == 5 || code.type == 8)
                viewHolder.numberView.setText(code.unitCode);
            else {
                double quantity = code.stock / code.factor;

                viewHolder.numberView.setText(ApiClient.threeDecimalFormat.format(quantity) + " " + code.unitCode);
            }

            return convertView;
        }

        @Override
        public final long getItemId(int position) {
            // Item ids are just positions; suggestions carry no database id.
            return position;
        }

        @Override
        public final Filter getFilter() {
            return filter;
        }

        public final Filter filter = new Filter() {
            @Override
            public final FilterResults performFiltering(CharSequence text) {
                // Stock is read from the origin storage when there is one, and from the
                // destination storage otherwise.
                boolean useOriginStorage = !ApiClient.isEmpty(document.orgStorageCode);
                String storageCode = useOriginStorage ? document.orgStorageCode : document.destStorageCode;
                int storageType = useOriginStorage ? document.orgStorageType : document.destStorageType;

                FilterResults dataList = new FilterResults();
                if (text != null) {
                    String searchText = text.toString().toLowerCase(Locale.getDefault());

                    ArrayList<String> parameters = new ArrayList<String>();
                    StringBuilder s = new StringBuilder();
                    s.append("select a.code,a.description,a.type,");
                    // Storage types 0 and 4 report a stock of 0 and skip the inventory join. The
                    // join's storage parameter is added only together with the join, which keeps
                    // the parameters in step with the placeholders.
                    if (storageType == 4 || storageType == 0) {
                        s.append("0");
                    } else {
                        s.append("b.stock-coalesce(b.reserved,0)");
                    }
                    s.append(" as stock,c.unit_code,d.factor,d.unit_code as article_unit_code,d.sale as article_unit_sale from articles a");
                    if (storageType != 4 && storageType != 0) {
                        s.append(" left join inventory b on b.article_code=a.code and b.storage_code=?");
                        parameters.add(storageCode);
                    }
                    // Only articles with a price valid today in the document's price list are
                    // suggested, in that price's unit.
                    s.append(" inner join article_prices c on c.article_code=a.code and c.price_list_code=? and (? between c.valid_from and c.valid_to)" +
                            " left join article_units d on d.article_code=a.code and d.unit_code=c.unit_code");
                    parameters.add(document.priceListCode);
                    parameters.add(ApiClient.dateFormatIso.format(new Date()));

                    s.append(" where a.status=1");

                    if (!ApiClient.isEmpty(document.invoiceTypeCode)) {
                        s.append(" and a.inv_type_code=?");
                        parameters.add(document.invoiceTypeCode);
                    }

                    // Spaces become SQL wildcards, so "red box" matches "%red%box%". With several
                    // words and advanced search on, the three code, alias and barcode parameters
                    // are added before appendLikeConditions adds its own, matching the order of
                    // the placeholders.
                    if (!ApiClient.isEmpty(searchText)) {
                        String searchTextName = searchText.replace(" ", "%");

                        if (searchText.indexOf(" ") != -1 && UserSession.getInstance(document.activity).settings.getBoolean("mobilvendor.search.advanced", false)) {
                            parameters.add("%" + searchTextName + "%");
                            parameters.add("%" + searchTextName + "%");
                            parameters.add("%" + searchTextName + "%");
                            s.append(" and (a.code like ? or a.alias like ? or a.barcode like ?");
                            DatabaseHelper.appendLikeConditions(s, "a.description", searchText, parameters);
                            s.append(")");
                        } else {
                            s.append(" and (a.code like ? or a.description like ? or a.alias like ? or a.barcode like ?)");
                            parameters.add("%" + searchTextName + "%");
                            parameters.add("%" + searchTextName + "%");
                            parameters.add("%" + searchTextName + "%");
                            parameters.add("%" + searchTextName + "%");
                        }
                    }

                    s.append(" and a.type in (");
                    s.append(Article.getSaleArticleTypes(getContext()));
                    s.append(")");

                    UserSession us = UserSession.getInstance(getContext());
                    if (!ApiClient.isEmpty(us.catalogFilterCode))
                        SoundPlayer.appendFilter(us.catalogFilterCode, "a.", s, parameters);

                    if (!ApiClient.isEmpty(document.paymentFilterCode))
                        SoundPlayer.appendFilter(document.paymentFilterCode, "a.", s, parameters);

                    // Under stock control, and only when the document has an origin storage
                    // (stockFilter false), articles need positive free stock unless they are type
                    // 5 or 8.
                    if (SoundPlayer.isStockControlled(document.activity, storageType, document.documentType) && !stockFilter)
                        s.append(" and (a.type in (5,8) or (b.stock is not null and coalesce(b.stock - b.reserved, 0)>0))");

                    if (!ApiClient.isEmpty(UserSession.getInstance(getContext()).catalogFilterCode))
                        SoundPlayer.appendFilter(UserSession.getInstance(getContext()).catalogFilterCode, "a.", s, parameters);

                    // articleFilter is inserted as a list of article _id values to leave out.
                    if (!ApiClient.isEmpty(document.articleFilter)) {
                        s.append(" and a._id not in (");
                        s.append(document.articleFilter);
                        s.append(")");
                    }

                    // At most 50 suggestions, ordered by code and then by price value.
                    s.append(" order by a.code,c.value limit 50");

                    ArrayList<ArticleSuggestion> list = new ArrayList<ArticleSuggestion>();

                    Cursor cursor = ApiClient.database.rawQuery(s.toString(), parameters.toArray(new String[parameters.size()]));
                    while (cursor.moveToNext()) {
                        // in sale mode, skip units that are not for sale
                        if (!cursor.isNull(cursor.getColumnIndex("article_unit_code")) && cursor.getInt(cursor.getColumnIndex("article_unit_sale")) != 1 && document.saleMode)
                            continue;

                        list.add(new ArticleSuggestion(cursor));
                    }
                    cursor.close();

                    dataList.values = list;
                    dataList.count = list.size();
                }

                return dataList;
            }

            @Override
            public final void publishResults(CharSequence contraint, FilterResults results) {
                // A null or empty result keeps the previous suggestions; the items are replaced
                // only when at least one row came back.
                ArrayList<ArticleSuggestion> list = (ArrayList<ArticleSuggestion>) results.values;
                if (results.count > 0) {
                    clear();
                    try {
                        for (ArticleSuggestion code : list) {
                            add(code);
                        }
                    } catch (Exception e) {
                    }
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Handles a scanned code. When the priceEditable flag is set, the code goes into the comment
     * field instead, the flag is cleared and the scanner session is told to finish. Otherwise the
     * code is looked up as a unit barcode, then as an article barcode, and one unit is added to
     * the matching line.
     */
    @Override
    public final void deliverBarcode(String text, String encoding, String plugin) {
        if (document.priceEditable) {
            document.priceEditable = false;

            if (document.commentEdit.get() != null)
                document.commentEdit.get().setText(text);

            sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish"));
            SoundPlayer.play(getApplicationContext(), R.raw.found, 0);
            return;
        }

        // Prices are looked up as of the document's create date, not today.
        String dateStr = ApiClient.dateFormatIso.format(ApiClient.dateFromTimestamp(document.createDate));

        // First lookup: a unit barcode with a price in that unit, where sale mode accepts only
        // sale units. The unit code comes back in tag.
        OptionItem filterValue = DatabaseHelper.queryNamedValue("select c.code,c.description,b.value,a.unit_code as tag from article_units a inner join article_prices b on b.article_code=a.article_code and b.unit_code=a.unit_code inner join articles c on c.code=a.article_code where a.barcode=? and a.sale in (" + (document.saleMode ? "1" : "0,1") + ") and b.price_list_code=? and (? between b.valid_from and b.valid_to) and c.status=1 limit 1",
                new String[]{text, document.priceListCode, dateStr});

        // Fallback: the article's own barcode, priced in its base unit. An empty code means
        // neither lookup matched, and the scan is dropped without any feedback.
        if (ApiClient.isEmpty(filterValue.code))
            filterValue = DatabaseHelper.queryNamedValue("select b.code,b.description,a.value,b.unit_code as tag from article_prices a inner join articles b on b.code=a.article_code and b.unit_code=a.unit_code where b.barcode=? and a.price_list_code=? and (? between a.valid_from and a.valid_to) and b.status=1 limit 1",
                    new String[]{text, document.priceListCode, dateStr});

        if (!ApiClient.isEmpty(filterValue.code)) {
            LineBuilder matchingLine = null;

            // The scan adds to an existing line only if that line's unit equals the scanned unit.
            // Otherwise a new line is created in that unit at the looked-up price.
            if (document.linesByArticle.containsKey(filterValue.code) && document.linesByArticle.get(filterValue.code).size() > 0) {
                // search the lines with the unit code matching the barcode
                SparseArray<LineBuilder> lines = document.linesByArticle.get(filterValue.code);

                for (int i = 0; i < lines.size(); i++) {
                    LineBuilder line = lines.valueAt(i);

                    if (line.getString("unit_code", "").equals(filterValue.tag)) {
                        matchingLine = line;
                        break;
                    }
                }
            }

            if (matchingLine == null) {
                LineBuilder newLine = new LineBuilder(document, (Cursor) null);
                newLine.putString("article_code", filterValue.code);
                newLine.putString("unit_code", filterValue.tag);
                newLine.putDouble("price", filterValue.value);

                matchingLine = newLine;
            }

            try {
                double quantity = 1;
                matchingLine.putDouble("quantity", matchingLine.getDouble("quantity", 0) + quantity);
                matchingLine.recalculate().save();

                // The feedback text holds description, code, new quantity and unit, price and
                // total. It goes to the camera plugin by broadcast or is shown as a toast.
                CharSequence title;

                StringBuilder s = new StringBuilder(filterValue.label);
                s.append(" ").append(filterValue.code);
                s.append("\r\n").append(ApiClient.threeDecimalFormat.format(matchingLine.getDouble("quantity", 0)));
                s.append(" ").append(filterValue.tag);
                s.append(" x ").append(ApiClient.currencyFormat.format(matchingLine.getDouble("price", 0)));
                s.append(" = ").append(ApiClient.currencyFormat.format(matchingLine.getDouble("total", 0)));
                title = s;

                if ("camera".equals(plugin))
                    sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "feedback").putExtra("title", title.toString()));
                else
                    Toast.makeText(this, title.toString(), Toast.LENGTH_SHORT).show();

                SoundPlayer.play(getApplicationContext(), R.raw.found, 0);
            } catch (Exception e) {
                // A failing recalculate or save plays the not-found sound and reports its message
                // the same way.
                SoundPlayer.play(getApplicationContext(), R.raw.not_found, 0);

                if ("camera".equals(plugin))
                    sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "feedback").putExtra("title", e.getMessage()));
                else
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Acts on document.currentLine, which was set when the menu was built. Items 180, 201, 202,
     * 203 and 301 open the document's managed dialogs, while 204 and 302 open the promotions and
     * lots screens for the line's article.
     */
    @Override
    public final boolean onContextItemSelected(android.view.MenuItem menuItem) {
        Intent it;

        switch (menuItem.getItemId()) {
            case 180: // info
                showDialog(8105);
                break;
            case 201: // edit
                showDialog(8102);
                break;
            case 202: // comment
                showDialog(8103);
                break;
            case 203: // reason
                showDialog(8104);
                break;
            case 204: // promotions
                it = new Intent(this, PromosActivity.class)
                        .putExtra("article_code", document.currentLine.getString("article_code", ""))
                        .putExtra("customer_code", document.customerCode)
                        .putExtra("customer_address_code", document.customerAddressCode)
                        .putExtra("invoice_id", document.invoiceId);
                startActivity(it);
                break;
            case 301:
                showDialog(8106);
                break;
            case 302: {
                it = new Intent(this, LotsActivity.class)
                        .putExtra("id", document.currentLine.id)
                        .putExtra("invoice_type", document.documentType)
                        .putExtra("article_code", document.currentLine.getString("article_code", ""))
                        .putExtra("storage_code", document.currentLine.getString("org_storage_code", document.orgStorageCode));
                startActivity(it);
                break;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Promotion application finished, so the document counts as confirmed and the activity
            // closes with that result.
            case 1002:
                if (resultCode == RESULT_OK) {
                    // close the activity
                    setResult(RESULT_OK, new Intent().putExtra("id", document.invoiceId).putExtra("confirmed", true));
                    finish();
                }
                break;
            case 1003:
                // Reloads the line list, catalog, document, basket data and totals after a
                // successful return.
                if (resultCode == RESULT_OK) {
                    refreshList();

                    initOrRestartLoader();

                    document.loadInvoice();
                    refreshBasketData();
                    updateTotals();
                }
                break;
            case 1001:
                // After a header edit: shows any returned message, removes the managed line dialog
                // so onCreateDialog builds it again, reloads the document and basket data, and
                // clears the cached tax-inclusive prices before the catalog rebinds.
                if (resultCode == RESULT_OK) {
                    String message = data == null ? "" : data.getStringExtra("message");

                    if (!ApiClient.isEmpty(message))
                        UiUtils.showInfoDialog(InvoiceEditActivity.this, message);

                    removeDialog(8102);

                    document.loadInvoice();
                    refreshBasketData();
                    refreshList();

                    initOrRestartLoader();

                    articleImages.clear();

                    updateTotals();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Transfer figures for one article: sales read from data_extras1, stock in the destination
     * storage, and the suggested transfer computed in refreshBasketData, which stays 0 until then.
     */
    public static final class ArticleSalesInfo {
        public final double lastMonthSales, lastWeekSales;
        public double warehouseStock;
        public double suggestedTransfer;

        public ArticleSalesInfo(double lastMonthSales, double lastWeekSales, double warehouseStock) {
            this.lastMonthSales = lastMonthSales;
            this.lastWeekSales = lastWeekSales;
            this.warehouseStock = warehouseStock;
            suggestedTransfer = 0;
        }
    }

    /**
     * Called when a filter changes. The comment filter is written straight to the invoice row and
     * marks the document changed. Any other filter reruns the catalog query. The method always
     * returns false.
     */
    @Override
    public final boolean shouldReloadOnChange(String name) {
        if ("comment".equals(name)) {
            DatabaseHelper.updateField("invoices", "comment", filters.get("comment").getSelectedValue(), document.invoiceId);
            changed = true;
            return false;
        } else {
            initOrRestartLoader();
        }

        return false;
    }

    @Override
    public final void onStart() {
        // firstResume is read before super.onStart and cleared only in onResume, which runs after
        // onStart, so the catalog adapter is built and attached on the first start only.
        boolean initializeAdapters = firstResume;

        super.onStart();

        if (initializeAdapters) {
            // The cell layout follows the grid or list choice made in onCreate.
            articleAdapter = new LayoutCursorAdapter(this, gridColumns > 0 ? R.layout.all_article_grid_cell_in_invoice : R.layout.all_article_in_invoice_item) {
                @Override
                public final void buildSelection(StringBuilder sb, ArrayList parameters) {
                    UserSession us = UserSession.getInstance(InvoiceEditActivity.this);
                    boolean withDataExtras = us.usesTransferSuggestions() && document.documentType == 3;

                    sb.append("select a._id,a.code,a." + us.settings.getString("general.articles_view_column", "description") + " as description,a.type,b.value as price");
                    // Storage type 0 gives a constant zero stock and skips the inventory join.
                    sb.append(document.orgStorageType == 0 ? ",0 as stock,0 as stock_alt" : ",c.stock-c.reserved as stock,c.stock_alt-c.reserved_alt as stock_alt");
                    sb.append(",a.default_image,a.lot_type,a.type,a.unit_code from articles a ");
                    sb.append("inner join article_prices b on b.article_code=a.code and b.unit_code=a.unit_code and b.price_list_code=? and (? between b.valid_from and b.valid_to)");
                    parameters.add(document.priceListCode);
                    parameters.add(ApiClient.dateFormatIso.format(new Date()));

                    if (document.orgStorageType != 0) {
                        sb.append(" left join inventory c on c.article_code=a.code and c.storage_code=?");
                        parameters.add(document.orgStorageCode);
                    }

                    if (withDataExtras) {
                        // For transfer suggestions, each article's extras row for the destination
                        // storage and this user is joined so that its f1 value can lead the sort.
                        sb.append(" left join data_extras1 de1 on de1.p2=a.code and de1.p1=? and de1.type=? and de1.user_code=?");
                        parameters.add(document.destStorageCode);
                        parameters.add(String.valueOf(3));
                        parameters.add(us.userCode);
                    }

                    sb.append(" where a.status=1 and a.type in (");
                    sb.append(Article.getSaleArticleTypes(InvoiceEditActivity.this));
                    sb.append(")");

                    if (filters.containsKey("article_type") && !ApiClient.isEmpty(filters.get("article_type").getSelectedValue())) {
                        sb.append(" and a.type=");
                        sb.append(filters.get("article_type").getSelectedValue());
                    }

                    if (!ApiClient.isEmpty(filters.get("filter").getSelectedValue())) {
                        String searchText = filters.get("filter").getSelectedValue().replace(" ", "%");

                        if (filters.get("filter").getSelectedValue().indexOf(" ") != -1 && UserSession.getInstance(InvoiceEditActivity.this).settings.getBoolean("mobilvendor.search.advanced", false)) {
                            parameters.add("%" + searchText + "%");
                            parameters.add("%" + searchText + "%");
                            parameters.add("%" + searchText + "%");
                            sb.append(" and (a.code like ? or a.alias like ? or a.barcode like ?");
                            DatabaseHelper.appendLikeConditions(sb, "a.description", filters.get("filter").getSelectedValue(), parameters);
                            sb.append(")");
                        } else {
                            sb.append(" and (a.code like ? or a.description like ? or a.alias like ? or a.barcode like ?)");
                            parameters.add("%" + searchText + "%");
                            parameters.add("%" + searchText + "%");
                            parameters.add("%" + searchText + "%");
                            parameters.add("%" + searchText + "%");
                        }
                    }

                    if (filters.containsKey("category") && !ApiClient.isEmpty(filters.get("category").getSelectedValue())) {
                        sb.append(" and a.category_code=?");
                        parameters.add(filters.get("category").getSelectedValue());
                    }
                    if (filters.containsKey("family") && !ApiClient.isEmpty(filters.get("family").getSelectedValue())) {
                        sb.append(" and a.family_code=?");
                        parameters.add(filters.get("family").getSelectedValue());
                    }
                    if (filters.containsKey("brand") && !ApiClient.isEmpty(filters.get("brand").getSelectedValue())) {
                        sb.append(" and a.brand_code=?");
                        parameters.add(filters.get("brand").getSelectedValue());
                    }

                    if (!ApiClient.isEmpty(document.invoiceTypeCode)) {
                        sb.append(" and a.inv_type_code=?");
                        parameters.add(document.invoiceTypeCode);
                    }

                    if (!ApiClient.isEmpty(us.catalogFilterCode))
                        SoundPlayer.appendFilter(us.catalogFilterCode, "a.", sb, parameters);

                    if (!ApiClient.isEmpty(document.paymentFilterCode))
                        SoundPlayer.appendFilter(document.paymentFilterCode, "a.", sb, parameters);

                    if (!ApiClient.isEmpty(document.articleFilter)) {
                        sb.append(" and a._id not in (");
                        sb.append(document.articleFilter);
                        sb.append(")");
                    }

                    // Under stock control, articles other than types 5 and 8 need an inventory row
                    // with stock of at least 0.
                    if (SoundPlayer.isStockControlled(InvoiceEditActivity.this, document.orgStorageType, document.documentType))
                        sb.append(" and (a.type in (5,8) or (c.stock is not null and c.stock>=0))");

                    // For document types 6 and 31 with a parent, only articles that appear on the
                    // parent's lines are listed, unless REFUND.ONLY_ARTICLES_OF_PARENT is turned
                    // off.
                    if (document.parentId != 0 && (document.documentType == 6 || document.documentType == 31) &&
                            document.settings.getBoolean("REFUND.ONLY_ARTICLES_OF_PARENT", true)) {
                        sb.append(" and a.code in (select e.article_code from invoice_details e where e.invoice_id=?)");
                        parameters.add(String.valueOf(document.parentId));
                    }

                    // Sort order: priority first, then basket weights for sale documents (detail
                    // weight first if BASKET.PRIORITY_TO_DETAIL_WEIGHT is on), then transfer
                    // extras, then in-stock articles, then the chosen column. Example: sortColumn
                    // inventory with an origin storage adds free stock descending before the
                    // default column; without a storage, only the default column applies.
                    sb.append(" order by a.priority");

                    if (SoundPlayer.isSaleType(document.documentType))
                        sb.append(document.settings.getBoolean("BASKET.PRIORITY_TO_DETAIL_WEIGHT", false) ? ",a.basket_weight,a.basket_type_weight" : ",a.basket_type_weight,a.basket_weight");

                    if (withDataExtras)
                        sb.append(",coalesce(de1.f1,0) desc");

                    if (SoundPlayer.isStockControlled(InvoiceEditActivity.this, document.orgStorageType, document.documentType))
                        sb.append(",c.stock-coalesce(c.reserved,0)>0 desc");

                    if ("code".equals(sortColumn) || "description".equals(sortColumn))
                        sb.append(",a.").append(sortColumn);
                    else {
                        if ("inventory".equals(sortColumn) && document.orgStorageType != 0) {
                            sb.append(",c.stock-c.reserved desc");
                        }

                        sb.append(",a.").append(UserSession.getInstance(InvoiceEditActivity.this).settings.getString("general.articles_sort_column", "description"));
                    }
                }

                @Override
                public final void bindView(View view, Context context, Cursor c) {
                    // Binds one catalog cell. Line figures come from document.linesByArticle
                    // rather than from the cursor, so notifyDataSetChanged is enough to show line
                    // changes. Grid cells show an image, name, price or line amount, stock or
                    // quantity, discount and basket hints.
                    if (gridColumns > 0) {
                        String articleCode = c.getString(c.getColumnIndex("code"));
                        String articleName = c.getString(c.getColumnIndex("description"));
                        String fileName = c.getString(c.getColumnIndex("default_image"));
                        ImageView imageview = (ImageView) view.findViewById(R.id.imageView);
                        TextView nameView = (TextView) view.findViewById(R.id.descriptionView);
                        TextView priceView = (TextView) view.findViewById(R.id.priceView);
                        TextView amountView = (TextView) view.findViewById(R.id.quantityView);
                        TextView discountView = (TextView) view.findViewById(R.id.discountView);
                        TextView indicatorView = (TextView) view.findViewById(R.id.indicatorView);

                        // Articles without an image show the launcher icon; others load through
                        // ImageLoader with 150 passed along.
                        if (ApiClient.isEmpty(fileName)) {
                            imageview.setImageResource(R.drawable.ic_launcher_2021);
                        } else {
                            // download the file
                            ImageLoader loader = ImageLoader.getInstance(getApplicationContext());
                            loader.displayImage(ApiClient.buildFileUrl(fileName, "articles", true), imageview, 150);
                        }

                        nameView.setText(articleName);

                        double quantity = 0, amount = 0, discountPercent = 0;

                        SparseArray<LineBuilder> lines = document.linesByArticle.get(articleCode);

                        BasketItem merch = document.merchByArticle.get(articleCode);

                        // Without lines, the cell shows the list price in grey, or the cached
                        // price plus taxes when article prices are shown. With lines, it shows
                        // their summed total in bold.
                        if (lines == null) {
                            double price = c.getDouble(c.getColumnIndex("price"));

                            if (showArticlePrices) {
                                if (!articleImages.containsKey(articleCode))
                                    articleImages.put(articleCode, price + Article.computeTaxes(InvoiceEditActivity.this, price, 1.0, articleCode, document.customerCode, document.taxesByCode));

                                price = articleImages.get(articleCode);
                            }

                            priceView.setTextColor(0xFF888888);
                            priceView.setTypeface(null, Typeface.NORMAL);
                            priceView.setText(ApiClient.amountFormat.format(price));
                        } else {
                            // Line quantities are summed in base units, and the first positive
                            // discount among the lines is the one displayed.
                            for (int i = 0; i < lines.size(); i++) {
                                LineBuilder line = lines.valueAt(i);

                                double quantityLine = line.getDouble("quantity", 0);
                                quantity += quantityLine * line.getDouble("factor", 1);

                                amount += line.getDouble("total", 0);

                                // keep the discount of the first line that brings it
                                if (discountPercent == 0 && line.getDouble("discount_p", 0) > 0)
                                    discountPercent = line.getDouble("discount_p", 0);
                            }

                            priceView.setTextColor(Color.BLACK);
                            priceView.setTypeface(null, Typeface.BOLD);
                            priceView.setText(ApiClient.currencyFormat.format(amount));
                        }

                        double stock = c.getDouble(c.getColumnIndex("stock"));

                        StringBuilder s = new StringBuilder();

                        if (merch == null) {
                            indicatorView.setVisibility(View.GONE);
                            view.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            // Basket colours are 24-bit values that get an alpha added: 0xFF makes
                            // the indicator opaque and 0x22 gives a faint row tint. Example:
                            // colour 0x00AA00 becomes 0xFF00AA00 for the indicator and 0x2200AA00
                            // for the row.
                            indicatorView.setBackgroundColor(0xFF000000 + merch.color);
                            indicatorView.setText(merch.description);
                            indicatorView.setVisibility(View.VISIBLE);
                            if (merch.style == 1)
                                view.setBackgroundColor(0x22000000 + merch.color);
                            else
                                view.setBackgroundColor(Color.TRANSPARENT);
                        }

                        // Without lines, the free stock (and the alternate stock with
                        // INVENTORY.ALT) is shown when there is an origin storage; with lines, the
                        // summed quantity is shown.
                        if (lines == null) {
                            amountView.setTextColor(0xFF888888);
                            amountView.setTypeface(null, Typeface.NORMAL);
                            if (document.orgStorageType != 0) {
                                double availableStorage = stock;
                                s.append(ApiClient.threeDecimalFormat.format(availableStorage));
                                if (UserSession.getInstance(InvoiceEditActivity.this).settings.getBoolean("INVENTORY.ALT", false)) {
                                    double stockAlt = c.getDouble(c.getColumnIndex("stock_alt"));
                                    s.append(" / ").append(ApiClient.threeDecimalFormat.format(stockAlt));
                                }
                            }
                        } else {
                            amountView.setTextColor(Color.BLACK);
                            amountView.setTypeface(null, Typeface.BOLD);
                            s.append(ApiClient.threeDecimalFormat.format(quantity));
                        }

                        if (discountPercent == 0) {
                            discountView.setVisibility(View.GONE);
                        } else {
                            discountView.setText(ApiClient.percentFormat.format(-discountPercent));
                            discountView.setVisibility(View.VISIBLE);
                        }

                        // The basket target follows, as a quantity or as a weight with the
                        // currency sign, and then the quantity already counted toward it.
                        if (merch != null) {
                            if (merch.amount > 0) {
                                s.append(" / ");
                                s.append(ApiClient.threeDecimalFormat.format(merch.amount));
                            } else if (merch.weight > 0) {
                                s.append(" / ");
                                s.append(ApiClient.currencyFormat.format(merch.weight)).append(document.currencySign);
                            }

                            if (merch.currentQuantity > 0) {
                                s.append(" - ").append(ApiClient.threeDecimalFormat.format(merch.currentQuantity));
                            }
                        }

                        amountView.setText(s.toString());
                    } else {
                        // List row: the same data as the grid plus reasons, last sale, sale
                        // probability, the plus button and the transfer info line.
                        TextView codeView = (TextView) view.findViewById(R.id.codeView);
                        TextView descriptionView = (TextView) view.findViewById(R.id.descriptionView);
                        TextView amountView = (TextView) view.findViewById(R.id.amountView);
                        TextView quantityView = (TextView) view.findViewById(R.id.quantityView);
                        TextView infoView = (TextView) view.findViewById(R.id.infoView);
                        TextView discountView = (TextView) view.findViewById(R.id.discountView);
                        TextView lastSaleView = (TextView) view.findViewById(R.id.lastSaleView);
                        ImageView saleProbabilityView = (ImageView) view.findViewById(R.id.saleProbabilityView);

                        String articleCode = c.getString(c.getColumnIndex("code"));
                        int articleType = c.getInt(c.getColumnIndex("type"));

                        int textColor;
                        if (("samplecorp".equals(UserSession.getInstance(InvoiceEditActivity.this).contextShortName) ||
                                "samplecorppruebas".equals(UserSession.getInstance(InvoiceEditActivity.this).contextShortName)) &&
                                articleCode.endsWith("-CAJ")) {
                            textColor = 0xFF009900;
                            codeView.setTextColor(textColor);
                        } else if (invalidArticles.containsKey(articleCode)) {
                            Pair<Integer, Double> pair = invalidArticles.get(articleCode);
                            codeView.setTextColor(pair.first);
                            textColor = pair.first;
                        } else {
                            textColor = Color.BLACK;
                            codeView.setTextColor(textColor);
                        }
                        descriptionView.setTextColor(textColor);

                        String description = c.getString(c.getColumnIndex("description"));

                        // Articles in newArticles are prefixed with the new_ marker.
                        if (newArticles != null && newArticles.containsKey(articleCode))
                            description = "** " + getString(R.string.new_) + "** " + description;

                        if (invalidArticles.containsKey(articleCode)) {
                            Pair<Integer, Double> pair = invalidArticles.get(articleCode);
                            description = description + "\r\n" + getString(R.string.inventory) + " " + ApiClient.threeDecimalFormat.format(pair.second);
                        }

                        descriptionView.setText(description);
                        codeView.setText(articleCode);

                        TextView indicatorView = (TextView) view.findViewById(R.id.indicatorView);

                        SparseArray<LineBuilder> lines = document.linesByArticle.get(articleCode);
                        StringBuilder s = new StringBuilder();

                        BasketItem merch = document.merchByArticle.get(articleCode);
                        if (saleProbabilityView != null) {
                            // Sale probabilities 1 and 2 use their own icons, and any other
                            // nonzero value uses the third icon.
                            if (merch == null || merch.saleProbability == 0)
                                saleProbabilityView.setVisibility(View.GONE);
                            else {
                                int res = merch.saleProbability == 1 ? R.drawable.sale_probability_1 : merch.saleProbability == 2 ? R.drawable.sale_probability_2 : R.drawable.sale_probability_3;
                                saleProbabilityView.setImageResource(res);
                                saleProbabilityView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (merch == null) {
                            indicatorView.setVisibility(View.GONE);
                            view.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            indicatorView.setBackgroundColor(0xFF000000 + merch.color);
                            indicatorView.setText(merch.description);
                            indicatorView.setVisibility(View.VISIBLE);
                            if (merch.style == 1)
                                view.setBackgroundColor(0x22000000 + merch.color);
                            else
                                view.setBackgroundColor(Color.TRANSPARENT);
                        }

                        double quantity = 0, amount = 0, discountPercent = 0;

                        String commentByReason = "";

                        if (lines == null) {
                            double price = c.getDouble(c.getColumnIndex("price"));

                            if (showArticlePrices) {
                                if (!articleImages.containsKey(articleCode))
                                    articleImages.put(articleCode, price + Article.computeTaxes(InvoiceEditActivity.this, price, 1.0, articleCode, document.customerCode, document.taxesByCode));

                                price = articleImages.get(articleCode);
                            }

                            amountView.setTextColor(0xFF888888);
                            amountView.setTypeface(null, Typeface.NORMAL);
                            amountView.setText(ApiClient.amountFormat.format(price));

                            // An article without lines can still show its article-level reason.
                            if (document.reasonsByArticle.containsKey(articleCode))
                                commentByReason = document.reasonsByArticle.get(articleCode).label;
                            else
                                commentByReason = "";

                            discountPercent = 0;
                        } else {
                            infoView.setVisibility(View.GONE);
                            CharSequence v;
                            double sumOrg = 0;

                            for (int i = 0; i < lines.size(); i++) {
                                LineBuilder line = lines.valueAt(i);

                                double quantityLine = line.getDouble("quantity", 0);
                                quantity += quantityLine * line.getDouble("factor", 1);

                                amount += line.getDouble("total", 0);
                                sumOrg += line.getDouble("total_org", 0);

                                // keep the discount of the first line that brings it
                                if (discountPercent == 0 && line.getDouble("discount_p", 0) > 0)
                                    discountPercent = line.getDouble("discount_p", 0);

                                // The comment text comes from the last line that has a comment or
                                // reason, joined as "comment, reason".
                                if (!ApiClient.isEmpty(line.getString("comment", "")) || !ApiClient.isEmpty(line.getString("reason", ""))) {
                                    commentByReason = line.getString("comment", "");
                                    if (!ApiClient.isEmpty(line.getString("reason", ""))) {
                                        if (!ApiClient.isEmpty(commentByReason))
                                            commentByReason += ", ";

                                        commentByReason += line.getString("reason", "");
                                    }
                                }

                                // Lines with a unit are listed one per row as quantity and unit.
                                // If no line has a unit, the summed base quantity is shown
                                // instead, further down.
                                String unitCode = line.getString("unit_code", "");
                                if (!ApiClient.isEmpty(unitCode)) {
                                    if (s.length() > 0)
                                        s.append("\r\n");
                                    s.append(ApiClient.threeDecimalFormat.format(line.getDouble("quantity", 0))).append(" ").append(unitCode);
                                }
                            }

                            amountView.setTextColor(Color.BLACK);
                            amountView.setTypeface(null, Typeface.BOLD);

                            if (document.applyDiscountToPrice) {
                                v = "<font color='red'>" + ApiClient.currencyFormat.format(sumOrg) + "</font>";
                                v += " / " + ApiClient.currencyFormat.format(amount);
                                v = ApiClient.fromHtml(v.toString());
                            } else
                                v = ApiClient.currencyFormat.format(amount);
                            amountView.setText(v);
                        }

                        double stock = c.getDouble(c.getColumnIndex("stock"));

                        // With several storages, the stock shown and compared is the sum over the
                        // user's storages, queried once per article and cached. Its first value
                        // sits in the pair's latitude field.
                        if (document.multiStorage && !inventoryCache.containsKey(articleCode)) {
                            inventoryCache.put(articleCode, DatabaseHelper.queryDoublePair("select sum(a.stock-a.reserved),sum(a.stock_alt-a.reserved_alt)" +
                                            " from inventory a inner join storages b on b.code=a.storage_code" +
                                            " where a.article_code=? and b.user_code=?",
                                    new String[]{articleCode, UserSession.getInstance(InvoiceEditActivity.this).userCode}));
                        }
                        // with several storages, show the stock summed over the user's storages
                        if (document.multiStorage) {
                            stock = inventoryCache.get(articleCode).latitude;
                        }

                        if (discountPercent == 0) {
                            discountView.setVisibility(View.GONE);
                        } else {
                            discountView.setText(ApiClient.percentFormat.format(-discountPercent));
                            discountView.setVisibility(View.VISIBLE);
                        }

                        if (lines == null) {
                            quantityView.setTextColor(0xFF888888);
                            quantityView.setTypeface(null, Typeface.NORMAL);
                            if (document.showInventory && articleType != 5 && articleType != 8) {
                                s.append(ApiClient.threeDecimalFormat.format(stock));
                                if (UserSession.getInstance(InvoiceEditActivity.this).settings.getBoolean("INVENTORY.ALT", false)) {
                                    double stockAlt = c.getDouble(c.getColumnIndex("stock_alt"));
                                    s.append(" / ").append(ApiClient.threeDecimalFormat.format(stockAlt));
                                }
                            }
                        } else {
                            quantityView.setTextColor(Color.BLACK);
                            quantityView.setTypeface(null, Typeface.BOLD);

                            if (s.length() == 0)
                                s.append(ApiClient.threeDecimalFormat.format(quantity));
                        }

                        // basketType 1 shows extra labelled figures from the basket item before
                        // the target.
                        if (merch != null) {
                            if (merch.amount > 0 || document.basketType == 1) {
                                s.append(" / ");
                                if (document.basketType == 1)
                                    s.append("I=").append(ApiClient.threeDecimalFormat.format(merch.currentTotal)).append(" D=").append(ApiClient.threeDecimalFormat.format(merch.quantity)).append(" P=");
                                s.append(ApiClient.threeDecimalFormat.format(merch.amount));
                            } else if (merch.weight > 0) {
                                s.append(" / ");
                                s.append(ApiClient.currencyFormat.format(merch.weight)).append(document.currencySign);
                            }

                            if (merch.currentQuantity > 0) {
                                s.append(" - ").append(ApiClient.threeDecimalFormat.format(merch.currentQuantity));
                            }
                        }

                        quantityView.setText(s.toString());

                        TextView commentView = ((TextView) view.findViewById(R.id.commentView));
                        UiUtils.setTextOrHideView(commentView, commentByReason);

                        View plusBtn = view.findViewById(R.id.plusBtn);

                        // The plus button is disabled when stock control applies and the summed
                        // quantity has reached the stock. It is active for document types 6 and 31
                        // or when there is an origin storage, except for article type 2. Its icon
                        // shows minus while this article is in decrement mode.
                        if (SoundPlayer.isStockControlled(InvoiceEditActivity.this, document.orgStorageType, document.documentType) && quantity >= stock) {
                            plusBtn.setEnabled(false);
                        } else if ((document.documentType == 6 || document.documentType == 31 || document.orgStorageType != 0) &&
                                c.getInt(c.getColumnIndex("type")) != 2) {
                            plusBtn.setEnabled(true);
                            plusBtn.setOnClickListener(plusClickListener);
                            plusBtn.setOnLongClickListener(plusLongClickListener);
                            ((Button) plusBtn).setCompoundDrawablesWithIntrinsicBounds(articleCode.equals(decrementCode) ? R.drawable.minus_selector : R.drawable.plus_selector, 0, 0, 0);
                            plusBtn.setTag(articleCode);
                        } else {
                            plusBtn.setEnabled(false);
                        }

                        // For type 3 with transfer suggestions, the info line shows last week's
                        // sales, the warehouse stock and the suggestion, in blue once the quantity
                        // reaches it. Otherwise it shows the basket comment, or nothing.
                        if (document.documentType == 3 && UserSession.getInstance(InvoiceEditActivity.this).usesTransferSuggestions()) {
                            ArticleSalesInfo info = salesInfoByArticle.get(articleCode);
                            s.setLength(0);
                            s.append("<br/>Ventas semana anterior: ").append(info == null ? "-" : info.lastWeekSales);
                            s.append("<br/>Cantidad en bodega: ").append(info == null ? "-" : info.warehouseStock);
                            if (info == null)
                                s.append("<br/>Transferencia sugerida: -");
                            else {
                                s.append("<br/><font color='");
                                s.append(quantity >= info.suggestedTransfer ? "blue" : "red");
                                s.append("'>Transferencia sugerida: ").append(info.suggestedTransfer).append("</font>");
                            }

                            CharSequence comment = ApiClient.fromHtml(s.toString());
                            infoView.setText(comment);
                            infoView.setVisibility(View.VISIBLE);
                        } else if (merch != null && !ApiClient.isEmpty(merch.comment)) {
                            infoView.setText(merch.comment);
                            infoView.setVisibility(View.VISIBLE);
                        } else {
                            infoView.setVisibility(View.GONE);
                        }

                        if (lastSales.containsKey(articleCode)) {
                            lastSaleView.setText(getString(R.string.last_sale) + ": " + ApiClient.threeDecimalFormat.format(lastSales.get(articleCode)));
                            lastSaleView.setVisibility(View.VISIBLE);
                        } else
                            lastSaleView.setVisibility(View.GONE);
                    }
                }
            };

            // Whichever of grid or list exists gets the adapter, then loader 2 runs the first
            // query.
            if (gridView != null)
                gridView.setAdapter(articleAdapter);
            else
                listView2.setAdapter(articleAdapter);

            initOrRestartLoader();
        }
    }

    /**
     * Reloads per-article data that depends on the customer and storages: last sales, transfer
     * suggestions (which replace the basket targets) and the grouped basket summary in the footer.
     */
    public final void refreshBasketData() {
        lastSales.clear();

        // Last sales need the setting, a sale document, and both a customer and an address. The
        // query uses the default basket type.
        if (document.settings.getBoolean("basket.show_last_sale", false) && SoundPlayer.isSaleType(document.documentType) && !ApiClient.isEmpty(document.customerCode) && !ApiClient.isEmpty(document.customerAddressCode)) {
            Cursor cursor = ApiClient.database.rawQuery("select article_code,quantity from articles_in_customers where customer_code=? and customer_address_code=? and type=?",
                    new String[]{document.customerCode, document.customerAddressCode, String.valueOf(BasketItem.findDefaultBasketType())});
            while (cursor.moveToNext())
                lastSales.put(cursor.getString(0), cursor.getDouble(1));
            cursor.close();
        }

        salesInfoByArticle.clear();

        // For type-3 transfers with a destination storage, the basket targets are cleared and
        // rebuilt from the sales extras and the destination stock.
        if (UserSession.getInstance(this).usesTransferSuggestions() && document.documentType == 3 && !ApiClient.isEmpty(document.destStorageCode)) {
            document.merchByArticle.clear();

            StringBuilder s = new StringBuilder();

            Cursor cursor = ApiClient.database.rawQuery("select a.p2,a.f1,a.f2,b._id from data_extras1 a inner join articles b on b.code=a.p2 where a.type=? and a.p1=?", new String[]{String.valueOf(3), document.destStorageCode});
            while (cursor.moveToNext()) {
                String articleCode = cursor.getString(0);
                double lastMonthSales = cursor.getDouble(1);
                double lastWeekSales = cursor.getDouble(2);

                salesInfoByArticle.put(articleCode, new ArticleSalesInfo(lastMonthSales, lastWeekSales, 0));

                if (s.length() > 0)
                    s.append(",");
                s.append(cursor.getInt(3));
            }
            cursor.close();

            cursor = ApiClient.database.rawQuery("select article_code,stock from inventory where storage_code=?", new String[]{document.destStorageCode});
            while (cursor.moveToNext()) {
                String articleCode = cursor.getString(0);

                double stock = cursor.getDouble(1);

                if (salesInfoByArticle.containsKey(articleCode)) {
                    ArticleSalesInfo info = salesInfoByArticle.get(articleCode);

                    info.warehouseStock = stock;
                    // The suggested transfer is 115% of the gap between last week's sales and the
                    // destination stock, rounded to scale 0 and never negative. Example: sales 20
                    // and stock 8 give 13.8 before rounding, while stock 30 gives a negative gap
                    // and so 0. The suggestion becomes the article's basket target.
                    info.suggestedTransfer = Math.max(ApiClient.roundScale(0, (info.lastWeekSales - stock) * 1.15), 0);

                    document.merchByArticle.put(articleCode, new BasketItem(info.suggestedTransfer, 0, 0, 0, "", 0, 0, 0, "", "", 0, 0, 0, 0));
                } else {
                    // Articles with stock but no sales row keep only their stock figure.
                    salesInfoByArticle.put(articleCode, new ArticleSalesInfo(0, 0, stock));
                }
            }
            cursor.close();

            newArticles = new HashMap<String, Integer>();

            // Articles listed as new (extras type 101) also get their quantity as a basket target,
            // which overwrites any suggestion for the same code.
            cursor = ApiClient.database.rawQuery("select a.p1,a.i1,b._id from data_extras1 a inner join articles b on b.code=a.p1 where a.type=101", null);
            while (cursor.moveToNext()) {
                String articleCode = cursor.getString(0);
                int quantity = cursor.getInt(1);

                newArticles.put(articleCode, quantity);

                if (s.length() > 0)
                    s.append(",");
                s.append(cursor.getInt(2));

                document.merchByArticle.put(articleCode, new BasketItem(quantity, 0, 0, 0, "", 0, 0, 0, "", "", 0, 0, 0, 0));
            }
            cursor.close();
        }

        if (document.settings.getBoolean("basket.display_summary", false)) {
            // Groups the basket items by type. Each slot counts its items, sums weights as the
            // amount and targets as the quantity, and takes its text and colour from the first
            // item of that type.
            SparseArray<BasketItem.BasketSlot> ranges = new SparseArray<BasketItem.BasketSlot>();

            for (Map.Entry<String, BasketItem> e : document.merchByArticle.entrySet()) {
                BasketItem basketItem = e.getValue();

                BasketItem.BasketSlot slot = ranges.get(basketItem.type);

                if (slot == null) {
                    slot = new BasketItem.BasketSlot(basketItem.description, basketItem.color);
                    ranges.append(basketItem.type, slot);
                }

                slot.count++;
                slot.amount += basketItem.weight;
                slot.quantity += basketItem.amount;
            }

            summaryView.findViewById(R.id.basketLayout1).setVisibility(View.VISIBLE);
            summaryView.findViewById(R.id.basketLayout2).setVisibility(View.VISIBLE);
            summaryView.findViewById(R.id.basketLayout3).setVisibility(View.VISIBLE);

            LinearLayout layout = (LinearLayout) summaryView.findViewById(R.id.basketLayout2);

            // Old slot rows are removed before new ones are added, so repeated refreshes do not
            // stack them.
            layout.removeAllViews();

            for (int i = 0; i < ranges.size(); i++) {
                BasketItem.BasketSlot slot = ranges.valueAt(i);

                View summary = LayoutInflater.from(this).inflate(R.layout.basket_summary, null);

                ((TextView) summary.findViewById(R.id.basket_basketDescriptionView)).setTextColor(0xff000000 + slot.type);
                ((TextView) summary.findViewById(R.id.basket_basketDescriptionView)).setText(slot.article);
                ((TextView) summary.findViewById(R.id.basket_basketAmountView)).setText(ApiClient.currencyFormat.format(slot.amount));
                ((TextView) summary.findViewById(R.id.basket_basketArticlesView)).setText(String.valueOf(slot.count));
                ((TextView) summary.findViewById(R.id.basket_basketTotalQuantityView)).setText(ApiClient.threeDecimalFormat.format(slot.quantity));

                layout.addView(summary);
            }
        } else {
            summaryView.findViewById(R.id.basketLayout1).setVisibility(View.GONE);
            summaryView.findViewById(R.id.basketLayout2).setVisibility(View.GONE);
            summaryView.findViewById(R.id.basketLayout3).setVisibility(View.GONE);
        }
    }

    /**
     * The document's own dialogs take precedence. Ids it does not build come back null and fall
     * through to 201 and 202 here, then to the superclass.
     */
    @Override
    public final Dialog onCreateDialog(int id) {
        AlertDialog dlg;

        dlg = document.createDialog(id);

        if (dlg != null)
            return dlg;

        switch (id) {
            case 201: {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(R.string.confirm_document);
                alert.setMessage(R.string.confirm_document_confirm);
                alert.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        UserSession us = UserSession.getInstance(InvoiceEditActivity.this);

                        // With feature 16 on a sale document, confirming first applies promotions
                        // in PromoApplyActivity (result 1002), unless REVERSE_PROMOTIONS is on or
                        // the document has a parent and no setting allows promotions with one.
                        // Otherwise confirmInvoice runs directly, and the activity closes only
                        // when it returns true.
                        if (us.hasFeature(16) && SoundPlayer.isSaleType(document.documentType) &&
                                !us.settings.getBoolean("REVERSE_PROMOTIONS", false) &&
                                (document.parentId == 0 || us.settings.getBoolean("APPLY_PROMOTIONS_WITH_PARENT", false) || us.settings.getInt(1, "mobilvendor.edit_from_order.promos") == 1)) {
                            startActivityForResult(new Intent(InvoiceEditActivity.this, PromoApplyActivity.class)
                                    .putExtra("id", document.invoiceId), 1002);
                        } else if (InvoiceOperations.confirmInvoice(InvoiceEditActivity.this, document.invoiceId, null, -1.0)) {
                            setResult(RESULT_OK, new Intent().putExtra("id", document.invoiceId).putExtra("confirmed", true));
                            finish();
                        }
                    }
                });
                // With general.edit_later set to 1, the second button saves the document for later
                // instead of cancelling.
                if (UserSession.getInstance(this).settings.getInt(0, "general.edit_later") == 1) {
                    alert.setNegativeButton(R.string.edit_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The flag is read before the update sets sequence_incremented, so the
                            // document sequence is incremented at most once per document even if
                            // it is saved for later again.
                            boolean sequenceIncremented = DatabaseHelper.queryInt("select sequence_incremented from invoices where _id=?", new String[]{String.valueOf(document.invoiceId)}) == 1;

                            // save the status
                            ApiClient.database.beginTransaction();
                            try {
                                // The confirm date is stored as whole seconds since the epoch.
                                ApiClient.database.execSQL("update invoices set confirm_date=?,edit_later=1,sequence_incremented=1 where _id=?", new Object[]{(int) (new Date().getTime() / 1000), document.invoiceId});

                                if (!sequenceIncremented)
                                    DocumentSequence.incrementSequence(InvoiceEditActivity.this, document.documentType, null);

                                // Stock moves with the saved document: it is subtracted for
                                // sales-goal types and added for type 6, inside the same
                                // transaction as the status change.
                                if (SoundPlayer.hasSalesGoal(document.documentType)) {
                                    // discount stock
                                    InvoiceOperations.updateInventory(document.invoiceId, -1.0, true);
                                } else if (document.documentType == 6) {
                                    // add to stock
                                    InvoiceOperations.updateInventory(document.invoiceId, 1.0, true);
                                }
                                ApiClient.database.setTransactionSuccessful();
                            } finally {
                                ApiClient.database.endTransaction();
                            }

                            finish();
                        }
                    });
                } else
                    alert.setNegativeButton(R.string.cancel, null);
                return alert.create();
            }
            case 202: {
                return UiUtils.createSimpleDialog(this, getString(R.string.remove), getString(R.string.remove_confirm), R.string.remove, R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity closes with updated=true only when deleteInvoice succeeds.
                        if (InvoiceOperations.deleteInvoice(InvoiceEditActivity.this, document.invoiceId)) {
                            setResult(RESULT_OK, new Intent().putExtra("id", document.invoiceId).putExtra("updated", true));
                            finish();
                        }
                    }
                }, null, true);
            }
        }

        return super.onCreateDialog(id);
    }
}
