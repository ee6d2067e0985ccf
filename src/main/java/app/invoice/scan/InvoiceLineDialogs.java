/*
 * Builds and runs the dialogs for editing one invoice's lines, such as a line's unit, price,
 * quantity, discounts, reason, refund, lot and comment. It also loads the invoice header, lines,
 * article reasons, tax replacements, discount-policy rules and customer basket from the local
 * SQLite database. The constructor calls loadInvoice to fill the shared public state. createDialog
 * inflates a dialog for a numeric id, wires the text watchers and stores weak references to its
 * views. fillDialog loads the article named by currentLine and calls refreshDialog, which paints
 * prices, units, quantities, discounts and stock. The watchers keep quantity, discount amount,
 * discount percent and profit fields in step, and the recalculating, syncingQuantity and
 * syncingDiscount flags stop them from re-entering each other. currentLine must be set before
 * fillDialog is called.
 */
package app.invoice.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvonix.mobilesales2.ImageActivity;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.ScanActivity;
import com.velvonix.mobilesales2.components.RightDrawableEditText;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.invoice.Article;
import app.invoice.BasketItem;
import app.invoice.CustomerUtil;
import app.invoice.DiscountRule;
import app.invoice.IdItem;
import app.invoice.LineBuilder;
import app.invoice.OptionItem;
import app.invoice.PriceInfo;
import app.invoice.TaxOverride;
import app.invoice.UserSession;
import config.Preferences;
import app.util.SoundPlayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one invoice's editing state in public fields. It passes itself to the listener classes
 * built in createDialog, so those classes read and change the same fields.
 */
public final class InvoiceLineDialogs {
    /**
     * Local invoices._id that every query in loadInvoice and nextComboId filters on.
     */
    public final int invoiceId;
    public final Activity activity;
    public final Preferences settings;

    /**
     * Line being edited by the open dialog. An id of 0 means the line is not saved yet, and
     * refreshDialog then prefills its quantity from the basket and picks a default discount.
     */
    public LineBuilder currentLine = null;

    public String invoiceCode;
    /**
     * loadInvoice reads documentType and type from the same invoices.type column. Most settings
     * keys and the refund and sale branches key off documentType.
     */
    public int documentType;
    /**
     * Date of the invoice. It selects which article_prices row is valid, both in the unit query of
     * fillDialog and in Article.getPriceInfo.
     */
    public int createDate;
    public int type;
    public int concept;

    public String customerCode;
    public String customerAddressCode;
    public String orgStorageCode;
    public String destStorageCode;
    /**
     * Storage types come from left joins on storages and are 0 when a storage code is missing. A
     * destination type of 4 makes refunds default to the article's refund percent instead of 100.
     */
    public int orgStorageType;
    public int destStorageType;

    public String customerGroupCode;
    public String businessTypeCode;
    public String priceListCode;
    public String sequenceCode;
    public String invoiceTypeCode;
    public String paymentMethod;
    public String subchannelCode;
    public String taxReplacementCode;

    /**
     * Header-level discount and totals are copied from the invoices row as stored; nothing in this
     * class recomputes them.
     */
    public double discountPercent;
    public double discountAmount;

    /**
     * parentType comes from a self-join on the parent invoice. A type 1 invoice whose parent has
     * type 2 may be made read-only through canEdit.
     */
    public int parentId;
    public int parentType;

    /**
     * Vehicle assigned through the invoice_params row coded VEHICLE, with the vehicle's max_weight
     * carried as the option value.
     */
    public OptionItem vehicle;

    // Weak reference to the currently open dialog
    public WeakReference<Dialog> dialog;

    /**
     * Update button of the line dialog, captured in fillDialog before the dialog is filled.
     */
    public WeakReference<Button> positiveButton;

    // Products
    public Article article = null;

    /**
     * Sign of the currency sorted first by is_default, or an empty string when the currencies
     * table gives none.
     */
    public String currencySign;

    public double otherCharges;
    public double promoDiscount;
    public double subtotal;
    public double subtotalTaxable;
    public double subtotalNonTaxable;
    public double taxes;
    public double total;

    /**
     * Customer's goal per sale, taken from the customers join.
     */
    public double goalPerSale;

    // Basket config
    public final int basketType;
    /**
     * Basket items by article code. It is filled only for sale documents with a customer, and when
     * basketType is 1 its quantities are turned into suggested inventory.
     */
    public final HashMap<String, BasketItem> merchByArticle = new HashMap<String, BasketItem>();

    /**
     * Lines grouped by article code, and within each article keyed by line id, so one article can
     * hold several lines.
     */
    public final HashMap<String, SparseArray<LineBuilder>> linesByArticle = new HashMap<String, SparseArray<LineBuilder>>();
    /**
     * Holds one reason per article code; when the table has several rows for an article, the last
     * one read wins.
     */
    public final HashMap<String, IdItem> reasonsByArticle = new HashMap<String, IdItem>();
    /**
     * Maps an original tax code to the tax that replaces it. It is null when the invoice has no
     * tax replacement code, and the tax helpers then receive null.
     */
    public HashMap<String, TaxOverride> taxesByCode;
    /**
     * Mode string compared against "enabled", "0_or_100", "policy" and "disabled". loadInvoice
     * forces it to "disabled" whenever a discount policy is present.
     */
    public String discountPerItemMode;
    public String discountPolicyCode;
    public String paymentFilterCode;
    /**
     * Value of the SALE.EXCHANGE setting. Only when it is true can the exchange checkbox stay
     * visible.
     */
    public final boolean sessionFlag;
    public boolean loaded;
    public boolean canEdit;
    public boolean realQuantity;
    public boolean hideQuantity;
    public boolean inventoryAlt;
    public boolean discountAmountEnabled;
    public boolean priceDiscountCalc;
    public boolean showInventory;
    public boolean newLine;
    public boolean applyDiscountToPrice;
    public boolean optionFlag;
    public boolean reasonRequired;
    public boolean allowLots;
    public boolean allowZeroQuantity;
    public boolean comboDiscount;
    public boolean multiStorage;
    public boolean showProfit;
    /**
     * Up to three rules, one for each group of the discount policy whose status is non-zero. The
     * list is rebuilt on each loadInvoice.
     */
    public final ArrayList<DiscountRule> discountRules;
    // "0" followed by the ids of the articles whose customer filters don't match this customer
    public String articleFilter = "0";
    /**
     * True for sale documents. It limits the unit buttons to units with article_units.sale equal
     * to 1.
     */
    public boolean saleMode;
    // With checkUnitSale, a unit whose article_units.sale is 0 cannot be sold.
    public boolean checkUnitSale = true;
    // Combo articles are expanded into their component lines.
    public boolean expandCombos = true;
    // Set by the scan button: the next scan goes to the comment field.
    public boolean priceEditable;

    public LineCallback callback = null;
    public LinesListener listener = null;

    /**
     * Told after a line save or delete changed the lines, or only a comment.
     */
    public interface LinesListener {
        void onLinesChanged();

        void onCommentChanged();
    }

    /** Non-zero when the lines are checked against the stock; documents that take stock out. */
    public final int stockMode() {
        return SoundPlayer.requiresInventory(documentType) ? 1 : 0;
    }

    public abstract static class LineCallback {
        public abstract void onAccept();

        public abstract void onReject();
    }

    /**
     * settings must be assigned before loadInvoice runs, because loadInvoice reads many keys from
     * it; basketType and sessionFlag are final, so they are read here once.
     */
    public InvoiceLineDialogs(Activity activity, final int invoiceId) {
        this.invoiceId = invoiceId;
        this.activity = activity;
        this.settings = UserSession.getInstance(activity).settings;
        this.basketType = settings.getInt(0, "basket.type");
        this.sessionFlag = settings.getBoolean("SALE.EXCHANGE", false);
        this.discountRules = new ArrayList<DiscountRule>();
        loadInvoice();
    }

    /**
     * Set while recalcDiscountAmount writes a field, so discount watchers fired by that write skip
     * a second recalculation.
     */
    public boolean recalculating;
    /**
     * Guards the pair of quantity fields against echoing each other. refreshDialog also sets it
     * while it fills the fields.
     */
    public boolean syncingQuantity;
    /**
     * Guards the new-price and new-discount pair in the price calculator dialog.
     */
    public boolean syncingDiscount;
    /**
     * Cached reason list for the reason picker. It is built once on the first request, with a
     * "none" entry at index 0.
     */
    public ArrayList<OptionItem> reasonItems = null;

