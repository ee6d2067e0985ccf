/*
 * Edits the lines of one stored sales document from inside the catalog screen inherited from
 * CatalogActivity. The InvoiceLineDialogs helper loads the document by the "id" extra, and its
 * storage, price list and customer codes then drive the catalog query. A list of the document's
 * saved lines is shown with a totals summary as its footer. Tapping a line or a catalog article
 * sets invoice.currentLine and opens a dialog. The helper's callbacks then refresh the totals, the
 * quantity button and the list. The options menu leads to header editing, confirmation (directly
 * or through the promotion screen), removal and promotions, and results go back with the id plus a
 * "confirmed" or "updated" flag.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.LayoutCursorAdapter;
import app.db.UiUtils;
import app.util.SoundPlayer;
import app.invoice.DocumentSequence;
import app.invoice.LineBuilder;
import app.invoice.InvoiceOperations;
import app.invoice.UserSession;
import app.invoice.scan.InvoiceLineDialogs;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class InvoiceEditInCatalogActivity extends CatalogActivity {

	/**
	 * Request codes that onActivityResult uses to tell which started activity has returned.
	 */
	private static final int REQ_PROMO_APPLY = 1002;
	private static final int REQ_EDIT_HEADER = 1001;
    private static final int REQ_EDIT_INFO = 1003;

    /**
     * Holds the loaded document: its header fields, its lines grouped by article code in
     * SparseArrays of LineBuilder, and the currentLine that the line dialogs act on.
     */
    public InvoiceLineDialogs invoice;
    public LayoutCursorAdapter adapter;
    public View summaryView;
    /**
     * Holds the adapter row id, not the list position, because it is the key used to fetch the
     * line from the article's SparseArray.
     */
    public int selectedPosition;
    /**
     * Set by both line callbacks. onBackPressed reports "updated" only when this is true and
     * removal-on-leave is off.
     */
    public boolean modified = false;
    /**
     * Makes onResume check for the fill-from-basket prompt only once in the life of this activity
     * instance.
     */
    public boolean firstResume = true;

    /**
     * Each button's tag holds the invoice_details _id as a string, set in bindView. The listener
     * looks up the line's article code and opens LotsActivity for it in the document's storage.
     */
    public final View.OnClickListener lotsClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            String id   = (String) v.getTag();
            String code = DatabaseHelper.queryString("select article_code from invoice_details where _id="+id, null);
            startActivity(new Intent(InvoiceEditInCatalogActivity.this, LotsActivity.class)
                    .putExtra("id", Integer.parseInt(id))
                    .putExtra("article_code", code)
                    .putExtra("storage_code", invoice.orgStorageCode));
        }
    };
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Runs first so that listView and totalButton exist before they are configured here.
        super.onCreate(savedInstanceState);
        totalButton.setVisibility(View.VISIBLE);
        summaryView = LayoutInflater.from(this).inflate(R.layout.invoice_summary, null);
        // The footer is added as not selectable, so tapping the summary never reaches the item
        // click listener.
        listView.addFooterView(summaryView, null, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position moves the cursor to find the row's article code, and the id picks
                // the line within that article. For example, a row with id 57 of article "A1"
                // resolves to linesByArticle.get("A1").get(57).
                selectedPosition = (int) id;
                adapter.getCursor().moveToPosition(position);
                invoice.currentLine = invoice.linesByArticle.get(adapter.getCursor().getString(adapter.getCursor().getColumnIndex("code"))).get(selectedPosition);
                showDialog(8102);
            }
        });
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // Only fills the menu when the cursor can move to the pressed row. Items 201–203
                // are handled in onContextItemSelected, separately from the dialog ids that use
                // the same numbers.
                if (adapter.getCursor().moveToPosition(info.position)) {
                    selectedPosition = (int) info.id;
                    invoice.currentLine = invoice.linesByArticle.get(adapter.getCursor().getString(adapter.getCursor().getColumnIndex("code"))).get(selectedPosition);
                    menu.setHeaderTitle(adapter.getCursor().getString(adapter.getCursor().getColumnIndex("description")));
                    menu.add(0, 201, 0, R.string.edit);
                    menu.add(0, 202, 0, R.string.info);
                    menu.add(0, 203, 0, R.string.comment);
                }
            }
        });
        invoice = new InvoiceLineDialogs(InvoiceEditInCatalogActivity.this, getIntent().getIntExtra("id", 0));
        // onAccept only marks the document changed and reloads the lines list when viewMode is 1.
        // onReject also recomputes the footer totals and the quantity button, for changes that
        // alter amounts.
        invoice.callback = new InvoiceLineDialogs.LineCallback() {
            @Override
            public final void onAccept() {
                modified = true;
                if (viewMode == 1) restartLoader();
            }
            @Override
            public final void onReject() {
                modified = true;
                updateTotals();
                updateQuantityView();
                if (viewMode == 1) restartLoader();
            }
        };
        // Lines saved or removed anywhere (line dialog, promotions) show at once.
        invoice.listener = new InvoiceLineDialogs.LinesListener() {
            @Override
            public void onLinesChanged() {
                // Saved or removed lines change amounts, so they take the onReject path, which
                // refreshes totals. A comment change only needs the onAccept refresh.
                invoice.callback.onReject();
            }

            @Override
            public void onCommentChanged() {
                invoice.callback.onAccept();
            }
        };
        // These codes must be copied before loadCatalog so the catalog query uses the document's
        // storage, price list and customer. loadCatalog returns early while invoice is null, so
        // catalog loading only takes effect once invoice is set.
        storageCode = invoice.orgStorageCode;
        priceListCode = invoice.priceListCode;
        customerCode = invoice.customerCode;
        loadCatalog();
        // Requires summaryView, inflated above. It reads only invoice fields and its lines, so it
        // works before the adapter exists.
        updateTotals();
        adapter = new LayoutCursorAdapter(this, R.layout.article_in_invoice_item) {
            @Override
            public final void buildSelection(StringBuilder sb, ArrayList args) {
                // Joins the document's lines to their articles, with the invoice id bound as a
                // parameter. The sort column comes from the "general.articles_sort_column"
                // setting, defaulting to description.
                sb.append("select a.*,b.code,b.description,b.pres_code,b.lot_type");
                sb.append(" from invoice_details a");
                sb.append(" inner join articles b on b.code=a.article_code");
                sb.append(" where a.invoice_id=?");
                args.add(String.valueOf(invoice.invoiceId));
                sb.append(" order by b."+UserSession.getInstance(InvoiceEditInCatalogActivity.this).settings.getString("general.articles_sort_column", "description"));
            }

            @Override
            public final void bindView(View view, Context context, Cursor cursor) {
                TextView codeView   = (TextView) view.findViewById(R.id.codeView);
                TextView nameView   = (TextView) view.findViewById(R.id.descriptionView);
                TextView amountView = (TextView) view.findViewById(R.id.amountView);
                TextView qtyView    = (TextView) view.findViewById(R.id.quantityView);
                TextView promoView  = (TextView) view.findViewById(R.id.promoView);
                View     defineLotsButton = (Button) view.findViewById(R.id.defineLotsBtn);
                nameView.setText(cursor.getString(cursor.getColumnIndex("description")));
                codeView.setText(cursor.getString(cursor.getColumnIndex("code")));
                DecimalFormat currencyFormat = ApiClient.currencyFormat;
                // Shows price times quantity with no discount applied; for example 2.5 × 4 shows
                // 10 in the currency format.
                amountView.setText(currencyFormat.format(cursor.getDouble(cursor.getColumnIndex("price")) * cursor.getDouble(cursor.getColumnIndex("quantity"))));
                qtyView.setText(ApiClient.threeDecimalFormat.format(cursor.getDouble(cursor.getColumnIndex("quantity")))+" "+cursor.getString(cursor.getColumnIndex("unit_code")));
                double discountP = cursor.getDouble(cursor.getColumnIndex("discount_p"));
                // A zero discount hides the badge. With discount_p 15, types 6 and 31 show 85 and
                // all other types show -15.
                if (discountP == 0) {
                    promoView.setVisibility(View.GONE);
                } else {
                    // document types 6 and 31 show the remaining percentage instead of the discount
                    promoView.setText(invoice.documentType == 6 || invoice.documentType == 31 ? ApiClient.percentFormat.format(100 - discountP) : ApiClient.percentFormat.format(-discountP));
                    promoView.setVisibility(View.VISIBLE);
                }
                // Joins the comment, the reason and, when bit 1 of features is set, the
                // product-exchange label, separated by ", ". For example, comment "late" plus the
                // exchange bit gives "late, " followed by the label. An empty result hides the
                // view.
                StringBuilder sb = new StringBuilder(cursor.isNull(cursor.getColumnIndex("comment")) ? "": cursor.getString(cursor.getColumnIndex("comment")));
                if (!cursor.isNull(cursor.getColumnIndex("reason"))) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(cursor.getString(cursor.getColumnIndex("reason")));
                }
                if ((cursor.getInt(cursor.getColumnIndex("features")) & 1) == 1) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(getString(R.string.product_exchange));
                }
                UiUtils.setTextOrHideView((TextView) view.findViewById(R.id.commentView), sb.toString());
                int lotType = cursor.getInt(cursor.getColumnIndex("lot_type"));
                // Lot types 2 and 3 get the lots button only when the document allows lots. Both
                // branches set visibility because list rows are recycled and would otherwise keep
                // a previous row's state.
                if ((lotType == 3 || lotType == 2) && invoice.allowLots) {
                    defineLotsButton.setVisibility(View.VISIBLE);
                    defineLotsButton.setTag(cursor.getString(cursor.getColumnIndex("_id")));
                    defineLotsButton.setOnClickListener(lotsClickListener);
                } else {
                    defineLotsButton.setVisibility(View.GONE);
                }
            }
        };
        listView.setAdapter(adapter);
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        // The line helper gets the first chance at every dialog id, and only ids it returns null
        // for fall through to this switch.
        AlertDialog dialog = invoice.createDialog(id);
        if (dialog != null) {
            return dialog;
        }
        switch (id) {
            case 201: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.confirm_document);
                builder.setMessage(R.string.confirm_document_confirm);
                builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        UserSession userSession = UserSession.getInstance(InvoiceEditInCatalogActivity.this);
                        // Promotions are applied before confirming only if feature 16 is on, the
                        // document is an order type, REVERSE_PROMOTIONS is off, and the document
                        // either has no parent or one of the two parent settings allows it. That
                        // screen's OK result then confirms and finishes in onActivityResult.
                        if (userSession.hasFeature(16)
                                && SoundPlayer.isOrderType(invoice.documentType)
                                && !userSession.settings.getBoolean("REVERSE_PROMOTIONS", false)
                                && (invoice.parentId == 0 || userSession.settings.getBoolean("APPLY_PROMOTIONS_WITH_PARENT", false)
                                    || userSession.settings.getInt(1, "mobilvendor.edit_from_order.promos") == 1)) {
                            startActivityForResult(new Intent(InvoiceEditInCatalogActivity.this, PromoApplyActivity.class)
                                    .putExtra("id", invoice.invoiceId), REQ_PROMO_APPLY);
                        } else {
                            // Confirms directly. The activity closes with "confirmed" only when
                            // confirmInvoice returns true, and otherwise stays open.
                            if (InvoiceOperations.confirmInvoice(InvoiceEditInCatalogActivity.this, invoice.invoiceId, null, -1.0)) {
                                setResult(Activity.RESULT_OK, new Intent().putExtra("id", invoice.invoiceId).putExtra("confirmed", true));
                                finish();
                            }
                        }
                    }
                });
                // With "general.edit_later" set to 1, the negative button saves the document for
                // later instead of just cancelling.
                if (UserSession.getInstance(this).settings.getInt(0, "general.edit_later") == 1) {
                    builder.setNegativeButton(R.string.edit_later, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // The flag is read before the transaction so the document sequence is
                            // incremented at most once per document, even if it is saved for later
                            // several times.
                            boolean sequenceIncremented = DatabaseHelper.queryInt("select sequence_incremented from invoices where _id=?", new String[] { String.valueOf(invoice.invoiceId) }) == 1;
                            ApiClient.database.beginTransaction();
                            try {
                                // Stamps confirm_date in whole seconds since the epoch and sets
                                // both flags. Doing this in the same transaction as the sequence
                                // increment means both commit or neither does.
                                ApiClient.database.execSQL("update invoices set confirm_date=?,edit_later=1,sequence_incremented=1 where _id=?",
                                        new Object[] { (int) (new Date().getTime() / 1000L), invoice.invoiceId });
                                if (!sequenceIncremented) {
                                    DocumentSequence.incrementSequence(InvoiceEditInCatalogActivity.this, invoice.documentType, null);
                                }
                                ApiClient.database.setTransactionSuccessful();
                            } finally {
                                ApiClient.database.endTransaction();
                            }
                            // Finishes without setResult, unlike the confirm and remove paths.
                            finish();
                        }
                    });
                } else {
                    builder.setNegativeButton(R.string.cancel, null);
                }
                return builder.create();
            }
            case 202: {
                DialogInterface.OnClickListener removeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The activity closes with "updated" only when deleteInvoice reports
                        // success.
                        if (InvoiceOperations.deleteInvoice(InvoiceEditInCatalogActivity.this, invoice.invoiceId)) {
                            setResult(Activity.RESULT_OK, new Intent().putExtra("id", invoice.invoiceId).putExtra("updated", true));
                            finish();
                        }
                    }
                };
                String title = getString(R.string.remove);
                String message = getString(R.string.remove_confirm);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.remove, removeListener);
                builder.setNegativeButton(R.string.cancel, null);
                return builder.create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public final void onBackPressed() {
        // Enabled by default. Leaving then asks whether to keep editing or remove the document,
        // and the listener passed here handles removal.
        if (UserSession.getInstance(this).settings.getBoolean("DOCUMENT.REMOVE_ON_LEAVE", true)) {
            UiUtils.createSimpleDialog(this, getString(R.string.editing), getString(R.string.continue_to_edit_or_remove_document_fmt, invoice.invoiceCode), R.string.continue_to_edit, R.string.remove, null, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int i) {
                    // A document whose sequence number has already been taken cannot be removed;
                    // the same check guards menu item 205.
                    if (DatabaseHelper.queryInt("select sequence_incremented from invoices where _id=?", new String[] { String.valueOf(invoice.invoiceId) }) == 1) {
                        UiUtils.showErrorDialog(InvoiceEditInCatalogActivity.this, getString(R.string.remove_sequence_violation));
                    } else {
                        showDialog(202);
                    }
                }
            }, true).show();
        } else {
            // Without the leave prompt the activity just closes, returning a result only if a line
            // callback marked the document as changed.
            if (modified) {
                setResult(Activity.RESULT_OK, new Intent().putExtra("id", invoice.invoiceId).putExtra("updated", modified));
            }
            super.onBackPressed();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            // first resume of an empty document while the basket has items
            if (UserSession.getInstance(this).settings.getBoolean("basket.fill_from_basket", true)
                    && invoice.linesByArticle.size() == 0
                    && invoice.merchByArticle.size() > 0
                    && SoundPlayer.isOrderType(invoice.type)) {
                showDialog(8101);
            }
        }
    }

    @Override
    public final void loadCatalog() {
        // Guards calls made before invoice is built. After the base load, the price list and stock
        // mode are taken from the document again.
        if (invoice == null) return;
        super.loadCatalog();
        priceListCode = invoice.priceListCode;
        stockMode = invoice.orgStorageType;

        setTitle(getString(R.string.edit)+" "+SoundPlayer.getDocumentTypeName(this, invoice.documentType)+" "+invoice.invoiceCode);
    }
    @Override
    public final void appendClause(StringBuilder sb, ArrayList where, int type) {
        // existen precios asociados con la fecha de creacion del documento
        if (type == 1) {
            // For type 1, only articles with a price in the document's price list that is valid on
            // its creation date are joined. The date is formatted with ApiClient.dateFormatIso.
            sb.append(" inner join article_prices b on b.article_code=a.code and b.unit_code=a.unit_code and b.price_list_code=? and (? between b.valid_from and b.valid_to)");
            where.add(invoice.priceListCode);
            where.add(ApiClient.dateFormatIso.format(ApiClient.dateFromTimestamp(invoice.createDate)));

            // The inventory join, with its storage parameter, is added only for storage types that
            // use inventory.
            if (SoundPlayer.usesInventory(invoice.orgStorageType)) {
                sb.append(" inner join inventory c on c.article_code=a.code and c.storage_code=?");
                where.add(invoice.orgStorageCode);
            }
        } else if (type == 2) {
            if (SoundPlayer.usesInventory(invoice.orgStorageType)) {
                // For type 2, this adds a sort key that puts articles with stock above their
                // reserved amount first. It ends with a comma, so the caller must append further
                // sort keys after it.
                sb.append("c.stock-c.reserved>0 desc,");
            }
        }
    }

    /**
     * Writes the document totals to the total button and the footer summary.
     */
    public final void updateTotals() {
        totalButton.setText(ApiClient.currencyFormat.format(invoice.total));

        // Gross is summed from the in-memory lines as price times quantity, while the other
        // figures are read from invoice fields. For example, lines of 3 × 2.00 and 1 × 5.00 give a
        // gross of 11.00.
        double gross = 0;
        for (SparseArray<LineBuilder> lines : invoice.linesByArticle.values()) {
            for (int i = 0; i < lines.size(); i++) {
                LineBuilder line = lines.valueAt(i);
                double price = line.getDouble("price", 0);
                gross += price * line.getDouble("quantity", 0);
            }
        }
        ((TextView) summaryView.findViewById(R.id.totalBrutoView)).setText(ApiClient.currencyFormat.format(gross));
        ((TextView) summaryView.findViewById(R.id.discountPromoView)).setText(ApiClient.currencyFormat.format(invoice.promoDiscount));
        ((TextView) summaryView.findViewById(R.id.discountLabel)).setText(ApiClient.percentFormat.format(invoice.discountPercent)+" "+getString(R.string.discount));
        ((TextView) summaryView.findViewById(R.id.discountView)).setText(ApiClient.currencyFormat.format(invoice.discountAmount));
        ((TextView) summaryView.findViewById(R.id.taxableBaseView)).setText(ApiClient.currencyFormat.format(invoice.subtotalTaxable));
        ((TextView) summaryView.findViewById(R.id.nonTaxableBaseView)).setText(ApiClient.currencyFormat.format(invoice.subtotalNonTaxable));
        ((TextView) summaryView.findViewById(R.id.subtotalView)).setText(ApiClient.currencyFormat.format(invoice.subtotal));
        ((TextView) summaryView.findViewById(R.id.taxesView)).setText(ApiClient.currencyFormat.format(invoice.taxes));
        ((TextView) summaryView.findViewById(R.id.otherChargesView)).setText(ApiClient.currencyFormat.format(invoice.otherCharges));

        String total = ApiClient.currencyFormat.format(invoice.total);
        // Shown only for document types with a sales goal and a goal above zero. A total of 120
        // against a goal of 100 shows green "/ 100", and a total of 80 shows it in red.
        if (SoundPlayer.hasSalesGoal(invoice.documentType) && invoice.goalPerSale > 0) {
            StringBuilder sb = new StringBuilder(total);
            sb.append(" <font color='");
            sb.append(invoice.total >= invoice.goalPerSale ? "green" : "red");
            sb.append("'><small>");
            sb.append("/ ").append(ApiClient.currencyFormat.format(invoice.goalPerSale));
            sb.append("</small></font>");
            ((TextView) summaryView.findViewById(R.id.totalView)).setText(ApiClient.fromHtml(sb.toString()));
        } else {
            ((TextView) summaryView.findViewById(R.id.totalView)).setText(total);
        }
    }
    /**
     * Shows on infoButton how much of the selected catalog article is already in the document.
     */
    public final void updateQuantityView() {
        // No selection, or an article whose kind is not 0, shows "-".
        if (selectedArticle == null || selectedArticle.kind != 0) {
            infoButton.setText("-");
            return;
        }
        // Sums the quantity of the article and of any articles whose parent_code is its code, and
        // takes the highest discount among them.
        Cursor c = ApiClient.database.rawQuery(
                "select sum(a.quantity),max(a.discount_p) from invoice_details a inner join articles b on b.code=a.article_code where a.invoice_id=? and (b.code=? or b.parent_code=?)",
                new String[] { String.valueOf(invoice.invoiceId), selectedArticle.code, selectedArticle.code });
        double quantity = 0;
        double maxDiscount = 0;
        // The aggregate returns one row even when no lines match. Its null sums are then read as
        // 0, which leads to the "order" label.
        if (c.moveToNext()) {
            quantity = c.getDouble(0);
            maxDiscount = c.getDouble(1);
        }
        c.close();
        if (quantity > 0) {
            // For example, quantities 2 and 3 with discounts 0 and 10 show 5 in three decimals
            // followed by 10 as a percentage.
            String text = ApiClient.threeDecimalFormat.format(quantity);
            if (maxDiscount > 0) text += ", "+ApiClient.percentFormat.format(maxDiscount);
            infoButton.setText(text);
        } else {
            infoButton.setText(getString(R.string.order));
        }
    }

    @Override
    public final void setSelectedArticle(CatalogItem item) {
        // The quantity button is refreshed each time the selection changes.
        super.setSelectedArticle(item);
        updateQuantityView();
    }
    @Override
    public final void setViewMode(int mode) {
        super.setViewMode(mode);
        // Mode 1 is the one that shows the lines list, so its loader is reloaded on entry.
        if (mode == 1) {
            restartLoader();
        }
    }
    @Override
    public final void showArticleDialog(CatalogItem item) {
        // fill-in defaults and store currentLine
        SparseArray<LineBuilder> lines = invoice.linesByArticle.get(item.code);
        // An article with no lines gets a blank LineBuilder with its code and the unit_code from
        // articles. Otherwise valueAt(0) opens its line with the smallest key, since SparseArray
        // keeps keys sorted.
        if (lines == null || lines.size() == 0) {
            String articleCode  = item.code;
            String unitCode     = DatabaseHelper.queryString("select unit_code from articles where code=?", new String[] { articleCode });
            LineBuilder line = new LineBuilder(invoice, (Cursor) null);
            line.putString("article_code", articleCode);
            line.putString("unit_code", unitCode);
            invoice.currentLine = line;
        } else {
            invoice.currentLine = lines.valueAt(0);
        }

        showDialog(8102);
    }
    public final void restartLoader() {
        // Uses loader id 1 with the lines adapter as callbacks, so repeat calls rerun the lines
        // query.
        if (adapter == null) getSupportLoaderManager().initLoader(1, null, adapter);
        else getSupportLoaderManager().restartLoader(1, null, adapter);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful promotion application has already confirmed the document, so the activity
        // closes with the "confirmed" flag.
        if (requestCode == REQ_PROMO_APPLY && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("id", invoice.invoiceId).putExtra("confirmed", true));
            finish();
        } else if (requestCode == REQ_EDIT_INFO && resultCode == Activity.RESULT_OK) {
            // The document is reloaded, and the catalog is rebuilt because loadCatalog takes the
            // price list and stock mode from it.
            invoice.loadInvoice();
            if (viewMode == 1) {
                restartLoader();
            }
            loadCatalog();
        } else if (requestCode == REQ_EDIT_HEADER && resultCode == Activity.RESULT_OK) {
            // After a header edit the document is reloaded and only the totals are redrawn, not
            // the catalog.
            invoice.loadInvoice();
            if (viewMode == 1) {
                restartLoader();
            }
            updateTotals();
        }
        // The base class sees every result, including the ones handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // Edit opens the same line dialog as a tap, and info and comment open their own line
        // dialogs. Each acts on the currentLine set when the menu was built.
        switch (item.getItemId()) {
            case 201:
                showDialog(8102);
                break;
            case 202:
                showDialog(8105);
                break;
            case 203:
                showDialog(8103);
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // These ids use the same numbers as the context menu but come back through
        // onOptionsItemSelected.
        menu.add(0, 203, 0, R.string.edit_header);
        menu.add(0, 204, 0, R.string.confirm);
        menu.add(0, 205, 0, R.string.remove);
        if (UserSession.getInstance(this).hasFeature(16)) {
            menu.add(0, 206, 0, R.string.promotions);
        }
        return true;
    }
    @Override
    public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case 203:
                startActivityForResult(new Intent(this, InvoiceHeaderEditActivity.class)
                        .putExtra("id", invoice.invoiceId), REQ_EDIT_HEADER);
                break;
            case 204:
                showDialog(201);
                break;
            case 205:
                // Removal is refused once the document's sequence has been incremented, as on back
                // press.
                if (DatabaseHelper.queryInt("select sequence_incremented from invoices where _id=?", new String[] { String.valueOf(invoice.invoiceId) }) == 1) {
                    UiUtils.showErrorDialog(this, getString(R.string.remove_sequence_violation));
                } else {
                    showDialog(202);
                }
                break;
            case 206:
                // Opened without a request code, so no result from it is handled here.
                startActivity(new Intent(this, PromosActivity.class)
                        .putExtra("customer_code", invoice.customerCode)
                        .putExtra("customer_address_code", invoice.customerAddressCode)
                        .putExtra("invoice_id", invoice.invoiceId));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onPrepareDialog(int id, Dialog dialog) {
        // The line helper fills its own dialogs before the base class prepares them.
        invoice.fillDialog(id, dialog);
        super.onPrepareDialog(id, dialog);
    }
}