    /**
     * Each unit button carries its unit code as a tag. Clicking the selected unit does nothing;
     * another unit is stored on the line, and refreshDialog(true) reloads the list price for that
     * unit instead of keeping the line's price.
     */
    public final View.OnClickListener unitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String unitCode = (String) v.getTag();
            if (unitCode.equals(currentLine.getString("unit_code", ""))) return;
            currentLine.putString("unit_code", unitCode);
            refreshDialog(true);
        }
    };

    public final TextWatcher priceWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Works only while the gross price view is alive and an article is loaded; the price
            // edit is reached through its weak reference without a check.
            if (grossPriceView != null && grossPriceView.get() != null && article != null) {
                double price = 0.0;
                // A negative typed price counts as 0. Text that fails to parse leaves price at 0,
                // so the gross label then shows only the taxes on a zero price and the colour
                // stays as it was.
                try {
                    // this is just to show a red label when price is below/above limit
                    price = Math.max(0, Double.parseDouble(s.toString()));
                    // Both limits are percentages of the unit's list price, rounded to
                    // ARTICLE.PRICE.SCALE decimals (default 2). Example: a list price of 10 with
                    // limits of 90 and 120 gives 9.00 and 12.00, so 8.5 turns red and 11 stays
                    // black. A limit of -1 is switched off.
                    final double lowLimitPrice = ApiClient.roundScale(settings.getInt(2, "ARTICLE.PRICE.SCALE"),
                            0.01 * article.baseQuantity * article.valueLowLimitPercent);
                    final double highLimitPrice = ApiClient.roundScale(settings.getInt(2, "ARTICLE.PRICE.SCALE"),
                            0.01 * article.baseQuantity * article.valueHighLimitPercent);
                    if ((article.valueLowLimitPercent != -1.0 && price < lowLimitPrice) || (article.valueHighLimitPercent != -1.0 && price > highLimitPrice))
                        priceEdit.get().setTextColor(Color.RED);
                    else
                        priceEdit.get().setTextColor(Color.BLACK);
                } catch (Exception ignored) {
                }
                // Gross price is the typed unit price plus the taxes Article.computeTaxes gives
                // for quantity 1, using the invoice's tax replacements.
                grossPriceView.get().setText(ApiClient.amountFormat.format(price + Article.computeTaxes(activity, price, 1,
                        article.code, customerCode, taxesByCode)));
                if (discountAmountEnabled) recalcDiscountAmount();
                if (showProfit) recalcProfit();
            }
        }
    };

    public WeakReference<TextView> stockView = null;
    public WeakReference<TextView> stockLoadingView = null;
    public WeakReference<TextView> grossPriceView = null;
    public WeakReference<EditText> priceEdit = null;
    public WeakReference<EditText> quantityEdit = null;
    public WeakReference<EditText> discountEdit = null;
    public WeakReference<EditText> discountAmountEdit = null;
    public WeakReference<EditText> profitEdit = null;
    public WeakReference<EditText> newPriceEdit = null;
    public WeakReference<EditText> newDiscountEdit = null;
    public WeakReference<EditText> commentEdit = null;
    public WeakReference<CheckBox> exchangeCheckBox;

    public final TextWatcher quantityDiscountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Combo articles (type 2) and a disabled quantity field skip discount rule evaluation
            // entirely.
            if (article == null || article.type == 2) return;
            if (quantityEdit == null || quantityEdit.get() == null || !quantityEdit.get().isEnabled()) return;

            double quantity = 0;
            try {
                // Quantity is turned into base units by the line's factor, for example 3 packs at
                // factor 12 give 36. A missing factor defaults to 0 here, and unparsable text
                // leaves the quantity at 0.
                quantity = UiUtils.getNumber(quantityEdit.get(), article.quantityIsFloat) *
                        currentLine.getDouble("factor", 0);
            } catch (Exception ignored) {
            }

            // Rules are evaluated only when the invoice has a discount policy and the line lacks
            // feature 2048. Writing a rule's input fires discountValueWatcher, which recombines
            // the total percent.
            if (!ApiClient.isEmpty(discountPolicyCode) && !currentLine.hasFeature(2048)) {
                for (int i = 0; i < discountRules.size(); i++) {
                    final DiscountRule r = (DiscountRule) discountRules.get(i);
                    if (r.codeInput == null || r.codeInput.get() == null) continue;

                    // In mode 1 the rule's value is forced to the discount found for this
                    // customer, article and quantity, or to 0 when none is found.
                    if (r.mode == 1) {
                        final OptionItem discountItem = r.findDiscount(activity, customerCode, customerGroupCode,
                                businessTypeCode, subchannelCode, priceListCode, paymentMethod, article, quantity);
                        final double discountValue = discountItem == null ? 0 : discountItem.value;
                        r.codeInput.get().setText(ApiClient.flexDecimalFormat.format(discountValue));
                    } else if (r.mode == 2) {
                        final OptionItem discountItem = r.findDiscount(activity, customerCode, customerGroupCode,
                                businessTypeCode, subchannelCode, priceListCode, paymentMethod, article, quantity);
                        // In mode 2 the found value is a ceiling that the user may type up to, and
                        // the label shows it.
                        final double maxDiscountPercent = discountItem == null ? 0 : discountItem.value;

                        boolean error = false;
                        double discountPercent = 0;
                        try {
                            discountPercent = UiUtils.getDoubleOrDefault(r.codeInput.get(), 0);
                        } catch (Exception ignored) {
                            error = true;
                        }

                        if (r.labelView != null && r.labelView.get() != null) {
                            r.labelView.get().setText((r.priority + 1) + ". " +
                                    activity.getString(R.string.discount_pct) + " (" +
                                    activity.getString(R.string.max_fmt, ApiClient.percentFormat.format(maxDiscountPercent)) +
                                    "), " + r.name);
                        }
                        // An entry above the ceiling is cut back to it, and text that cannot be
                        // read is reset to 0. Example: with a ceiling of 5, typing 7 becomes 5.
                        if (discountPercent > maxDiscountPercent || error) {
                            r.codeInput.get().setText(ApiClient.flexDecimalFormat.format(
                                    discountPercent > maxDiscountPercent ? maxDiscountPercent : 0));
                        }
                    }
                }
            }

            // recalculating is checked so that a setText done inside recalcDiscountAmount does not
            // start another pass.
            if (discountAmountEnabled && !recalculating) recalcDiscountAmount();
            if (showProfit) recalcProfit();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public final TextWatcher discountValueWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Discount rule values changed: recalculate the total discount percent.
            double totalDiscount = 0;
            // Starts from 0 and folds every rule input that is still alive into one percent
            // through CustomerUtil.combineDiscounts. An input that cannot be read counts as 0.
            for (int i = 0; i < discountRules.size(); i++) {
                final DiscountRule r = (DiscountRule) discountRules.get(i);
                if (r.codeInput == null || r.codeInput.get() == null) continue;

                double v = 0;
                try {
                    v = UiUtils.getDoubleOrDefault(r.codeInput.get(), 0);
                } catch (Exception ignored) {
                }
                // Multiple discounts combination formula.
                totalDiscount = CustomerUtil.combineDiscounts(activity, totalDiscount, v);
            }

            // Writing the combined percent fires discountWatcher, which then refreshes the
            // discount amount and profit.
            if (discountEdit != null && discountEdit.get() != null)
                discountEdit.get().setText(ApiClient.twoDecimalFormat.format(totalDiscount));
            if (showProfit) recalcProfit();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public final TextWatcher discountWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Skips when the discount field is disabled, as refreshDialog makes it for locked
            // lines, so programmatic text there does not move the amount.
            if (article != null && discountEdit != null && discountEdit.get() != null && discountEdit.get().isEnabled()) {
                if (discountAmountEnabled && !recalculating) recalcDiscountAmount();
                if (showProfit) recalcProfit();
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    public final TextWatcher discountAmountWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Typing an amount makes recalcDiscountAmount write the percent field, and the
            // recalculating flag stops discountWatcher from writing the amount back.
            if (article != null && discountAmountEdit != null && discountAmountEdit.get() != null && discountAmountEdit.get().isEnabled()) {
                if (discountAmountEnabled) recalcDiscountAmount();
                if (showProfit) recalcProfit();
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    public final TextWatcher newPriceWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // newPriceEdit changed: calc newDiscountEdit
            if (syncingDiscount) return; // prevent recursion

            double discountPercent = 0.0;
            try {
                // Discount is the new price's drop below the list price, as a percent clamped to
                // 0..100. Example: a list price of 50 and a new price of 40 give 20. A price above
                // the list gives 0, and unreadable text gives 0.
                discountPercent = Math.max(Double.parseDouble(newPriceEdit.get().getText().toString()), 0.0);
                discountPercent = Math.min(Math.max((article.baseQuantity - discountPercent) * 100 / article.baseQuantity, 0.0), 100);
            } catch (Exception ignored) {
                discountPercent = 0.0;
            }
            // The flag makes newDiscountWatcher return when this write fires it, so the two fields
            // don't loop.
            syncingDiscount = true;
            try {
                newDiscountEdit.get().setText(ApiClient.twoDecimalFormat.format(discountPercent));
            } catch (Exception ignored) {
            }
            syncingDiscount = false;
        }

        public void afterTextChanged(Editable s) {
        }
    };

    public final TextWatcher newDiscountWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // newDiscountEdit changed: calc newPriceEdit
            if (syncingDiscount) return; // prevent recursion

            double newPrice = 0.0;
            try {
                final double price = article.baseQuantity;
                // New price is the list price minus the clamped percent of it. Example: a list
                // price of 50 and 20% give 40. Unreadable text, or no loaded article, gives 0.
                newPrice = price - Math.min(Math.max(Double.parseDouble(newDiscountEdit.get().getText().toString()), 0.0), 100) * price / 100;
            } catch (Exception e) {
                newPrice = 0.0;
            }
            syncingDiscount = true;
            try {
                newPriceEdit.get().setText(ApiClient.decimalFormatEnglish.format(newPrice));
            } catch (Exception ignored) {
            }
            syncingDiscount = false;
        }

        public void afterTextChanged(Editable s) {
        }
    };

    public final TextWatcher quantityWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // synchronize quantityAltEdit
            Dialog d = dialog.get();
            // Returns while refreshDialog or the alternate watcher is writing, and when the dialog
            // has been collected.
            if (syncingQuantity || d == null) return; // prevent recursion

            final EditText quantityEdit = (EditText) d.findViewById(R.id.quantityEdit);
            final EditText quantityAltEdit = (EditText) d.findViewById(R.id.quantityAltEdit);
            // Only articles with weightType 0 copy the main quantity into the alternate field, and
            // only while the alternate field is visible; the conversion uses the line factor,
            // defaulting to 1.
            if (article == null || article.weightType != 0) return;
            if (quantityAltEdit.isShown()) {
                syncingQuantity = true;
                UiUtils.setNumber(quantityAltEdit, article.convertFromBase(activity,
                        UiUtils.getNumber(quantityEdit, article.quantityIsFloat), currentLine.getDouble("factor", 1)),
                        article.altQuantityIsFloat);
                syncingQuantity = false;
            }
        }

        public void afterTextChanged(Editable s) {
        }
    };

    public final TextWatcher quantityAltWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // synchronize quantityEdit
            Dialog d = dialog.get();
            if (syncingQuantity || d == null) return; // prevent recursion

            // Unlike the main watcher, this one always converts the alternate quantity back into
            // the main field, so an article must be loaded before the alternate field changes.
            syncingQuantity = true;
            final EditText quantityEdit = (EditText) d.findViewById(R.id.quantityEdit);
            final EditText quantityAltEdit = (EditText) d.findViewById(R.id.quantityAltEdit);
            UiUtils.setNumber(quantityEdit, article.convertQuantity(activity,
                            UiUtils.getNumber(quantityAltEdit, article.altQuantityIsFloat), currentLine.getDouble("factor", 1)),
                    article.quantityIsFloat);
            syncingQuantity = false;
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Attached to the exchange checkbox and does nothing on a toggle; the box's state is set from
     * the line in refreshDialog.
     */
    public final NoOpCheckedChangeListener exchangeListener = new NoOpCheckedChangeListener();

    public final Activity getActivity() {
        return activity;
    }

    /**
     * Counts lines across all articles by summing the sizes of the per-article arrays.
     */
    public final int countLines() {
        int counter = 0;
        Iterator<SparseArray<LineBuilder>> i = linesByArticle.values().iterator();
        while (i.hasNext())
            counter += i.next().size();
        return counter;
    }

    /**
     * Next combo id for this invoice is one above the largest combo_id stored on its lines.
     */
    public final int nextComboId() {
        return DatabaseHelper.queryInt("select max(combo_id) from invoice_details where invoice_id=? and combo_id is not null",
                new String[]{String.valueOf(invoiceId)}) + 1;
    }

    /**
     * The maps are cleared first so that a reload drops lines, reasons and basket items that are
     * no longer stored.
     */
    public final void loadInvoice() {
        linesByArticle.clear();
        reasonsByArticle.clear();
        merchByArticle.clear();

        // Clears the loaded article so that views refreshed before the next fillDialog don't use
        // an article from an earlier line.
        article = null;
        comboDiscount = false;
        SQLiteDatabase db = ApiClient.database;
        // Left joins keep the invoice row when the customer, storages or parent are missing; those
        // columns then read as null or 0.
        Cursor c = db.rawQuery("select a.*,b.customer_group_code,b.business_type_code,b.subchannel_code, b.goal_per_sale," +
                "c.type as org_storage_type,d.type as dest_storage_type,e.type as parent_type from invoices a " +
                "left join customers b on b.code=a.customer_code " +
                "left join storages c on c.code=a.org_storage_code " +
                "left join storages d on d.code=a.dest_storage_code " +
                "left join invoices e on e._id=a.parent_id " +
                "where a._id=" + invoiceId, null);
        // When no invoice row matches, the header fields keep their previous values.
        if (c.moveToNext()) {
            parentId = c.getInt(c.getColumnIndex("parent_id"));
            parentType = c.getInt(c.getColumnIndex("parent_type"));
            concept = c.getInt(c.getColumnIndex("concept"));
            invoiceCode = c.getString(c.getColumnIndex("code"));
            documentType = c.getInt(c.getColumnIndex("type"));
            createDate = c.getInt(c.getColumnIndex("create_date"));

            type = c.getInt(c.getColumnIndex("type"));

            customerCode = c.getString(c.getColumnIndex("customer_code"));
            customerAddressCode = c.getString(c.getColumnIndex("customer_address_code"));
            orgStorageCode = c.getString(c.getColumnIndex("org_storage_code"));
            orgStorageType = c.getInt(c.getColumnIndex("org_storage_type"));
            destStorageCode = c.getString(c.getColumnIndex("dest_storage_code"));
            destStorageType = c.getInt(c.getColumnIndex("dest_storage_type"));
            customerGroupCode = c.getString(c.getColumnIndex("customer_group_code"));
            businessTypeCode = c.getString(c.getColumnIndex("business_type_code"));
            subchannelCode = c.getString(c.getColumnIndex("subchannel_code"));
            priceListCode = c.getString(c.getColumnIndex("price_list_code"));
            paymentMethod = c.getString(c.getColumnIndex("payment_method_code"));
            discountPolicyCode = c.getString(c.getColumnIndex("discount_policy_code"));

            invoiceTypeCode = c.getString(c.getColumnIndex("inv_type_code"));
            sequenceCode = c.getString(c.getColumnIndex("sequence_code"));
            taxReplacementCode = c.getString(c.getColumnIndex("tax_replacement_code"));

            final double lat = c.getDouble(c.getColumnIndex("lat"));
            final double lon = c.getDouble(c.getColumnIndex("lon"));

            discountPercent = c.getDouble(c.getColumnIndex("discount_p"));
            discountAmount = c.getDouble(c.getColumnIndex("discount"));
            promoDiscount = c.getDouble(c.getColumnIndex("discount_promo"));
            otherCharges = c.getDouble(c.getColumnIndex("other_charges"));
            subtotal = c.getDouble(c.getColumnIndex("subtotal"));
            subtotalTaxable = c.getDouble(c.getColumnIndex("subtotal_taxable"));
            subtotalNonTaxable = c.getDouble(c.getColumnIndex("subtotal_nontaxable"));
            taxes = c.getDouble(c.getColumnIndex("taxes"));
            total = c.getDouble(c.getColumnIndex("total"));

            goalPerSale = c.getDouble(c.getColumnIndex("goal_per_sale"));

        }
        c.close();

        // Each stored line becomes a LineBuilder built from the cursor row, then goes into its
        // article's array under its id.
        c = db.rawQuery("select * from invoice_details where invoice_id=" + invoiceId, null);
        while (c.moveToNext()) {
            final String articleCode = c.getString(c.getColumnIndex("article_code"));
            final LineBuilder line = new LineBuilder(this, c);
            // An article's array is created when its first line is met.
            if (!linesByArticle.containsKey(articleCode)) linesByArticle.put(articleCode, new SparseArray());
            linesByArticle.get(articleCode).put(line.id, line);
        }
        c.close();

        // Load article reasons
        c = db.rawQuery("select * from invoice_article_reasons where invoice_id=" + invoiceId, null);
        while (c.moveToNext()) {
            final int id = c.getInt(c.getColumnIndex("_id"));
            final String articleCode = c.getString(c.getColumnIndex("article_code"));
            final String commentCode = c.getString(c.getColumnIndex("comment_code"));
            // Removing before putting has the same effect as a plain put: the last row read for an
            // article wins.
            if (reasonsByArticle.containsKey(articleCode)) reasonsByArticle.remove(articleCode);
            reasonsByArticle.put(articleCode, new IdItem(id, commentCode));
        }
        c.close();

        // Obtain assigned vehicle
        vehicle = DatabaseHelper.queryNamedValue("select b.code,b.description,b.max_weight as value from invoice_params a " +
                        "inner join vehicles b on b.code=a.value where a.code=? and a.invoice_id=?",
                new String[]{"VEHICLE", String.valueOf(invoiceId)});

        // The order places the default currency first, and an empty result is stored as an empty
        // string so labels can use it without a null check.
        currencySign = DatabaseHelper.queryString("select sign from currencies order by is_default desc", null);
        if (ApiClient.isEmpty(currencySign)) currencySign = "";

        // Tax replacements
        if (ApiClient.isEmpty(taxReplacementCode)) taxesByCode = null;
        else {
            // Only the first matching replacement row is read, and only rows with status 1 or 2
            // are considered. Each of its two slots maps an original tax code to a new tax built
            // from the joined taxes row.
            taxesByCode = new HashMap<String, TaxOverride>();
            c = ApiClient.database.rawQuery("select a.tax_code,a.tax_code_2, b.code as new_tax_code,b.description as new_tax_description," +
                            "b.is_percentage as new_is_percentage,b.value as new_value,b.index_ as new_index, " +
                            "c.code as new_tax_code_2,c.description as new_tax_description_2," +
                            "c.is_percentage as new_is_percentage_2,c.value as new_value_2,c.index_ as new_index_2 " +
                            "from tax_replacements a inner join taxes b on b.code=a.new_tax_code " +
                            "left join taxes c on c.code=a.new_tax_code_2 where a.code=? and a.status in (1,2)",
                    new String[]{taxReplacementCode});
            if (c.moveToNext()) {
                String taxCode = c.getString(c.getColumnIndex("tax_code"));
                if (!ApiClient.isEmpty(taxCode)) {
                    c.getString(c.getColumnIndex("new_tax_code"));
                    final String taxDescription = c.getString(c.getColumnIndex("new_tax_description"));
                    final boolean isPercentage = c.getInt(c.getColumnIndex("new_is_percentage")) == 1;
                    final double taxValue = c.getDouble(c.getColumnIndex("new_value"));
                    final int taxOrder = c.getInt(c.getColumnIndex("new_index"));
                    final TaxOverride tax = new TaxOverride(taxDescription, taxValue, taxOrder, isPercentage);
                    taxesByCode.put(taxCode, tax);
                }

                // The second slot comes from a left join, so it is added only when that row names
                // a second original tax code.
                taxCode = c.getString(c.getColumnIndex("tax_code_2"));
                if (!ApiClient.isEmpty(taxCode)) {
                    c.getString(c.getColumnIndex("new_tax_code_2"));
                    final String taxDescription2 = c.getString(c.getColumnIndex("new_tax_description_2"));
                    final boolean isPercentage2 = c.getInt(c.getColumnIndex("new_is_percentage_2")) == 1;
                    final double taxValue2 = c.getDouble(c.getColumnIndex("new_value_2"));
                    final int taxOrder2 = c.getInt(c.getColumnIndex("new_index_2"));
                    final TaxOverride tax2 = new TaxOverride(taxDescription2, taxValue2, taxOrder2, isPercentage2);
                    taxesByCode.put(taxCode, tax2);
                }
            }
            c.close();
        }

        // Per-sequence setting, defaulting to "enabled". The discount policy branch below can
        // still override it.
        discountPerItemMode = settings.getString("invoice." + sequenceCode + ".discount_per_item", "enabled");

        showInventory = settings.getBoolean("INVOICE_SHOW_INVENTORY_" + documentType, true);
        allowLots = settings.getBoolean("mobilvendor.allow_lots." + documentType, true);
        allowZeroQuantity = settings.getBoolean("invoice." + sequenceCode + ".allow_zero_quantity", true);
        // Multi-storage needs the setting, no origin storage on the invoice and a sale document
        // type, all three together.
        multiStorage = settings.getBoolean("MULTISTORAGE_" + documentType, false)
                && ApiClient.isEmpty(orgStorageCode) && SoundPlayer.isSaleType(documentType);
        realQuantity = settings.getBoolean("INVOICE_REAL_QUANTITY_" + documentType, false);
        hideQuantity = settings.getBoolean("INVOICE_HIDE_QUANTITY_" + documentType, false);
        inventoryAlt = settings.getBoolean("INVENTORY.ALT", false);

        discountRules.clear();

        // With a discount policy, each of its three group slots whose status is not 0 becomes a
        // DiscountRule, in slot order.
        if (!ApiClient.isEmpty(discountPolicyCode)) {
            // Cargar las reglas de descuento
            c = ApiClient.database.rawQuery(
                    "select a.gr0_code,a.gr0_status,gr0.order_ as gr0_order,gr0.description as gr0_description,gr0.quantity as gr0_quantity, " +
                            "a.gr1_code,a.gr1_status,gr1.order_ as gr1_order,gr1.description as gr1_description,gr1.quantity as gr1_quantity, " +
                            "a.gr2_code,a.gr2_status,gr2.order_ as gr2_order,gr2.description as gr2_description,gr2.quantity as gr2_quantity, " +
                            "a.combine_with_promo_discount,a.combine_with_combo_discount from customer_discount_policies a " +
                            "left join customer_discount_groups gr0 on gr0.code=a.gr0_code " +
                            "left join customer_discount_groups gr1 on gr1.code=a.gr1_code " +
                            "left join customer_discount_groups gr2 on gr2.code=a.gr2_code where a.code=?",
                    new String[]{discountPolicyCode});
            if (c.moveToNext()) {
                for (int i = 0; i < 3; i++) {
                    int status = c.getInt(c.getColumnIndex("gr" + i + "_status"));
                    if (status != 0) {
                        DiscountRule rule = new DiscountRule(c.getString(c.getColumnIndex("gr" + i + "_code")),
                                c.getString(c.getColumnIndex("gr" + i + "_description")),
                                status, i, c.getString(c.getColumnIndex("gr" + i + "_order")),
                                c.getInt(c.getColumnIndex("gr" + i + "_quantity")) == 1);
                        discountRules.add(rule);
                    }
                }

                final boolean combineWithPromo = c.getInt(c.getColumnIndex("combine_with_promo_discount")) == 1;
                comboDiscount = c.getInt(c.getColumnIndex("combine_with_combo_discount")) == 1;
            }
            c.close();
            // A policy forces the per-item mode to "disabled". As a result, refreshDialog keeps
            // the main discount field read-only and the policy rules set the percent.
            discountPerItemMode = "disabled";
        }

        // Setting keys include the invoice's sequence code, and for new_line also its concept, so
        // each sequence and concept can be configured on its own.
        newLine = settings.getBoolean("invoice." + sequenceCode + "." + concept + ".new_line", true);
        applyDiscountToPrice = settings.getBoolean("invoice." + sequenceCode + ".discount_apply_to_price", false);
        // Document types 6 and 31 always need a reason; other types need one only when the
        // sequence's reason setting is on.
        reasonRequired = documentType == 6 || documentType == 31
                || settings.getBoolean("invoice." + sequenceCode + ".reason", false);
        paymentFilterCode = null;
        // The payment filter code is set only for sale documents whose payment method appears in
        // the configured comma-separated list. It is then passed on to the basket load as a second
        // filter.
        if (SoundPlayer.isSaleType(documentType) && !ApiClient.isEmpty(paymentMethod)) {
            String paymentCodes = UserSession.getInstance(activity).settings.getString("confiteca.payment_method.codes", "");
            if (!ApiClient.isEmpty(paymentCodes)) {
                String[] pmList = paymentCodes.split(",");
                if (SoundPlayer.inArray(paymentMethod, pmList))
                    paymentFilterCode = UserSession.getInstance(activity).settings.getString("confiteca.payment_method.filter_code", "");
            }
        }

        loaded = true;
        canEdit = true;
        // A type 1 document created from a type 2 parent becomes read-only when
        // mobilvendor.edit_from_order is false.
        if (documentType == 1 && parentType == 2 && !settings.getBoolean("mobilvendor.edit_from_order", true))
            canEdit = false;
        saleMode = SoundPlayer.isSaleType(documentType);

        // Builds the exclusion list for sale documents with a customer. Each active article whose
        // comma-separated customer filters include none matching this customer and address has its
        // id appended, giving for example "0,17,42". Articles with no filter codes are never
        // listed.
        if (!ApiClient.isEmpty(customerCode) && SoundPlayer.isSaleType(documentType)) {
            final StringBuilder filterCodes = new StringBuilder("0");
            Cursor cursor = ApiClient.database.rawQuery("select customer_filter_codes,_id from articles " +
                    "where coalesce(customer_filter_codes,'')!='' and status!=0 order by customer_filter_codes", null);
            boolean assigned = false;
            String lastFilter = "";
            while (cursor.moveToNext()) {
                final String customerFilterCodes = cursor.getString(0);
                if (!lastFilter.equals(customerFilterCodes)) {
                    lastFilter = invoiceCode;
                    final String customerCode = this.customerCode;
                    final String customerAddressCode = this.customerAddressCode;
                    final String[] filters = customerFilterCodes.split(",");
                    if (filters == null || filters.length == 0) {
                        assigned = true;
                    } else {
                        // the article is assigned when any of its filters matches the customer
                        for (int i = 0; i < filters.length; i++) {
                            final String filterCode = filters[i] == null ? "" : filters[i];
                            // assigned holds the result of the last filter tried, and the loop
                            // stops at the first filter that matches.
                            assigned = SoundPlayer.matchesCustomerFilter(customerCode, customerAddressCode, filterCode);
                            if (assigned) break;
                        }
                    }
                }
                if (assigned) continue;
                filterCodes.append(",");
                filterCodes.append(cursor.getInt(1));
            }
            cursor.close();
            articleFilter = filterCodes.toString();
        }

        // Loads the customer's basket into merchByArticle, passing the session's catalog filter
        // code, the payment filter code and the exclusion list built above.
        if (!ApiClient.isEmpty(customerCode) && SoundPlayer.isSaleType(documentType)) {
            merchByArticle.clear();
            BasketItem.loadBasketItems(activity, new String[]{
                    UserSession.getInstance(activity).catalogFilterCode, paymentFilterCode
            }, customerCode, customerAddressCode, businessTypeCode, articleFilter, merchByArticle, true);

            if (UserSession.getInstance(activity).hasRight("Merchandising")) {
                // Merchandising inventory
                final int validSeconds = 43200;
                // Looks for this user's latest type 1 merchandising count for the customer and
                // address that was taken within the last 43200 seconds before now.
                final int currentTime = (int) (System.currentTimeMillis() / 1000);
                final int inventoryId = DatabaseHelper.queryInt("select _id from merch_inventories where create_date>=? and create_date<? and " +
                                "type=? and customer_code=? and customer_address_code=? and user_code=? order by create_date desc limit 1",
                        new String[]{String.valueOf(currentTime - validSeconds), String.valueOf(currentTime), String.valueOf(1),
                        customerCode, customerAddressCode, UserSession.getInstance(activity).userCode});
                if (inventoryId != 0) {
                    c = ApiClient.database.rawQuery("select article_code,quantity from merch_inventory_details where merch_inventory_id=?",
                            new String[]{String.valueOf(inventoryId)});
                    // Counted quantities are written into the matching basket items. Counted
                    // articles that are not in the basket are ignored.
                    while (c.moveToNext()) {
                        final BasketItem item = (BasketItem) merchByArticle.get(c.getString(0));
                        if (item != null)
                            item.currentQuantity = c.getDouble(1);
                    }
                    c.close();
                }

                // When basketType is 1, each basket item is turned into a suggested order. The
                // number of inventory days defaults to 14, and a non-zero value in the customer's
                // data_extras1 row of type 111 overrides it.
                if (basketType == 1) {
                    // convert into suggested inventory
                    final String customerCodeFinal = customerCode;
                    final int nowSeconds = (int) (new Date().getTime() / 1000);
                    int inventoryDays = UserSession.getInstance(activity).settings.getInt(
                            14, "basket.inventory_days");

                    // override global basket inventory days used for inventory suggestion algorithm by data on client extra table.
                    int customInventoryDays = DatabaseHelper.queryInt("select i1 from data_extras1 " +
                            "where p1=? and type=111", new String[]{customerCodeFinal});
                    if (customInventoryDays != 0) inventoryDays = customInventoryDays;

                    for (Map.Entry<String, BasketItem> entry : (Set<Map.Entry<String, BasketItem>>)
                            merchByArticle.entrySet()) {
                        final BasketItem item = entry.getValue();
                        // Days since item.quantityDate, used as the sales period. Sold is amount plus
                        // discount minus the counted stock (limit), never below 0. The suggestion
                        // is the daily rate times inventoryDays, minus what is still on the shelf,
                        // rounded and never negative. Example: amount 20, discount 0, limit 5, 10
                        // days elapsed, 14 inventory days gives sold 15, a rate of 1.5 per day,
                        // and 21 - 5 = 16 suggested.
                        final int elapsedDays = (nowSeconds - item.quantityDate) / 86400;
                        // elapsedDays uses integer division, so a period of less than a full day
                        // is 0; Math.max(elapsedDays, 1) then avoids dividing by zero.
                        final double sold = Math.max(item.amount + item.sales - item.currentQuantity, 0);
                        final double suggestedAmount = Math.round(Math.max((sold / Math.max(elapsedDays, 1)) * inventoryDays - item.currentQuantity, 0));
                        // After the conversion, quantity holds the sold amount and amount holds
                        // the suggestion. currentTotal keeps the counted stock and currentQuantity
                        // is reset to 0, so refreshDialog suggests the whole amount.
                        item.quantity = sold; // old inventory sold qty
                        item.amount = suggestedAmount; // suggested inventory qty
                        item.currentTotal = item.currentQuantity;
                        item.currentQuantity = 0;
                    }
                }
            }
        }
    }

    /**
     * Needs the dialog reference, currentLine and article, all set by fillDialog for the line
     * dialog; it does nothing once the dialog has been collected. changedUnit tells it to use the
     * new unit's list price rather than the price stored on the line.
     */
    public final void refreshDialog(final boolean changedUnit) {
        Dialog d = dialog.get();
        if (d == null) return;

        final String unitCode = currentLine.getString("unit_code", "");
        LinearLayout layout = (LinearLayout) d.findViewById(R.id.unitsLayout);
        // The selected unit button is highlighted and every other button is reset. Matching is by
        // the tag holding the unit code.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TextView) {
                final TextView textView = (TextView) layout.getChildAt(i);
                if (textView.getTag().toString().equals(unitCode)) {
                    textView.setBackgroundColor(0xffdf4800);
                    textView.setTextColor(Color.WHITE);
                } else {
                    textView.setBackgroundColor(Color.TRANSPARENT);
                    textView.setTextColor(Color.BLACK);
                }
            }
        }

        // Price data for the chosen unit, price list and invoice date is copied onto the article.
        // From then on the watchers and the recalc methods use baseQuantity as the unit's list
        // price and lotStatus 1 to read the typed price.
        final PriceInfo priceInfo = Article.getPriceInfo(createDate, article.code, unitCode, priceListCode);
        article.baseQuantity = priceInfo.value;
        article.maxDiscountPercent = priceInfo.maxDiscountPercent;
        article.valueLowLimitPercent = priceInfo.valueLowLimitPercent;
        article.valueHighLimitPercent = priceInfo.valueHighLimitPercent;
        article.lotStatus = priceInfo.type;
        article.updateFloatFlags(activity, unitCode);

        // When APP_VARIABLE_PRICES is "1", the fixed-price layout is always used.
        if ("1".equals(settings.getString("APP_VARIABLE_PRICES", ""))) article.lotStatus = 0;

        // For a variable price on an unchanged unit, the line's stored price replaces the list
        // price. After a unit change the list price stays.
        if (article.lotStatus == 1 && !changedUnit)
            article.baseQuantity = currentLine.getDouble("price", article.baseQuantity);

        d.setTitle(article.description);

        d.findViewById(R.id.fixedPriceLayout).setVisibility(article.lotStatus == 0 ? View.VISIBLE : View.GONE);
        d.findViewById(R.id.variablePriceLayout).setVisibility(article.lotStatus == 1 ? View.VISIBLE : View.GONE);

        ((TextView) d.findViewById(R.id.codeView)).setText(article.code);
        ((TextView) d.findViewById(R.id.priceView)).setText(ApiClient.amountFormat.format(article.baseQuantity));

        // Shows the list price less the customer discount for quantity 0. Example: a price of 20
        // with a 10% discount shows 18.
        if (settings.getBoolean("SHOW_PRICE_WITH_DISCOUNT", false) && d.findViewById(R.id.priceWithDiscountLayout) != null) {
            d.findViewById(R.id.priceWithDiscountLayout).setVisibility(View.VISIBLE);
            final double discountPercent = CustomerUtil.getDiscount(activity, customerCode, customerGroupCode,
                    businessTypeCode, priceListCode, article, 0);
            ((TextView) d.findViewById(R.id.discountWithDiscountView)).setText(
                    ApiClient.percentFormat.format(discountPercent));
            ((TextView) d.findViewById(R.id.priceWithDiscountView)).setText(
                    ApiClient.amountFormat.format(article.baseQuantity * (1 - discountPercent * 0.01)));
        }

        ((TextView) d.findViewById(R.id.grossPriceView)).setText(ApiClient.amountFormat.format(article.baseQuantity +
                Article.computeTaxes(activity, article.baseQuantity, 1, article.code, customerCode, taxesByCode)));
        final String taxNames = Article.buildTaxNames(article.code, taxesByCode);
        ((TextView) d.findViewById(R.id.taxesView)).setText(ApiClient.isEmpty(taxNames) ? ApiClient.fromHtml("&mdash;") : taxNames);

        // The line's own origin storage wins, with the header's origin storage as the fallback;
        // the stock details are hidden when showInventory is off.
        final String orgStorageCode = currentLine.getString("org_storage_code", this.orgStorageCode);
        final String stockInfo = showInventory ? Article.buildStockDetails(activity, article.code, orgStorageCode, false,
                currentLine.getDouble("factor", 1)) : null;
        UiUtils.setSpannedTextOrHide((TextView) d.findViewById(R.id.stockView), stockInfo == null ? null : ApiClient.fromHtml(stockInfo));

        String commentText = article.comment;
        // For combo articles, the available combo count is appended to the comment on a new line
        // when it is 0 or more.
        if (article.type == 2) {
            commentText = ApiClient.isEmpty(commentText) ? "" : commentText + "\r\n";

            final double comboAvailable = Article.getComboAvailable(article.code, customerCode);
            if (comboAvailable >= 0) commentText += activity.getString(R.string.available_combo_inventory) +
                    ": " + ApiClient.threeDecimalFormat.format(comboAvailable);
        }
        UiUtils.setTextOrHideView((TextView) d.findViewById(R.id.commentView), commentText);

        final EditText quantityEdit = (EditText) d.findViewById(R.id.quantityEdit);
        final EditText quantityAltEdit = (EditText) d.findViewById(R.id.quantityAltEdit);

        // Set while the fields are filled so the quantity watchers don't echo. The price text
        // written next still fires priceWatcher, which recolours the price and refreshes the gross
        // price, amount and profit.
        syncingQuantity = true;
        ((TextView) d.findViewById(R.id.priceEdit)).setText(ApiClient.decimalFormatEnglish.format(
                changedUnit ? article.baseQuantity : currentLine.getDouble("price", article.baseQuantity)));

        quantityEdit.setEnabled(true);
        quantityAltEdit.setEnabled(true);
        // In weight mode, the main quantity is editable only for weightType 2 articles on lines
        // where the promotion applies, and its label then reads KG.
        if (UserSession.getInstance(activity).usesWeightType()) {
            quantityEdit.setEnabled(article.weightType == 2 && currentLine.promoApplies);

            ((TextView) d.findViewById(R.id.quantityAltLabel)).setText(activity.getString(R.string.quantity) + ", " + unitCode);
            ((TextView) d.findViewById(R.id.quantityLabel)).setText(activity.getString(R.string.quantity) +
                    (article.weightType == 2 ? ", KG" : ""));
        } else if (UserSession.getInstance(activity).usesUnitTransforms()) {
            // With unit transforms, a "DP" presentation has no factor and locks the alternate
            // quantity. Otherwise the label shows how many units one presentation holds, 1/factor
            // rounded to one decimal; for example, a factor of 0.25 shows 4.
            final double conversionFactor = "DP".equals(article.presCode) ? 0 :
                    Article.getUnitTransformFactor(activity, article.code, article.presCode);
            final String conversionLabel = conversionFactor == 0 ? "" : " (" +
                    ApiClient.roundScale(1, 1.0 / conversionFactor) + " UN)";

            ((TextView) d.findViewById(R.id.quantityAltLabel)).setText(activity.getString(R.string.quantity) + ", UN");
            ((TextView) d.findViewById(R.id.quantityLabel)).setText(activity.getString(R.string.quantity) + ", " +
                    article.presCode + conversionLabel);
            quantityAltEdit.setEnabled(conversionFactor != 0 && currentLine.promoApplies);
        } else {
            // Display article unit or (if it is the default) the presentation
            ((TextView) d.findViewById(R.id.quantityLabel)).setText(activity.getString(R.string.quantity) +
                    (ApiClient.isEmpty(article.presCode) || !article.unitCode.equals(unitCode) ? ", " + unitCode : ", " + article.presCode));

            // Otherwise the main quantity is editable only when weightTypeQuantity is 0.
            quantityEdit.setEnabled(article.weightTypeQuantity == 0 && currentLine.promoApplies);
        }

        UiUtils.setDecimalInputType(quantityEdit, article.quantityIsFloat);
        UiUtils.setDecimalInputType(quantityAltEdit, article.altQuantityIsFloat);

        boolean newFromBasket = false;
        // A new line for an article in the basket is prefilled with the suggestion. That is the
        // basket amount minus what was counted, never below 0, capped at the available stock, then
        // divided by the unit factor and rounded down. Example: amount 30, counted 6, stock 20 and
        // factor 6 give 3.
        if (currentLine.id == 0) {
            final BasketItem merch = (BasketItem) merchByArticle.get(article.code);
            if (merch != null) {
                double availableStock = Article.getAvailableStock(article.code, orgStorageCode, this);
                double src = Math.min(Math.max(merch.amount - merch.currentQuantity, 0), availableStock);
                newFromBasket = true;
                final double factor = currentLine.getDouble("factor", 1);
                src = factor > 0 ? Math.floor(src / factor) : src;
                try {
                    currentLine.putDouble("quantity", src);
                } catch (Exception ignored) {
                }

                UiUtils.setNumber(quantityEdit, src, article.quantityIsFloat);
                if (quantityAltEdit.isShown())
                    UiUtils.setNumber(quantityAltEdit, article.convertFromBase(activity,
                            src, currentLine.getDouble("factor", 1)), article.altQuantityIsFloat);
                else quantityAltEdit.setText("");
            } else {
                quantityEdit.setText("");
                quantityAltEdit.setText("");
            }
        } else {
            // A saved line shows its stored quantities. With unit transforms, its quantity is
            // split into whole presentations, rounded down, and a remainder converted to units,
            // rounded half.
            double quantity = currentLine.getDouble("quantity", 0);
            double quantityAlt = currentLine.getDouble("quantity_alt", 0);

            if (UserSession.getInstance(activity).usesUnitTransforms()) {
                final double quantityRounded = ApiClient.roundWithMode(quantity, 0, "down");
                quantityAlt = ApiClient.roundWithMode(article.convertFromBase(activity,
                        quantity - quantityRounded, currentLine.getDouble("factor", 1)), 0, "half");
                quantity = quantityRounded;
            }

            UiUtils.setNumber(quantityEdit, quantity, article.quantityIsFloat);
            UiUtils.setNumber(quantityAltEdit, quantityAlt, article.altQuantityIsFloat);
        }

        // Per-item discounts are typed only in the "enabled" and "0_or_100" modes, and never on
        // lines with feature 2048.
        final boolean steps = "enabled".equals(discountPerItemMode) || "0_or_100".equals(discountPerItemMode);
        final boolean discountEnabledFinal = steps && !currentLine.hasFeature(2048);

        // discountEdit
        final EditText discountEdit = (EditText) d.findViewById(R.id.discountEdit);
        final TextView discountLabel = (TextView) d.findViewById(R.id.discountLabel);
        // A new line starts from the customer discount for its quantity in "policy" mode, or from
        // the article maximum when the sequence's default_discount is "max" in "enabled" or
        // "disabled" mode. Otherwise it starts at 0. A saved line shows its stored discount0_p.
        final double discountPercent = currentLine.id == 0 ?
                ("policy".equals(discountPerItemMode) ?
                        CustomerUtil.getDiscount(activity, customerCode, customerGroupCode,
                                businessTypeCode, priceListCode, article, currentLine.getDouble("quantity", 0)) :
                        "max".equals(settings.getString("invoice." + sequenceCode + ".default_discount", "")) &&
                                ("enabled".equals(discountPerItemMode) || "disabled".equals(discountPerItemMode)) ? article.maxDiscountPercent : 0) :
                currentLine.getDouble("discount0_p", 0);

        // The label reads as a consolidated discount when a policy applies to a non-combo line,
        // and it adds the article maximum unless that is -1.
        if (article.maxDiscountPercent == -1)
            discountLabel.setText(ApiClient.isEmpty(discountPolicyCode) || currentLine.getInt("combo_id") != 0 ? R.string.discount_pct : R.string.consolidated_discount_pct);
        else
            discountLabel.setText(activity.getString(ApiClient.isEmpty(discountPolicyCode) || currentLine.getInt("combo_id") != 0 ? R.string.discount_pct : R.string.consolidated_discount_pct) +
                    " (" + activity.getString(R.string.max_fmt, ApiClient.percentFormat.format(article.maxDiscountPercent)) + ")");

        // discounts from discount policy lock discount editing
        discountEdit.setEnabled(discountEnabledFinal && currentLine.promoApplies && currentLine.getDouble("discount3_p", 0) == 0);
        discountEdit.setText(ApiClient.threeDecimalFormat.format(discountPercent));
        // With discount amounts on, the amount field is disabled first, so recalcDiscountAmount
        // derives the amount from the percent rather than the other way round.
        if (discountAmountEnabled) {
            try {
                ((EditText) d.findViewById(R.id.discountAmountEdit)).setEnabled(false);
                recalcDiscountAmount();
            } catch (Exception ignored) {
            }
        }

        if (showProfit) recalcProfit();

        // Show default discount layout:
        // Hide every discount layout at start, and show one depending of discount settings,
        // If invoice has a discount policy but is combo discount, it is treated as normal document.
        final RelativeLayout discountLayout = (RelativeLayout) d.findViewById(R.id.discountLayout);
        discountLayout.setVisibility(View.GONE);
        final LinearLayout discountsLayout = (LinearLayout) d.findViewById(R.id.discountsLayout);
        discountsLayout.setVisibility(View.GONE);
        // Combo articles keep both discount layouts hidden. Policy rules are shown only for lines
        // that are not part of a combo.
        if (article.type != 2) {
            if (!ApiClient.isEmpty(discountPolicyCode) && currentLine.getInt("combo_id") == 0) {
                for (int i = 0; i < discountRules.size(); i++) {
                    final DiscountRule r = (DiscountRule) discountRules.get(i);
                    if (r.codeInput == null || r.codeInput.get() == null) continue;
                    // Each rule input shows the line's discount column for the rule's priority,
                    // which is 0 on a new line. Writing it fires discountValueWatcher and rebuilds
                    // the combined percent.
                    r.codeInput.get().setText(ApiClient.flexDecimalFormat.format(currentLine.getDouble("discount" + r.priority + "_p", 0)));
                    // Rules of modes 2 and 3 are editable here, and mode 1 stays read-only, unless
                    // the line has feature 2048.
                    r.codeInput.get().setEnabled((r.mode == 2 || r.mode == 3) &&
                            !currentLine.hasFeature(2048));
                }
                discountsLayout.setVisibility(View.VISIBLE);
            }
            discountLayout.setVisibility(View.VISIBLE);
        }

        // Set exchange flag
        if (exchangeCheckBox != null && exchangeCheckBox.get() != null)
            exchangeCheckBox.get().setChecked(currentLine.getInt("exchange") == 1);

        if (reasonRequired) {
            final Spinner reasonSpinner = (Spinner) d.findViewById(R.id.reasonSpinner);
            @SuppressWarnings("unchecked")
            final ArrayAdapter<OptionItem> reasonAdapter = (ArrayAdapter<OptionItem>) reasonSpinner.getAdapter();
            // Selects the line's reason. For document types 6 and 31 the default reason code from
            // settings is used when the line has none; if no code matches, the first option whose
            // value is 1.0 is chosen, and otherwise the selection is left alone.
            int index = OptionItem.indexOfCodeInAdapter(reasonAdapter, currentLine.getString("reason",
                    documentType == 6 || documentType == 31 ?
                            settings.getString("REFUND.DEFAULT_REASON_CODE", "") : ""));
            if (index == -1) {
                @SuppressWarnings("unchecked")
                final ArrayAdapter<OptionItem> spinnerAdapter = (ArrayAdapter<OptionItem>) reasonSpinner.getAdapter();
                for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                    if (spinnerAdapter.getItem(i).value == 1.0) {
                        index = i;
                        break;
                    }
                }
            }
            if (index != -1) reasonSpinner.setSelection(index);
        }

        final EditText lotEdit;
        final EditText expireDateEdit;
        // Refund documents also show refund percent, lot and expiry date. Lot and expiry are
        // editable only where the promotion applies.
        if (documentType == 6 || documentType == 31) {
            final EditText refundEdit = (EditText) d.findViewById(R.id.refundEdit);
            lotEdit = (EditText) d.findViewById(R.id.lotEdit);
            expireDateEdit = (EditText) d.findViewById(R.id.expireDateEdit);

            // A new refund line defaults to the article's refund percent when the destination
            // storage has type 4, and to 100 otherwise.
            refundEdit.setText(ApiClient.threeDecimalFormat.format(currentLine.getDouble("refund_p", destStorageType == 4 ? Article.getDefaultRefundPercent(activity, article.code) : 100)));
            lotEdit.setText(currentLine.getString("lot", ""));
            lotEdit.setEnabled(currentLine.promoApplies);
            expireDateEdit.setText(currentLine.getString("expire_date", ""));
            expireDateEdit.setEnabled(currentLine.promoApplies);

            // The extra refund selections are stored per saved line in invoice_detail_params, so
            // they are restored only for lines that already have an id.
            if (settings.getBoolean("REFUND1.ENABLED", false) && currentLine.id != 0) {
                final Spinner extraSpinner = (Spinner) d.findViewById(R.id.extraSpinner1);
                @SuppressWarnings("unchecked")
                final ArrayAdapter<OptionItem> adapter = (ArrayAdapter<OptionItem>) extraSpinner.getAdapter();
                final String selection = DatabaseHelper.queryString("select value from invoice_detail_params where " +
                        "invoice_detail_id=? and code=?", new String[]{String.valueOf(currentLine.id), "REFUND 1"});
                final int selectionPosition = OptionItem.indexOfCodeInAdapter(adapter, selection);
                extraSpinner.setSelection(selectionPosition);
            }

            if (settings.getBoolean("REFUND2.ENABLED", false) && currentLine.id != 0) {
                final Spinner extraSpinner = (Spinner) d.findViewById(R.id.extraSpinner2);
                @SuppressWarnings("unchecked")
                final ArrayAdapter<OptionItem> adapter = (ArrayAdapter<OptionItem>) extraSpinner.getAdapter();
                final String selection = DatabaseHelper.queryString("select value from invoice_detail_params where " +
                        "invoice_detail_id=? and code=?", new String[]{String.valueOf(currentLine.id), "REFUND 2"});
                final int selectionPosition = OptionItem.indexOfCodeInAdapter(adapter, selection);
                extraSpinner.setSelection(selectionPosition);
            }
        }

        quantityEdit.selectAll();
        syncingQuantity = false;

        // Alternative quantity in inventory
        if (inventoryAlt) {
            // The alternate quantity layout is shown only for articles with an alternate unit, and
            // it is labelled with that unit.
            if (ApiClient.isEmpty(article.altUnitCode))
                d.findViewById(R.id.quantityAltLayout).setVisibility(View.GONE);
            else {
                ((TextView) d.findViewById(R.id.quantityAltLabel)).setText(activity.getString(R.string.quantity_alt) + " " + article.altUnitCode);
                d.findViewById(R.id.quantityAltLayout).setVisibility(View.VISIBLE);
            }
        }

        // show keyboard in the first reachable EditText field
        if (d.findViewById(R.id.quantityAltLayout).getVisibility() == View.VISIBLE && (!realQuantity || hideQuantity))
            UiUtils.showKeyboard(quantityAltEdit);
        else UiUtils.showKeyboard(quantityEdit);

        // A line where the promotion doesn't apply is locked: both quantities and Update are
        // disabled, while Remove stays enabled for combo lines.
        if (!currentLine.promoApplies) {
            quantityEdit.setEnabled(false);
            quantityAltEdit.setEnabled(false);
        }
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(currentLine.promoApplies);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(currentLine.promoApplies || currentLine.getInt("combo_id") != 0);

        // Check inventory
        if (ApiClient.isNetworkAvailable(activity) && stockView.get() != null && settings.getBoolean("CHECK_INVENTORY_" + documentType, false) &&
                showInventory && !ApiClient.isEmpty(orgStorageCode)) {
            // The online stock check runs only when the network is up, the stock view is alive,
            // CHECK_INVENTORY for this document type is on, stock is shown and the line has an
            // origin storage.
            final TextView stockLoadingView = this.stockLoadingView.get();
            if (stockLoadingView != null) {
                stockLoadingView.setText(R.string.receiving_data_ell);
                stockLoadingView.setVisibility(View.VISIBLE);
            }

            try {
                // Asks the server for the stock of this one article in the origin storage, sending
                // a quantity of 0.
                final JSONArray articles = new JSONArray();
                articles.put(new JSONObject()
                        .put("code", article.code)
                        .put("quantity", 0.0));

                final JSONObject params = new JSONObject()
                        .put("action", "getInventory")
                        .put("storage_code", orgStorageCode)
                        .put("articles", articles);

                ApiClient.sendRequest(params, 0, activity, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResult(final JSONObject response) throws JSONException {
                        final TextView stockLoadingView = InvoiceLineDialogs.this.stockLoadingView.get();
                        // A server error is shown in red in the loading view, and the stock view
                        // and local inventory stay as they were.
                        if (response.has("error")) {
                            if (stockLoadingView != null) {
                                stockLoadingView.setTextColor(Color.RED);
                                stockLoadingView.setText(response.getString("error"));
                            }
                        } else {
                            if (stockLoadingView != null) stockLoadingView.setVisibility(View.GONE);

                            final TextView stockView = InvoiceLineDialogs.this.stockView.get();
                            if (stockView != null && article != null && currentLine != null) {
                                final double factor = currentLine.getDouble("factor", 1);
                                final JSONArray records = response.getJSONArray("records");
                                final StringBuilder builder = new StringBuilder();

                                final ArrayList params = new ArrayList();
                                StringBuilder excludeIds = new StringBuilder();
                                // Collects each storage the server reported for this article once,
                                // with one "?" placeholder per storage. The local query can then
                                // skip storages that the server rows will show.
                                for (int i = 0; i < records.length(); i++) {
                                    final JSONObject row = records.getJSONObject(i);
                                    if (article.code.equals(row.getString("article_code"))) {
                                        final String storageCode = row.getString("storage_code");
                                        if (!params.contains(storageCode)) {
                                            if (params.size() > 0) excludeIds.append(",");
                                            excludeIds.append("?");
                                            params.add(storageCode);
                                        }
                                    }
                                }

                                // Lists this user's other storages from local inventory, leaving
                                // out the server's storages and storages of type 3. Each amount is
                                // stock minus reserved, shown in gray when the storage is not the
                                // origin.
                                final StringBuilder localQuery = new StringBuilder();
                                localQuery.append("select a.stock-a.reserved,b.description,a.storage_code from inventory a " +
                                        "inner join storages b on a.storage_code=b.code where ");
                                // When the server listed no storages, no exclusion clause is
                                // added, so the SQL stays valid.
                                if (!ApiClient.isEmpty(excludeIds.toString())) localQuery.append("b.code not in (").
                                        append(excludeIds.toString()).append(") and");
                                localQuery.append(" b.user_code=? and a.article_code=? and b.type!=? order by a.storage_code");
                                params.add(UserSession.getInstance(activity).userCode);
                                params.add(article.code);
                                params.add(String.valueOf(3));

                                Cursor cursor = ApiClient.database.rawQuery(localQuery.toString(), (String[]) params.toArray(new String[params.size()]));
                                // Each amount is divided by the line factor unless that is 0.
                                // Example: stock 24, reserved 6 and factor 12 show 1.5.
                                while (cursor.moveToNext()) {
                                    if (builder.length() > 0) builder.append("<br/>");
                                    double qty = cursor.getDouble(0);
                                    boolean otherStorage = !cursor.getString(2).equals(orgStorageCode);
                                    if (otherStorage) builder.append("<font color=\"#8f8f8f\">");
                                    builder.append(cursor.getString(1)).append(": <b>").
                                            append(ApiClient.threeDecimalFormat.format(factor == 0 ? qty : qty / factor)).append("</b>");
                                    if (otherStorage) builder.append("</font>");
                                }
                                cursor.close();

                                // read from server response
                                for (int i = 0; i < records.length(); i++) {
                                    // Server rows come after the local ones. The origin storage is
                                    // shown in green and others in gray, with the storage code
                                    // used when no description is sent.
                                    final JSONObject row = records.getJSONObject(i);
                                    if (article.code.equals(row.getString("article_code"))) {
                                        final String storageCode = row.getString("storage_code");

                                        if (builder.length() > 0) builder.append("<br/>");
                                        double qty = row.getDouble("stock") - row.getDouble("reserved");
                                        builder.append(!storageCode.equals(orgStorageCode) ? "<font color=\"#8f8f8f\">" : "<font color=\"#00af00\">")
                                                .append(row.has("storage_description") ? row.getString("storage_description") : storageCode)
                                                .append(": <b>").append(ApiClient.threeDecimalFormat.format(factor == 0 ? qty : qty / factor)).append("</b>")
                                                .append("</font>");
                                    }
                                }

                                UiUtils.setSpannedTextOrHide(stockView, ApiClient.fromHtml(builder.toString()));
                            }

                            // the local inventory is updated from the server only when no confirmed invoices are pending synchronization
                            final int pendingInvoiceCount = DatabaseHelper.queryInt("select _id from invoices where user_code=? and _id<0 and confirm_date!=0 and edit_later=0 and " +
                                    "(register_bad_sequence=0 or coalesce(print_date, 0)!=0) " +
                                    "order by _id desc limit 1", new String[]{UserSession.getInstance(activity).userCode});
                            // The query selects the negative _id of the newest pending confirmed
                            // invoice, so 0 means none is pending and the server records may
                            // replace local stock.
                            if (pendingInvoiceCount == 0) DatabaseHelper.updateInventory(response.getJSONArray("records"));
                        }
                    }
                });
            } catch (JSONException ignored) {
            }
        }

        // Show profit field
        if (d.findViewById(R.id.profitLayout) != null) {
            // The profit label adds the article's minimum profit percent unless that is -1.
            if (showProfit) {
                d.findViewById(R.id.profitLayout).setVisibility(View.VISIBLE);
                if (article != null && article.minProfitPercent != -1) {
                    ((TextView) d.findViewById(R.id.profitLabel)).setText(activity.getString(R.string.profit_pct) +
                            " (" + activity.getString(R.string.min_profit_pct) + ": " +
                            ApiClient.decimalFormatLocal.format(article.minProfitPercent) + ")");
                } else {
                    ((TextView) d.findViewById(R.id.profitLabel)).setText(R.string.profit_pct);
                }
            } else {
                d.findViewById(R.id.profitLayout).setVisibility(View.GONE);
            }
        }

        // Rerunning the quantity watcher after everything else is filled reapplies the policy
        // rules, amount and profit. Without it, the rule inputs would keep the line's stored
        // values, which were written above before the unit change or basket quantity took effect.
        if (changedUnit) {
            quantityDiscountWatcher.onTextChanged(null, 0, 0, 0);

            if (UserSession.getInstance(activity).usesWeightType() || inventoryAlt)
                quantityAltWatcher.onTextChanged(null, 0, 0, 0);
        } else if (newFromBasket)
            quantityDiscountWatcher.onTextChanged(null, 0, 0, 0);
    }

    /**
     * Sets recalculating for the whole call, so discount watchers fired by its own writes return
     * early. Any failure, such as a cleared view or unreadable price text, leaves both fields
     * unchanged.
     */
    public final void recalcDiscountAmount() {
        recalculating = true;
        try {
            // For a variable price the typed price is used, with negatives counted as 0; otherwise
            // the list price is used.
            final double baseAmount = article.baseQuantity;
            double salePrice = article.lotStatus == 1 ?
                    Math.max(Double.parseDouble(priceEdit.get().getText().toString()), 0) : baseAmount;
            // The factor is fixed at 1, so the amount refers to one unit of the selected price.
            final double factor = 1;
            double realDiscountPercent;
            if (discountAmountEdit.get().isEnabled()) {
                final double discountAmount = UiUtils.getDoubleOrDefault(discountAmountEdit.get(), 0);
                // With the amount editable, the percent is the amount over the price, rounded to
                // two decimals. Example: price 80 and amount 12 give 15.00. A zero price gives 0.
                final double lineTotal = salePrice * factor;
                // Discount % is calculated based on the total before discount
                realDiscountPercent = lineTotal == 0 ? 0 : ApiClient.roundScale(2, discountAmount * 100 / lineTotal);
                discountEdit.get().setText(ApiClient.twoDecimalFormat.format(realDiscountPercent));
            } else {
                // Otherwise the amount is the price times the percent, capped at 100 and rounded
                // to four decimals. Example: price 80 at 15% gives 12.
                double realDiscountAmount = ApiClient.roundScale(4, salePrice * factor * 0.01 *
                        Math.min(UiUtils.getDoubleOrDefault(discountEdit.get(), 0), 100));
                discountAmountEdit.get().setText(ApiClient.decimalFormatLocal.format(realDiscountAmount));
            }
        } catch (Exception ignored) {
        }
        recalculating = false;
    }

    /**
     * Only sale documents with a live profit field are updated. Any failure leaves the field as it
     * was.
     */
    public final void recalcProfit() {
        if (!SoundPlayer.isSaleType(documentType) || profitEdit.get() == null) return;
        try {
            final double discountPercent = Math.min(UiUtils.getDoubleOrDefault(discountEdit.get(), 0), 100);

            final double baseQuantity = article.baseQuantity;
            final double salePrice = (article.lotStatus == 1 ?
                    Math.max(Double.parseDouble(priceEdit.get().getText().toString()), 0) : baseQuantity);
            final double quantityFactor = currentLine.getDouble("factor", 1);
            // The discounted price is divided by the line factor to get a base-unit price.
            // Example: 120 per pack of 12 at 10% off gives 9.
            final double unitPrice = salePrice * (1 - discountPercent * 0.01) / quantityFactor;
            // Profit is a margin on the selling price. Example: a unit price of 9 and a cost of 6
            // give 33.33. A zero price gives 0.
            final double profitPercent = unitPrice == 0 ? 0 : (unitPrice - article.cost) * 100 / unitPrice;
            profitEdit.get().setText(ApiClient.decimalFormatLocal.format(profitPercent));
        } catch (Exception ex) {
            String message = ex.getMessage();
        }
    }

    public final View.OnClickListener imageClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The image view's tag holds the picture URL. An empty tag opens nothing.
            final String url = (String) v.getTag();
            if (!ApiClient.isEmpty(url))
                activity.startActivity(new Intent(activity, ImageActivity.class).
                        putExtra("url", url));
        }
    };

    /**
     * Builds a dialog for one of the ids 8101 to 8107 and returns null for any other id. Views
     * that watchers need are kept in weak-reference fields, so building a dialog again replaces
     * them.
     */
    public final AlertDialog createDialog(int id) {
        // Line dialog. Document types 6 and 31 use the refund layout, and every other type uses
        // the invoice layout.
        if (id == 8102) {
            final LayoutInflater factory = LayoutInflater.from(activity);
            final View view = factory.inflate(documentType == 6 || documentType == 31 ?
                    R.layout.article_in_refund_dlg : R.layout.article_in_invoice_dlg, null);

            // When general.article_prices is 0 (its default), the gross price row is hidden.
            if ((UserSession.getInstance(activity).settings.getInt(0,
                    "general.article_prices")) == 0)
                view.findViewById(R.id.grossPriceLayout).setVisibility(View.GONE);

            // Reason options come from the comments list for sale or non-sale articles. Their type
            // column is carried as the value that refreshDialog uses to pick a default.
            if (reasonRequired) {
                // Fill reason options
                final Spinner reasonSpinner = (Spinner) view.findViewById(R.id.reasonSpinner);
                final ArrayAdapter<OptionItem> adapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item,
                        activity,
                        OptionItem.queryItems("select code,description,type as value from comments" +
                                        " where list_code=? order by description",
                                new String[]{SoundPlayer.isSaleType(documentType) ? "article_sale" : "article"}));

                // Every document type except 6 and 31 gets an empty "none" reason at the end, so
                // the reason can be cleared; refunds must pick one.
                if (documentType != 6 &&
                        documentType != 31)
                    adapter.add(new OptionItem("", activity.getString(R.string.none)));
                reasonSpinner.setAdapter(adapter);
            } else
                view.findViewById(R.id.reasonLayout).setVisibility(View.GONE);

            // The refund percent can be typed only when general.manual_refund is "enabled". The
            // two extra refund lists are shown, labelled and filled only when their settings are
            // on.
            if (documentType == 6 || documentType == 31) {
                final EditText refundEdit = (EditText) view.findViewById(R.id.refundEdit);
                if ("enabled".equals(settings.getString("general.manual_refund", "enabled")))
                    refundEdit.setEnabled(true);
                else refundEdit.setEnabled(false);

                boolean refund1enabled = settings.getBoolean("REFUND1.ENABLED", false);
                boolean refund2enabled = settings.getBoolean("REFUND2.ENABLED", false);

                view.findViewById(R.id.extraSpinnerLayout).setVisibility(refund1enabled ? View.VISIBLE : View.GONE);

                view.findViewById(R.id.extraSpinner2Label).setVisibility(refund2enabled ? View.VISIBLE : View.GONE);
                view.findViewById(R.id.extraSpinner2).setVisibility(refund2enabled ? View.VISIBLE : View.GONE);

                if (refund1enabled) {
                    ((TextView) view.findViewById(R.id.extraSpinner1Label)).setText(settings.getString("REFUND1", ""));
                    final ArrayAdapter<OptionItem> adapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item,
                            activity, OptionItem.queryItems("select code,description from comments where list_code=? order by description",
                                    new String[]{"refund1"}));
                    final Spinner extraSpinner = (Spinner) view.findViewById(R.id.extraSpinner1);
                    extraSpinner.setAdapter(adapter);
                }
                if (refund2enabled) {
                    ((TextView) view.findViewById(R.id.extraSpinner2Label)).setText(settings.getString("REFUND2", ""));
                    final ArrayAdapter<OptionItem> adapter = OptionItem.createSpinnerAdapter(android.R.layout.simple_spinner_item,
                            activity, OptionItem.queryItems("select code,description from comments where list_code=? order by description",
                                    new String[]{"refund2"}));
                    final Spinner extraSpinner = (Spinner) view.findViewById(R.id.extraSpinner2);
                    extraSpinner.setAdapter(adapter);
                }
            }

            // Weight or alternate-inventory mode links the two quantity fields through their
            // watchers. Without unit transforms, the alternate field otherwise shows the ordered
            // quantity, and only when realQuantity is on.
            if (UserSession.getInstance(activity).usesWeightType() || inventoryAlt) {
                ((EditText) view.findViewById(R.id.quantityEdit)).addTextChangedListener(quantityWatcher);
                ((EditText) view.findViewById(R.id.quantityAltEdit)).addTextChangedListener(quantityAltWatcher);
            } else if (!UserSession.getInstance(activity).usesUnitTransforms()) {
                view.findViewById(R.id.quantityAltLayout).setVisibility(realQuantity ? View.VISIBLE : View.GONE);
                if (realQuantity) {
                    ((TextView) view.findViewById(R.id.quantityAltLabel)).setText(R.string.ordered_quantity);
                    if (hideQuantity) view.findViewById(R.id.quantityLayout).setVisibility(View.GONE);
                }
            }

            view.findViewById(R.id.mainLayout).setOnClickListener(new ForwardClickListener(this));

            // The watchers reach the fields through these references, so they must be set before
            // any dialog text changes.
            priceEdit = new WeakReference<EditText>(((EditText) view.findViewById(R.id.priceEdit)));
            priceEdit.get().addTextChangedListener(priceWatcher);

            quantityEdit = new WeakReference<EditText>(((EditText) view.findViewById(R.id.quantityEdit)));
            quantityEdit.get().addTextChangedListener(quantityDiscountWatcher);

            // These three flags are read here, not in loadInvoice, so they hold only once a line
            // dialog has been built. Document type 6 never shows profit.
            discountAmountEnabled = settings.getBoolean("invoice." + sequenceCode + ".discount_amount", false);
            priceDiscountCalc = settings.getBoolean("invoice." + sequenceCode + ".price_discount_calc", false);
            showProfit = documentType == 6 ? false :
                    settings.getBoolean("invoice." + sequenceCode + ".show_profit", false);

            discountEdit = new WeakReference<>(((EditText) view.findViewById(R.id.discountEdit)));
            discountEdit.get().addTextChangedListener(discountWatcher);

            discountAmountEdit = new WeakReference<>(((EditText) view.findViewById(R.id.discountAmountEdit)));
            discountAmountEdit.get().addTextChangedListener(discountAmountWatcher);

            profitEdit = new WeakReference<>((EditText) view.findViewById(R.id.profitEdit));

            // With discount amounts on, both labels are underlined and clickable. The listeners
            // attached to them switch which of the two fields is edited.
            if (discountAmountEnabled) {
                ((TextView) view.findViewById(R.id.discountLabel)).setPaintFlags(8);
                view.findViewById(R.id.discountLabel).setOnClickListener(new ToggleFirstClickListener(this));

                ((TextView) view.findViewById(R.id.discountAmountLabel)).setPaintFlags(8);
                view.findViewById(R.id.discountAmountLabel).setOnClickListener(new ToggleSecondClickListener(this));
            } else view.findViewById(R.id.discountAmountLayout).setVisibility(View.GONE);

            if (view.findViewById(R.id.profitLayout) != null) {
                final boolean profitEnabled = showProfit;
                final View profitLayout = view.findViewById(R.id.profitLayout);
                if (profitEnabled) {
                    profitLayout.setVisibility(View.VISIBLE);
                } else {
                    profitLayout.setVisibility(View.GONE);
                }
            }

            // Price/Discount calculation option
            if (priceDiscountCalc) {
                ((TextView) view.findViewById(R.id.discountLabel)).setPaintFlags(8);
                // When price_discount_calc is also on, this listener replaces the one set on the
                // discount label above.
                view.findViewById(R.id.discountLabel).setOnClickListener(new ShowQuantityDialogListener(this));
            }

            grossPriceView = new WeakReference<>(((TextView) view.findViewById(R.id.grossPriceView)));

            stockView = new WeakReference<>((TextView) view.findViewById(R.id.stockView));
            stockLoadingView = new WeakReference<>((TextView) view.findViewById(R.id.stockLoadingView));

            final LinearLayout discountsLayout = (LinearLayout) view.findViewById(R.id.discountsLayout);

            // Adds one input row per policy rule. Its tag is the rule's priority, and each input
            // feeds discountValueWatcher.
            if (!ApiClient.isEmpty(discountPolicyCode)) {
                for (int i = 0; i < discountRules.size(); i++) {
                    final DiscountRule r = (DiscountRule) discountRules.get(i);
                    final View discountItem = LayoutInflater.from(activity).
                            inflate(R.layout.discount_item, null);
                    final TextView labelView = (TextView) discountItem.findViewById(R.id.valueLabel);
                    final EditText codeInput = (EditText) discountItem.findViewById(R.id.valueEdit);
                    codeInput.setTag(r.priority);
                    codeInput.addTextChangedListener(discountValueWatcher);
                    codeInput.setFilters(new InputFilter[]{new DecimalInputFilter(3, 4)});
                    // Modes 1 and 2 show the rule's name in the label. Mode 1 is read-only and
                    // mode 2 is editable, while other modes keep the layout's default state.
                    labelView.setText(r.mode == 1 || r.mode == 2 ?
                            ((r.priority + 1) + ". " +
                                    activity.getString(R.string.discount_pct) + ", " + r.name) :
                            ((r.priority + 1) + ". " + activity.getString(R.string.discount_pct)));
                    if (r.mode == 1 || r.mode == 2)
                        codeInput.setEnabled(r.mode == 2);
                    // The rule keeps weak references to its own row, so watchers skip rules whose
                    // row is gone.
                    r.codeInput = new WeakReference<EditText>(codeInput);
                    r.labelView = new WeakReference<TextView>(labelView);
                    discountsLayout.addView(discountItem);
                }
            }

            // Exchange checkbox
            exchangeCheckBox = new WeakReference<>(((CheckBox) view.findViewById(R.id.exchangeCheckBox)));
            // The exchange box stays only when SALE.EXCHANGE is on and the document type is 1, 2,
            // 6 or 31; otherwise it is hidden.
            if (exchangeCheckBox.get() != null) {
                boolean supportExchange = sessionFlag;
                if (supportExchange) {
                    if (documentType == 1 || documentType == 2 || documentType == 6 || documentType == 31)
                        exchangeCheckBox.get().setOnCheckedChangeListener(exchangeListener);
                    else exchangeCheckBox.get().setVisibility(View.GONE);
                } else exchangeCheckBox.get().setVisibility(View.GONE);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.article);
            builder.setView(view);
            // Update goes to QuantityConfirmListener, which gets the dialog view. Remove goes to
            // SaveLineClickListener.
            builder.setPositiveButton(R.string.update, new QuantityConfirmListener(this, view));
            builder.setNegativeButton(R.string.remove, new SaveLineClickListener(this));
            return builder.create();
        } else if (id == 8104) {
            // Reason picker: the list is queried once and cached in reasonItems, with "none"
            // first.
            if (reasonItems == null) {
                reasonItems = OptionItem.queryItems("select code,description from comments" +
                                " where list_code=? order by description",
                        new String[]{SoundPlayer.isSaleType(documentType) ? "article_sale" : "article"});
                ((ArrayList<OptionItem>) reasonItems).add(0, new OptionItem("", activity.getString(R.string.none)));
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.reason);

            builder.setItems(OptionItem.toLabels(reasonItems), new ReasonSelectListener(this));
            builder.setNegativeButton(R.string.close, null);
            return builder.create();
        } else if (id == 8103) {
            final View view = LayoutInflater.from(activity).inflate(R.layout.comment_edit_dlg, null);
            // Comment editor. When the host is ScanActivity, the field gets a barcode icon that
            // forwards clicks to ScanClickListener.
            commentEdit = new WeakReference(((EditText) view.findViewById(R.id.commentEdit)));

            if (activity instanceof ScanActivity) {
                ((RightDrawableEditText) view.findViewById(R.id.commentEdit)).setRightDrawable(R.drawable.barcode);
                ((RightDrawableEditText) view.findViewById(R.id.commentEdit)).setRightDrawableClickListener(new ScanClickListener(this));
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.comment);
            builder.setView(view);
            builder.setPositiveButton(R.string.update, new CommentClickListener(this));
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        } else if (id == 8101) {
            // Confirmation before filling the document from the basket. Fill goes to
            // SaveAllClickListener.
            final DialogInterface.OnClickListener listener = new SaveAllClickListener(this);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.basket);
            builder.setMessage(R.string.fill_document_from_basket_confirm);
            builder.setPositiveButton(R.string.fill, listener);
            builder.setNegativeButton(R.string.cancel, null);
            return builder.create();
        } else if (id == 8105) {
            // Read-only article sheet. A tap on its image opens the URL stored in the image's tag.
            final View view = LayoutInflater.from(activity).inflate(R.layout.article_dlg, null);
            if (view.findViewById(R.id.imageView) != null)
                view.findViewById(R.id.imageView).setOnClickListener(imageClickListener);
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.article);
            builder.setView(view);
            builder.setNegativeButton(R.string.close, null);
            return builder.create();
        } else if (id == 8106) {
            // Compound lot editor. The components setting is split on ";", and an empty setting
            // still yields one unnamed field.
            final String lotType = settings.getString("INVOICE_EDIT.LOT.COMPOUND.COMPONENT_TYPE", "number");
            final int lotLength = settings.getInt(0,
                    "INVOICE_EDIT.LOT.COMPOUND.COMPONENT_LENGTH");
            final String[] components = settings.getString("INVOICE_EDIT.LOT.COMPOUND.COMPONENTS", "").split(";");

            final View view = LayoutInflater.from(activity).inflate(R.layout.linear_layout, null);
            for (int i = 0; i < components.length; i++) {
                final String componentCaption = components[i];

                final View subView = LayoutInflater.from(activity).inflate(R.layout.edit_dlg, null);
                subView.setTag("comp" + i);
                ((TextView) subView.findViewById(R.id.valueLabel)).setText(componentCaption);
                ((EditText) subView.findViewById(R.id.valueEdit)).setHint(componentCaption);
                // "number" components accept digits only. "string" components are limited to the
                // configured length when it is above 0.
                if ("number".equals(lotType))
                    ((EditText) subView.findViewById(R.id.valueEdit)).setInputType(InputType.TYPE_CLASS_NUMBER);
                else if ("string".equals(lotType) && lotLength > 0)
                    ((EditText) subView.findViewById(R.id.valueEdit)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(lotLength)});

                ((LinearLayout) view).addView(subView);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(settings.getString("INVOICE_EDIT.LOT.TITLE", activity.getString(R.string.lot)));
            builder.setView(view);
            // Each field is tagged "comp" plus its index, which fillDialog uses to find it again.
            builder.setPositiveButton(R.string.save, new LotClickListener(this, view));
            builder.setNegativeButton(R.string.close, null);
            return builder.create();
        } else if (id == 8107) {
            // Price calculator. Its two fields update each other through newPriceWatcher and
            // newDiscountWatcher, and Save goes to CopyTextClickListener.
            final View view = LayoutInflater.from(activity).inflate(R.layout.price_and_discount_calc, null);

            newPriceEdit = new WeakReference<>((EditText) view.findViewById(R.id.newPriceEdit));
            newPriceEdit.get().addTextChangedListener(newPriceWatcher);
            newDiscountEdit = new WeakReference<>((EditText) view.findViewById(R.id.newDiscountEdit));
            newDiscountEdit.get().addTextChangedListener(newDiscountWatcher);

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.new_price);
            builder.setView(view);
            builder.setPositiveButton(R.string.save, new CopyTextClickListener(this));
            builder.setNegativeButton(R.string.close, null);
            return builder.create();
        }
        return null;
    }

    /**
     * Fills a dialog built by createDialog with the current line's data; currentLine must be set
     * for every id it handles.
     */
    public final void fillDialog(final int id, final Dialog d) {
        if (id == 8102) {
            positiveButton = new WeakReference<>(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));

            // The article is reloaded by the line's article code. When none exists, the dialog is
            // left unfilled and the dialog reference is not updated.
            article = null;
            Cursor c = ApiClient.database.rawQuery("select * from articles where code=?",
                    new String[]{currentLine.getString("article_code", "")});
            if (c.moveToNext()) article = new Article(activity, c);
            c.close();

            if (article == null) return;

            // A saved line's pending values are discarded, so the dialog starts from its stored
            // values.
            if (currentLine.id != 0) currentLine.pendingValues.clear();

            // Add unit buttons
            final LinearLayout unitsLayout = (LinearLayout) d.findViewById(R.id.unitsLayout);
            unitsLayout.removeAllViews();
            final String selectedUnitCode = currentLine.getString("unit_code", "");
            String defaultCode = null;
            boolean selectedFound = false;
            // Shows at most ten units, ordered by factor, that have a price in the invoice's price
            // list valid on the invoice date. Sale documents list only units marked for sale.
            c = ApiClient.database.rawQuery("select a.unit_code,a.factor,b.value from article_units a " +
                    "inner join article_prices b on b.article_code=a.article_code and b.unit_code=a.unit_code and " +
                    "b.price_list_code=? and (? between b.valid_from and b.valid_to) " +
                    "where a.article_code=? and a.sale in (" + (saleMode ? "1" : "0,1") + ") order by a.factor limit 10", new String[]{
                    priceListCode, ApiClient.dateFormatIso.format(ApiClient.dateFromTimestamp(createDate)), article.code
            });
            final int padding = ApiClient.dpToPx(activity, 5);
            while (c.moveToNext()) {
                final String unitCode = c.getString(0);
                // The first unit listed, which has the smallest factor, becomes the default when
                // the line's unit is not among the buttons.
                if (ApiClient.isEmpty(defaultCode)) defaultCode = unitCode;
                final double unitFactor = c.getDouble(1);
                final TextView textView = new TextView(activity);
                textView.setText(unitCode + (unitFactor == 1 ? "" : " x" +
                        ApiClient.threeDecimalFormat.format(unitFactor)));
                textView.setTag(unitCode);
                textView.setPadding(padding, padding, padding, padding);
                textView.setOnClickListener(unitClickListener);
                UiUtils.setTextStyle(textView, activity, android.R.style.TextAppearance_Medium);

                unitsLayout.addView(textView);
                if (selectedUnitCode.equals(unitCode)) selectedFound = true;
            }
            c.close();

            // if no selected unit found, select by default first unit (order by factor)
            if (!selectedFound && !ApiClient.isEmpty(defaultCode))
                currentLine.putString("unit_code", defaultCode);

            // The dialog reference must be stored before refreshDialog, which reads it first.
            dialog = new WeakReference<>(d);
            refreshDialog(false);
        } else if (id == 8104) {
            // The reason picker is titled with the description of the line's article.
            d.setTitle(DatabaseHelper.queryString("select description from articles where code=?",
                    new String[]{currentLine.getString("article_code", "")}));
        } else if (id == 8105) {
            // Stock on the article sheet is shown for the origin storage, falling back to the
            // destination storage.
            Article.fillArticleDialog(activity, DatabaseHelper.queryInt("select _id from articles where code=?",
                    new String[]{currentLine.getString("article_code", "")}), ApiClient.isEmpty(orgStorageCode) ? destStorageCode : orgStorageCode,
                    priceListCode, d);
        } else if (id == 8103) {
            ((EditText) d.findViewById(R.id.commentEdit)).setText(currentLine.getString("comment", ""));
        } else if (id == 8106) {
            final LinearLayout layout = (LinearLayout) d.findViewById(R.id.layout);
            final String[] components = settings.getString("INVOICE_EDIT.LOT.COMPOUND.COMPONENTS", "").split(";");
            // The stored lot is split on ";" into components, and missing parts stay blank.
            // Example: "A;B" with three components fills A, B and an empty third field.
            final String[] lotValues = currentLine.getString("lot", "").split(";");
            for (int i = 0; i < components.length; i++) {
                final View subView = UiUtils.findViewByTag(layout, "comp" + i);
                if (subView != null) {
                    ((EditText) subView.findViewById(R.id.valueEdit)).setText(
                            i < lotValues.length ? lotValues[i] : "");
                }
            }
        } else if (id == 8107) {
            // Relies on the article loaded by the line dialog. Setting the new price to the list
            // price makes newPriceWatcher write a 0 discount.
            final TextView newDiscountLabel = (TextView) d.findViewById(R.id.newDiscountLabel);
            if (article.maxDiscountPercent == -1)
                newDiscountLabel.setText(R.string.discount_pct);
            else
                newDiscountLabel.setText(activity.getString(R.string.discount_pct) + " (" +
                        activity.getString(R.string.max_fmt, ApiClient.percentFormat.format(
                                article.maxDiscountPercent)) + ")");

            ((TextView) d.findViewById(R.id.oldPriceView)).setText(ApiClient.amountFormat.format(article.baseQuantity));
            ((EditText) d.findViewById(R.id.newPriceEdit)).setText(ApiClient.decimalFormatEnglish.format(article.baseQuantity));
            ((EditText) d.findViewById(R.id.newDiscountEdit)).setText(ApiClient.threeDecimalFormat.format(0));
        }
    }

    /**
     * Listener whose only method is empty, used for the exchange checkbox.
     */
    static class NoOpCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        }
    }
}
