/*
 * Holds one invoice detail line as two maps: the stored column values in loadedValues and staged
 * changes in pendingValues. Every getter reads pendingValues first and falls back to loadedValues.
 * The put methods stage values. recalculate checks the line against the document's rules and fills
 * in price, discounts, quantities, weights, taxes and totals, and it turns combo articles into one
 * saved line per component. save then writes the staged columns and the paramList entries in one
 * transaction, merges them into loadedValues and registers a new line in document.linesByArticle.
 * delete removes the line, together with every line that shares its combo id.
 */
package app.invoice;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;
import android.widget.Toast;

import com.velvonix.mobilesales2.R;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.invoice.scan.InvoiceLineDialogs;
import config.Preferences;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

public final class LineBuilder {
    /**
     * Row id of the line. A value of 0 means the line has no stored row yet, so save inserts it
     * instead of updating it. After a successful save it holds the id that was written, which may
     * be an _id staged in pendingValues.
     */
    public int id;
    public final InvoiceLineDialogs document;
    /**
     * Values as read from the database, with factor defaulting to 1.0 until a cursor column
     * overwrites it. Reads fall back to this map only when pendingValues lacks the key.
     */
    public final ContentValues loadedValues = new ContentValues();
    /**
     * Staged columns. save writes exactly these columns, then merges them into loadedValues and
     * clears them after the commit. recalculate clears them whenever it fails.
     */
    public final ContentValues pendingValues = new ContentValues();
    /**
     * OptionItem entries for invoice_detail_params. An entry whose value is 1.0 deletes rows by
     * code, matched with LIKE when the code ends in %. Any other entry inserts a row with its code
     * and label. The list is emptied after a successful save.
     */
    public final ArrayList paramList = new ArrayList();
    /**
     * When false, putDouble truncates fractional quantities. putString sets it from units.is_float
     * once both article and unit codes are known.
     */
    public boolean allowDecimals;
    /**
     * When false, recalculate rejects the line unless it belongs to a combo or carries a promo
     * code.
     */
    public boolean unitSaleable;
    /**
     * True when the line is neither a combo part nor taken from a promo. It is computed in the
     * cursor constructor and again after every save.
     */
    public boolean promoApplies;
    /**
     * When true, recalculate does not fill an empty reason from REFUND.DEFAULT_REASON_CODE and
     * does not reject the empty reason.
     */
    public boolean reasonSet;

    /**
     * Creates a blank new line with id 0. With no values present, promoApplies comes out true.
     */
    public LineBuilder(InvoiceLineDialogs inDocument) {
        this(inDocument, (Cursor) null);
    }

    public LineBuilder(InvoiceLineDialogs inDocument, Cursor cursor) {
        this.document = inDocument;
        this.loadedValues.put("factor", 1.0d);
        if (cursor == null) {
            this.id = 0;
        } else {
            int defaultValue = DatabaseHelper.NONE;
            for (int columnIndex = 0; columnIndex < cursor.getColumnCount(); columnIndex++) {
                int type = cursor.getType(columnIndex);
                String columnName = cursor.getColumnName(columnIndex);
                // Type 1 is Cursor.FIELD_TYPE_INTEGER and 2 is FIELD_TYPE_FLOAT. Every other type,
                // null included, is read with getString.
                if (type == 1) {
                    this.loadedValues.put(columnName, cursor.getInt(columnIndex));
                } else if (type == 2) {
                    this.loadedValues.put(columnName, cursor.getDouble(columnIndex));
                } else {
                    this.loadedValues.put(columnName, cursor.getString(columnIndex));
                }
            }
            // The cursor must contain an _id column, because its value becomes the line id.
            this.id = this.loadedValues.getAsInteger("_id").intValue();
        }
        this.allowDecimals = true;
        this.unitSaleable = true;
        this.promoApplies = getInt("combo_id") == 0 && ApiClient.isEmpty(getString("from_promo_code", ""));
    }

    /**
     * Copies only the loaded values. id stays 0, so the copy saves as a new row. The boolean flags
     * keep their false defaults, so quantities are truncated until putString sets a unit that
     * allows decimals.
     */
    public LineBuilder(InvoiceLineDialogs inDocument, LineBuilder source) {
        this.document = inDocument;
        this.loadedValues.putAll(source.loadedValues);
    }

    /**
     * Returns false after deleting the line when it has nothing worth keeping. Otherwise it writes
     * the staged values and params and returns true. Callers are expected to run recalculate
     * first.
     */
    @SuppressLint("NewApi")
    public final boolean save() throws Exception {
        // A zero quantity removes the line unless the document accepts zero quantities. delete
        // throws when the document cannot be edited.
        if (!this.document.allowZeroQuantity && getDouble("quantity", 0.0d) == 0.0d) {
            delete();
            return false;
        }
        // Even when zero quantities are accepted, a line with no quantity, no alternate quantity,
        // no comment and no reason is removed.
        if (getDouble("quantity", 0.0d) == 0.0d && getDouble("quantity_alt", 0.0d) == 0.0d
                && ApiClient.isEmpty(getString("comment", "")) && ApiClient.isEmpty(getString("reason", ""))) {
            delete();
            return false;
        }
        int oldId = this.id;
        // When a caller already holds a transaction, as the combo expansion in recalculate does,
        // totals and listener callbacks are left to that caller.
        boolean inTransaction = ApiClient.database.inTransaction();
        // A staged _id wins, for example the temporary id that recalculate stages for a new line.
        // Params are written against this id, so they attach to the row being inserted.
        int newId = pendingValues.containsKey("_id") ? pendingValues.getAsInteger("_id").intValue() : this.id;
        ApiClient.database.beginTransaction();
        try {
            if (this.id == 0) {
                ApiClient.database.insertOrThrow("invoice_details", null, pendingValues);
            } else {
                ApiClient.database.update("invoice_details", pendingValues, "_id=" + this.id, null);
            }
            for (int i2 = 0; i2 < this.paramList.size(); i2++) {
                OptionItem optionItem = (OptionItem) this.paramList.get(i2);
                // an amount of 1.0 marks the param for deletion; a trailing % deletes by prefix
                if (optionItem.value == 1.0d) {
                    ApiClient.database.execSQL("delete from invoice_detail_params where invoice_detail_id=? and code" + (optionItem.code.endsWith("%") ? " like " : "=") + "?", new Object[]{Integer.valueOf(newId), optionItem.code});
                } else {
                    // Each param row gets its own id from minTempId, and the item's label is
                    // stored as its value.
                    ApiClient.database.execSQL("insert into invoice_detail_params (_id, invoice_detail_id, code, value) values(?, ?, ?, ?)", new Object[]{Integer.valueOf(DatabaseHelper.minTempId("invoice_detail_params")), Integer.valueOf(newId), optionItem.code, optionItem.label});
                }
            }
            if (!inTransaction) {
                InvoiceOperations.updateInvoiceTotals(this.document.activity, this.document.invoiceId, this.document);
            }
            ApiClient.database.setTransactionSuccessful();
        } catch (Throwable th) {
            // Ending without setTransactionSuccessful rolls the writes back. The in-memory state
            // is left untouched, so the staged values and params remain for another attempt.
            ApiClient.database.endTransaction();
            throw th;
        }
        ApiClient.database.endTransaction();
        // The in-memory state changes only after the commit has gone through.
        this.id = newId;
        this.promoApplies = getInt("combo_id") == 0 && ApiClient.isEmpty(getString("from_promo_code", ""));
        this.loadedValues.putAll(pendingValues);
        // Both flags are captured before pendingValues is cleared.
        boolean quantityChanged = pendingValues.containsKey("quantity");
        boolean commentChanged = pendingValues.containsKey("comment");
        pendingValues.clear();
        this.paramList.clear();
        // Only a line inserted by this call is added to linesByArticle, keyed by its new id under
        // its article code.
        if (oldId == 0) {
            String articleCode = getString("article_code", "");
            if (!this.document.linesByArticle.containsKey(articleCode)) {
                this.document.linesByArticle.put(articleCode, new SparseArray<>());
            }
            this.document.linesByArticle.get(articleCode).append(newId, this);
        }
        // A quantity change takes priority, so at most one callback fires.
        if (!inTransaction) {
            if (quantityChanged && this.document.listener != null) {
                this.document.listener.onLinesChanged();
            } else if (commentChanged && this.document.listener != null) {
                this.document.listener.onCommentChanged();
            }
        }
        return true;
    }

    /**
     * discount_p is never read from storage. It is always recomputed from discount0_p through
     * discount3_p and staged as well, so the next save writes the fresh value. A value that cannot
     * be read as a number, a stored null included, yields defaultValue.
     */
    public final double getDouble(String key, double defaultValue) {
        if ("discount_p".equals(key)) {
            double discountPercent = discountPercent(3);
            putDouble("discount_p", discountPercent);
            return discountPercent;
        }
        try {
            if (this.pendingValues.containsKey(key)) {
                defaultValue = this.pendingValues.getAsDouble(key).doubleValue();
            } else if (this.loadedValues.containsKey(key)) {
                defaultValue = this.loadedValues.getAsDouble(key).doubleValue();
            }
        } catch (Exception unused) {
        }
        return defaultValue;
    }

    /**
     * Returns 0 when the key is absent or its value cannot be read as an integer.
     */
    public final int getInt(String key) {
        int value = 0;
        try {
            if (this.pendingValues.containsKey(key)) {
                value = this.pendingValues.getAsInteger(key);
            } else if (this.loadedValues.containsKey(key)) {
                value = this.loadedValues.getAsInteger(key);
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * A staged value is returned even when it is empty or null, while an empty loaded value falls
     * back to the default. For example, a loaded comment of "" with default "x" gives "x", but a
     * staged "" gives "".
     */
    public final String getString(String key, String defaultValue) {
        if (this.pendingValues.containsKey(key)) {
            defaultValue = this.pendingValues.getAsString(key);
        } else if (this.loadedValues.containsKey(key) && !ApiClient.isEmpty(this.loadedValues.getAsString(key))) {
            defaultValue = this.loadedValues.getAsString(key);
        }
        return defaultValue;
    }

    /**
     * Combines discount0_p up to discount{lastIndex}_p, at most discount3_p, and rounds to 4 decimals. A
     * lastIndex of 2 leaves out discount3_p, and a lastIndex below 0 yields 0.
     */
    public final double discountPercent(int lastIndex) {
        double combined = 0.0d;
        // Reads only the slot keys and never discount_p itself, so it does not recurse back into
        // getDouble's discount_p case. Each step folds one more slot into the running result
        // through combineDiscounts.
        for (int index = Math.max(0, 0); index <= Math.min(3, lastIndex); index++) {
            combined = CustomerUtil.combineDiscounts(this.document.activity, combined, getDouble("discount" + index + "_p", 0.0d));
        }
        return ApiClient.roundScale(4, combined);
    }

    public final boolean hasFeature(int features) {
        // True only when every bit of the mask is set. For example, with features 12, a mask of 4
        // or 12 gives true and a mask of 2 gives false. A mask of 0 is always true.
        return (getInt("features") & features) == features;
    }

    /**
     * Stages every derived column and returns this, or returns null for an expanded combo whose
     * quantity is 0 or less. Any failure clears pendingValues before rethrowing, so a rejected
     * line keeps no partly computed values.
     */
    public final LineBuilder recalculate() throws Exception {
        try {
            // A new line needs the document's newLine flag, and any line needs canEdit.
            if (this.id == 0 && !this.document.newLine) {
                throw new Exception(this.document.activity.getString(R.string.no_new_lines_allowed_fmt, this.document.sequenceCode + "/" + this.document.invoiceCode));
            } else if (!this.document.canEdit) {
                throw new Exception(this.document.activity.getString(R.string.document_edit_not_allowed));
            } else if (!this.unitSaleable && getInt("combo_id") == 0 && ApiClient.isEmpty(getString("promo_code", ""))) {
                String message = this.document.activity.getString(R.string.unit_of_article_is_not_for_sale_fmt, getString("unit_code", ""), getString("article_code", ""));
                throw new Exception(message);
            }
            UserSession session = UserSession.getInstance(this.document.activity);
            Preferences prefs = this.document.settings;
            Article cachedArticle = this.document.article;
            // The document's article is reused only when its code matches this line. Otherwise the
            // article is loaded from the articles table.
            if (cachedArticle == null || !cachedArticle.code.equals(getString("article_code", ""))) {
                Cursor articleCursor = ApiClient.database.rawQuery("select * from articles where code=?", new String[]{getString("article_code", "")});
                Article article = articleCursor.moveToNext() ? new Article(this.document.activity, articleCursor) : null;
                articleCursor.close();
                cachedArticle = article;
            }
            if (cachedArticle == null) {
                throw new Exception(this.document.activity.getString(R.string.article_not_found_fmt, getString("article_code", "")));
            }
            double articleBrutWeight = cachedArticle.brutWeight;
            String articleCode = cachedArticle.code;
            if (cachedArticle.status == 0) {
                throw new Exception(this.document.activity.getString(R.string.article_not_active_fmt, getString("article_code", "")));
            }
            // Document types 6 and 31 take the refund path: a required reason, refund_p, and
            // subtotals scaled by the refund percentage.
            if (this.document.documentType == 6 || this.document.documentType == 31) {
                String reason = getString("reason", "");
                if (ApiClient.isEmpty(reason) && !this.reasonSet) {
                    reason = prefs.getString("REFUND.DEFAULT_REASON_CODE", "");
                    if (!ApiClient.isEmpty(reason)) {
                        putString("reason", reason);
                    } else {
                        throw new Exception(this.document.activity.getString(R.string.reason) + ": " + this.document.activity.getString(R.string.invalid_value));
                    }
                }
                // A reason whose comments.type is 2 also requires a lot and an expiry date.
                if (!ApiClient.isEmpty(reason) && DatabaseHelper.queryInt("select type from comments where code=?", new String[]{reason}) == 2) {
                    if (ApiClient.isEmpty(getString("lot", ""))) {
                        throw new Exception(this.document.activity.getString(R.string.lot) + ": " + this.document.activity.getString(R.string.invalid_value));
                    } else if (ApiClient.isEmpty(getString("expire_date", ""))) {
                        throw new Exception(this.document.activity.getString(R.string.expire_date) + ": " + this.document.activity.getString(R.string.invalid_value));
                    }
                }
            }
            // Captured before the line below stages an alternate quantity, so it reflects only
            // what the caller staged.
            boolean altQuantityStaged = this.pendingValues.containsKey("quantity_alt");
            if (!altQuantityStaged && this.document.inventoryAlt && !ApiClient.isEmpty(cachedArticle.altUnitCode)) {
                putDouble("quantity_alt", cachedArticle.convertFromBase(this.document.activity, getDouble("quantity", 0.0d), getDouble("factor", 1.0d)));
            }
            boolean quantityStaged = this.pendingValues.containsKey("quantity");
            // When the caller staged an alternate quantity, realQuantity copies it into quantity
            // as is. Without realQuantity, it is converted into quantity only when quantity itself
            // was not staged.
            if (altQuantityStaged) {
                if (this.document.realQuantity) {
                    putDouble("quantity", getDouble("quantity_alt", 0.0d));
                } else if (!quantityStaged) {
                    putDouble("quantity", cachedArticle.convertQuantity(this.document.activity, getDouble("quantity_alt", 0.0d), getDouble("factor", 1.0d)));
                }
            }
            // Folds the alternate quantity into the main one, rounded half to 3 decimals, and
            // zeroes it. For example, 2 plus an alternate quantity converting to 0.5 gives 2.5.
            // An alternate quantity already taken into the main one above is not added again.
            if (session.mergeAltQuantity()) {
                putDouble("quantity", ApiClient.roundWithMode(getDouble("quantity", 0.0d) + (altQuantityStaged && (this.document.realQuantity || !quantityStaged) ? 0.0d : cachedArticle.convertQuantity(this.document.activity, getDouble("quantity_alt", 0.0d), getDouble("factor", 1.0d))), 3, "half"));
                putDouble("quantity_alt", 0.0d);
            }
            // Exchange lines are priced at 0, staged directly without going through putDouble.
            boolean isExchange = getInt("exchange") == 1;
            if (isExchange) {
                this.pendingValues.put("price", 0.0d);
            } else if (!this.pendingValues.containsKey("price") && !this.loadedValues.containsKey("price")) {
                double listPrice = Article.getArticlePrice(-1.0d, this.document.createDate, cachedArticle.code, getString("unit_code", ""), this.document.priceListCode);
                if (listPrice != -1.0d) {
                    putDouble("price", listPrice);
                } else {
                    throw new Exception(this.document.activity.getString(R.string.price_not_defined_fmt, articleCode, getString("unit_code", ""), this.document.priceListCode));
                }
            }
            int comboId = getInt("combo_id");
            // A line already stored as part of a combo cannot be recalculated.
            if (comboId != 0 && this.id != 0) {
                throw new Exception(this.document.activity.getString(R.string.combo_cannot_be_modified));
            }
            double price = getDouble("price", 0.0d);
            // Feature bit 256 zeroes the price used below without staging it.
            if (hasFeature(256)) {
                price = 0.0d;
            }
            double quantity = getDouble("quantity", 0.0d);
            // Quantity in base units. For example, a quantity of 3 with factor 12 gives 36, which
            // is what the discount lookups receive.
            double baseQuantity = getDouble("quantity", 0.0d) * getDouble("factor", 0.0d);
            // Feature bit 2048 freezes the discounts, so this whole block is skipped.
            if (!hasFeature(2048)) {
                // Clears bit 1024. It is set again only when the discount rules below run without
                // the exchange case.
                putInt(-1024, "features");
                if (ApiClient.isEmpty(this.document.discountPolicyCode)) {
                    // Without a discount policy, slot 0 takes the customer's per-item discount.
                    // This happens only for non-combo lines whose article type is not 2, in
                    // "policy" mode, and only when the caller did not stage slot 0.
                    if (comboId == 0 && cachedArticle.type != 2 && "policy".equals(this.document.discountPerItemMode) && !this.pendingValues.containsKey("discount0_p")) {
                        putDouble("discount0_p", CustomerUtil.getDiscount(this.document.activity, this.document.customerCode, this.document.customerGroupCode, this.document.businessTypeCode, this.document.priceListCode, cachedArticle, baseQuantity));
                    }
                } else if (comboId == 0 || this.document.comboDiscount) {
                    // drop the discount params stored before
                    OptionItem clearCodes = new OptionItem("discountCode%", "");
                    clearCodes.setValue(1.0d);
                    this.paramList.add(clearCodes);
                    OptionItem clearGroups = new OptionItem("discountGroupCode%", "");
                    clearGroups.setValue(1.0d);
                    this.paramList.add(clearGroups);
                    // Exchange lines get slots 0 to 2 and discount_p zeroed, and their params are
                    // only cleared.
                    if (isExchange) {
                        this.pendingValues.put("discount_p", 0.0d);
                        this.pendingValues.put("discount0_p", 0.0d);
                        this.pendingValues.put("discount1_p", 0.0d);
                        this.pendingValues.put("discount2_p", 0.0d);
                    } else {
                        for (int i7 = 0; i7 < this.document.discountRules.size(); i7++) {
                            DiscountRule rule = this.document.discountRules.get(i7);
                            // The rule's priority picks the slot. For example, priority 1 writes
                            // discount1_p.
                            int discountIndex = rule.priority;
                            String discountKey = "discount" + discountIndex + "_p";
                            // Mode 1 sets the slot from the matching discount, or to 0 when none
                            // matches, and records the match's codes as params.
                            if (rule.mode == 1) {
                                OptionItem discountMatch = rule.findDiscount(this.document.activity, this.document.customerCode, this.document.customerGroupCode, this.document.businessTypeCode, this.document.subchannelCode, this.document.priceListCode, this.document.paymentMethod, cachedArticle, baseQuantity);
                                if (discountMatch != null) {
                                    this.pendingValues.put(discountKey, discountMatch.value);
                                    this.paramList.add(new OptionItem("discountCode." + discountIndex, discountMatch.code));
                                    this.paramList.add(new OptionItem("discountGroupCode." + discountIndex, rule.groupCode));
                                } else {
                                    this.pendingValues.put(discountKey, 0.0d);
                                }
                            } else if (rule.mode == 2) {
                                OptionItem capMatch = rule.findDiscount(this.document.activity, this.document.customerCode, this.document.customerGroupCode, this.document.businessTypeCode, this.document.subchannelCode, this.document.priceListCode, this.document.paymentMethod, cachedArticle, baseQuantity);
                                double maxDiscount = capMatch == null ? 0.0d : capMatch.value;
                                // Mode 2 caps the slot. With a cap of 10, a stored 15 is lowered
                                // to 10 without complaint, while a staged 15 is rejected.
                                if (getDouble(discountKey, 0.0d) > maxDiscount) {
                                    if (this.pendingValues.containsKey(discountKey)) {
                                        throw new Exception(this.document.activity.getString(R.string.maximum_group_discount_violation_fmt, rule.name, ApiClient.percentFormat.format(maxDiscount)));
                                    }
                                    putDouble(discountKey, maxDiscount);
                                }
                                if (capMatch != null) {
                                    this.paramList.add(new OptionItem("discountCode." + discountIndex, capMatch.code));
                                    this.paramList.add(new OptionItem("discountGroupCode." + discountIndex, rule.groupCode));
                                }
                            }
                        }
                        putInt(1024, "features");
                    }
                }
            }
            if (this.document.documentType == 6 || this.document.documentType == 31) {
                // When refund_p is absent everywhere, destination storage type 4 takes the
                // article's default refund percent, and any other storage type takes 100.
                if (!this.loadedValues.containsKey("refund_p") && !this.pendingValues.containsKey("refund_p")) {
                    if (this.document.destStorageType == 4) {
                        putDouble("refund_p", Article.getDefaultRefundPercent(this.document.activity, articleCode));
                    } else {
                        putDouble("refund_p", 100.0d);
                    }
                }
            }
            // Reading discount_p recomputes it from all four slots.
            double lineDiscount = getDouble("discount_p", 0.0d);
            double refundPercent = getDouble("refund_p", 0.0d);
            // Folds slots 0 to 2 into the price. The first run records price_org and
            // discount_p_org. Later runs start again from price_org, so the discount is never
            // applied twice. For example, a price of 50 with discount_p_org 10 becomes 45.0.
            if (this.document.applyDiscountToPrice) {
                if (getDouble("price_org", -1.0d) == -1.0d) {
                    putDouble("price_org", price);
                    putDouble("discount_p_org", discountPercent(2));
                    this.paramList.add(new OptionItem("org.price", String.valueOf(price)));
                    this.paramList.add(new OptionItem("org.discount", String.valueOf(lineDiscount)));
                } else {
                    price = getDouble("price_org", 0.0d);
                }
                price = ApiClient.roundScale(4, price * (1.0d - (0.01d * getDouble("discount_p_org", 0.0d))));
                putDouble("price", price);
                putDouble("discount0_p", 0.0d);
                putDouble("discount1_p", 0.0d);
                putDouble("discount2_p", 0.0d);
                putDouble("discount_p", 0.0d);
                // discount3_p is not zeroed above, so this re-read leaves lineDiscount equal to
                // what slot 3 alone gives.
                lineDiscount = getDouble("discount_p", 0.0d);
                // total_org is the undiscounted amount plus its taxes from computeTaxes.
                putDouble("total_org", (getDouble("price_org", 0.0d) * quantity) + Article.computeTaxes(this.document.activity, getDouble("price_org", 0.0d) * quantity, quantity, cachedArticle.code, this.document.customerCode, this.document.taxesByCode));
            }
            // The lot size is stored as inventory, and a nonzero value turns on the stock check
            // below.
            int inventoryMode = cachedArticle.getLotSize();
            putInt(inventoryMode, "inventory");
            if (lineDiscount > 100.0d) {
                throw new Exception(this.document.activity.getString(R.string.max_discount_error_fmt, ApiClient.percentFormat.format(100L)));
            } else if ("0_or_100".equals(this.document.discountPerItemMode) && lineDiscount != 0.0d && lineDiscount != 100.0d && comboId == 0) {
                throw new Exception(this.document.activity.getString(R.string.discount_0_or_100));
            }
            // The SINGLE_ARTICLE_<documentType> setting allows at most one line per article,
            // checked only for new lines.
            if (this.id == 0 && prefs.getBoolean("SINGLE_ARTICLE_" + this.document.documentType, false)) {
                SparseArray<LineBuilder> existingLines = this.document.linesByArticle.get(articleCode);
                if (existingLines != null && existingLines.size() > 0) {
                    throw new Exception(this.document.activity.getString(R.string.line_with_article_already_defined_fmt, articleCode));
                }
            }
            if (SoundPlayer.requiresInventory(this.document.documentType) && cachedArticle.minProfitPercent != -1.0d && !isExchange && comboId == 0 && getInt("gift") == 0 && prefs.getBoolean("invoice." + this.document.sequenceCode + ".min_profit_warning", false)) {
                // Slot 3 counts toward the net price only with the min_profit_with_promos setting.
                // For example, price 100, discount 10 and cost 80 give a net of 90 and a margin of
                // 10, which fails a minimum of 15. A zero price counts as a zero margin.
                double netPrice = (1.0d - (discountPercent(prefs.getBoolean("invoice." + this.document.sequenceCode + ".min_profit_with_promos", false) ? 3 : 2) * 0.01d)) * price;
                double marginPercent;
                if (price != 0.0d) {
                    marginPercent = ((netPrice - cachedArticle.cost) * 100.0d) / price;
                } else {
                    marginPercent = 0.0d;
                }
                if (marginPercent < cachedArticle.minProfitPercent) {
                    throw new Exception(this.document.activity.getString(R.string.min_profit_warning_fmt, articleCode, ApiClient.percentFormat.format(cachedArticle.minProfitPercent), ApiClient.percentFormat.format(marginPercent)));
                }
            }
            // The line's own storage is used, or the document's storage when the line's is empty.
            String storageCode = getString("org_storage_code", this.document.orgStorageCode);
            if (inventoryMode != 0 && !ApiClient.isEmpty(storageCode)) {
                int storageType = DatabaseHelper.queryInt("select type from storages where code=?", new String[]{storageCode});
                double availableStock = Article.getAvailableStock(articleCode, storageCode, this.document);
                // the stored quantity of this line is available again
                double stored = this.loadedValues.containsKey("quantity") ? this.loadedValues.getAsDouble("quantity") * this.loadedValues.getAsDouble("factor") : 0.0d;
                // For example, 4 units available plus 5 stored lets an existing line grow to 9.
                double last = availableStock + stored;
                // Document type 3 skips the check. Without realQuantity a shortage is an error.
                // With it, the quantity is clamped to what is available, in line units: 9
                // available with factor 3 gives a quantity of 3.
                if (SoundPlayer.checkStock(this.document.stockMode(), storageType, this.document.documentType) && baseQuantity > last && this.document.documentType != 3) {
                    if (!this.document.realQuantity) {
                        throw new Exception(String.format(this.document.activity.getString(R.string.stock_too_few_fmt), ApiClient.threeDecimalFormat.format(last), articleCode));
                    }
                    putDouble("quantity", Math.max(last, 0.0d) / getDouble("factor", 1.0d));
                    quantity = getDouble("quantity", 0.0d);
                    baseQuantity = quantity * getDouble("factor", 1.0d);
                }
            }
            if (this.id == 0) {
                // The max_items limit per sequence applies only to new lines, and a value of 0 or
                // less disables it.
                int maxItems = prefs.getInt(0, "invoice." + this.document.sequenceCode + ".max_items");
                if (maxItems > 0 && this.document.countLines() >= maxItems) {
                    throw new Exception(String.format(this.document.activity.getString(R.string.articles_too_many_fmt), Integer.valueOf(maxItems)));
                }
            }
            if (this.document.realQuantity) {
                // With realQuantity, the alternate quantity is never below the quantity.
                putDouble("quantity_alt", Math.max(getDouble("quantity_alt", 0.0d), quantity));
            }
            // Monthly discount budget. Calendar field 1 is the year and field 2 the zero-based
            // month, hence the +1. Budget rows are data_extras1 rows of type 102 for that year and
            // month.
            if (SoundPlayer.requiresInventory(this.document.documentType) && this.document.settings.getBoolean("promo_buget.month", false) && lineDiscount > 0.0d) {
                Calendar now = Calendar.getInstance();
                int year = now.get(1);
                int month = now.get(2) + 1;
                Cursor budgetCursor = ApiClient.database.rawQuery("select _id,f1,f2,i3 from data_extras1 where type=102 and i1=? and i2=?", new String[]{String.valueOf(year), String.valueOf(month)});
                double budget = 0.0d;
                int budgetId = 0;
                double budgetUsed = 0.0d;
                int fromInvoiceId = 0;
                if (budgetCursor.moveToNext()) {
                    budgetId = budgetCursor.getInt(0);
                    budget = budgetCursor.getDouble(1);
                    budgetUsed = budgetCursor.getDouble(2);
                    fromInvoiceId = budgetCursor.getInt(3);
                }
                budgetCursor.close();
                if (budgetId > 0) {
                    // Usage is this line's discount amount, plus discount2 on the user's
                    // discounted lines in invoices with an id above the budget row's start id or
                    // below 0, plus the amount the row already records as used.
                    double discountUsed = quantity * price * 0.01d * lineDiscount + DatabaseHelper.queryDouble("select sum(a.discount2) from invoice_details a inner join invoices b on b._id=a.invoice_id where b.user_code=? and a.discount_p>0.0 and (b._id>? or b._id<0)", new String[]{session.userCode, String.valueOf(fromInvoiceId)}) + budgetUsed;
                    if (discountUsed > budget) {
                        throw new Exception("El presupuesto de descuentos asignado esta excedido. Presupuesto " + ApiClient.groupedFormat.format(budget) + ". Valor actual: " + ApiClient.groupedFormat.format(discountUsed));
                    }
                }
            }
            // A type 2 article with expandCombos turns into one saved line per component, with
            // this line staged as the combo header.
            if (cachedArticle.type == 2 && this.document.expandCombos) {
                if (quantity <= 0.0d) {
                    return null;
                }
                if (SoundPlayer.requiresInventory(this.document.documentType)) {
                    double comboAvailable = Article.getComboAvailable(articleCode, this.document.customerCode);
                    // A negative availability skips the per-customer combo limit.
                    if (comboAvailable >= 0.0d && quantity > comboAvailable) {
                        throw new Exception(this.document.activity.getString(R.string.combo_max_inventory_per_customer_exceeded_fmt, articleCode, this.document.customerCode, String.valueOf(comboAvailable), String.valueOf(quantity - comboAvailable)));
                    }
                }
                int newComboId = this.document.nextComboId();
                // The tag becomes the header's comment, and each component's comment is the tag
                // followed by ":" and the component's line number.
                String comboTag = "COMBO_" + ApiClient.randomString(6, "ABCDEFGHIJKLMNOPQESTUVWXYZ") + ":" + articleCode;
                int minTempId = DatabaseHelper.minTempId("invoice_details");
                ArrayList<LineBuilder> savedParts = new ArrayList<>();
                // Because this transaction is open, each component's save skips the totals update
                // and the listener, and the totals are updated once below.
                ApiClient.database.beginTransaction();
                try {
                    Cursor componentCursor = ApiClient.database.rawQuery("select a.quantity,a.discount_p,a.line,a.unit_code,c.value,a.article_code from articles_in_combos a inner join articles b on b.code=a.article_code left join article_prices c on c.article_code=b.code and c.unit_code=a.unit_code and c.price_list_code=? and (? between c.valid_from and c.valid_to) where a.combo_code=? order by a.line", new String[]{this.document.priceListCode, ApiClient.dateFormatIso.format(ApiClient.dateFromTimestamp(this.document.createDate)), articleCode});
                    try {
                        // one line per combo component, each saved on its own
                        while (componentCursor.moveToNext()) {
                            // A component with no price for the document's list and date aborts
                            // the whole combo.
                            if (!componentCursor.isNull(4)) {
                                LineBuilder component = new LineBuilder(this.document);
                                component.putInt(minTempId - componentCursor.getInt(2), "_id");
                                // The component quantity is its per-combo quantity times the
                                // number of combos, rounded half to 3 decimals. For example, 0.5
                                // times 3 gives 1.5.
                                component.putDouble("quantity", ApiClient.roundWithMode(componentCursor.getDouble(0) * quantity, 3, "half"));
                                component.putDouble("discount3_p", componentCursor.getDouble(1));
                                component.putString("comment", comboTag + ":" + componentCursor.getInt(2));
                                component.putDouble("price", componentCursor.getDouble(4));
                                component.putString("article_code", componentCursor.getString(5));
                                component.putString("unit_code", componentCursor.getString(3));
                                component.putInt(getInt("exchange"), "exchange");
                                component.putInt(newComboId, "combo_id");
                                // Bit 4 marks a component. With comboType 1 the components are
                                // zero-priced with bit 256, and with comboType 0 the header is
                                // zero-priced instead.
                                component.putInt(4, "features");
                                if (cachedArticle.comboType == 1) {
                                    component.putInt(256, "features");
                                    component.putDouble("price", 0.0d);
                                }
                                if (!ApiClient.isEmpty(getString("org_storage_code", ""))) {
                                    component.putString("org_storage_code", getString("org_storage_code", ""));
                                }
                                if (!ApiClient.isEmpty(getString("dest_storage_code", ""))) {
                                    component.putString("dest_storage_code", getString("dest_storage_code", ""));
                                }
                                component.paramList.add(new OptionItem("combo.id", String.valueOf(newComboId)));
                                component.paramList.add(new OptionItem("combo.code", articleCode));
                                component.paramList.add(new OptionItem("combo.quantity", String.valueOf(quantity)));
                                // Each component runs through the full checks itself, and a null
                                // result is skipped rather than saved.
                                LineBuilder recalculated = component.recalculate();
                                if (recalculated != null) {
                                    recalculated.save();
                                    savedParts.add(recalculated);
                                }
                            } else {
                                throw new Exception(this.document.activity.getString(R.string.price_not_defined_fmt, componentCursor.getString(5), componentCursor.getString(3), this.document.priceListCode));
                            }
                        }
                    } catch (Throwable th) {
                        componentCursor.close();
                        throw th;
                    }
                    componentCursor.close();
                    InvoiceOperations.updateInvoiceTotals(this.document.activity, this.document.invoiceId, this.document);
                    ApiClient.database.setTransactionSuccessful();
                } catch (Throwable th) {
                    ApiClient.database.endTransaction();
                    // Saved components were already registered in linesByArticle by save. They are
                    // removed again so the index matches the rolled-back database.
                    for (int p = 0; p < savedParts.size(); p++) {
                        LineBuilder part = savedParts.get(p);
                        String partCode = part.getString("article_code", "");
                        SparseArray<LineBuilder> partLines = this.document.linesByArticle.get(partCode);
                        if (partLines != null) {
                            partLines.remove(part.id);
                            if (partLines.size() == 0) {
                                this.document.linesByArticle.remove(partCode);
                            }
                        }
                    }
                    throw th;
                }
                ApiClient.database.endTransaction();
                if (this.document.listener != null) {
                    this.document.listener.onLinesChanged();
                }
                Toast.makeText(this.document.activity, this.document.activity.getString(R.string.combo_added), Toast.LENGTH_SHORT).show();
                // The header is only staged here, and the caller saves it. It gets the tag, the
                // combo id, bit 512 and the base temporary id.
                putString("comment", comboTag);
                putInt(newComboId, "combo_id");
                putInt(512, "features");
                if (cachedArticle.comboType == 0) {
                    putInt(256, "features");
                    putDouble("price", 0.0d);
                    price = 0.0d;
                }
                putInt(minTempId, "_id");
                this.paramList.add(new OptionItem("combo.id", String.valueOf(newComboId)));
                this.paramList.add(new OptionItem("combo.code", articleCode));
                this.paramList.add(new OptionItem("combo.quantity", String.valueOf(quantity)));
            }
            // With alternate units in use, an alternate quantity is filled in when none is staged.
            if (!pendingValues.containsKey("quantity_alt") && session.usesAltUnit()) {
                pendingValues.put("quantity_alt", cachedArticle.convertFromBase(this.document.activity, quantity, getDouble("factor", 1.0d)));
            }
            double brutWeight;
            // Weights scale the article's weights by quantity. For example, a gross weight of 0.25
            // with quantity 8 gives 2.0. Under alternate units, weight type 2 uses the quantity
            // itself as the weight.
            if (!UserSession.getInstance(this.document.activity).usesAltUnit()) {
                pendingValues.put("kg", articleBrutWeight * quantity);
                pendingValues.put("net_weight", cachedArticle.netWeight * quantity);
                brutWeight = articleBrutWeight * quantity;
            } else {
                ContentValues contentValues = pendingValues;
                Double kgValue = Double.valueOf(cachedArticle.weightType == 2 ? quantity : articleBrutWeight * quantity);
                contentValues.put("kg", kgValue);
                ContentValues contentValues2 = pendingValues;
                Double netWeightValue = Double.valueOf(cachedArticle.weightType == 2 ? quantity : quantity * cachedArticle.netWeight);
                contentValues2.put("net_weight", netWeightValue);
                brutWeight = cachedArticle.weightType == 2 ? quantity : articleBrutWeight * quantity;
            }
            pendingValues.put("brut_weight", brutWeight);
            // For example, price 10, quantity 3 and discount 20 give 30 and then 24, and a refund
            // percentage of 50 brings the subtotal to 12.
            double grossAmount = price * quantity;
            double afterDiscount = grossAmount * (1.0d - (0.01d * lineDiscount));
            double lineSubtotal = ApiClient.roundWithMode(this.document.documentType == 6 || this.document.documentType == 31 ? afterDiscount * (0.01d * refundPercent) : afterDiscount, prefs.getInt(4, "rounding.subtotal_per_article_scale"), prefs.getString("rounding.subtotal_per_article", "none"));
            int taxScale = prefs.getInt(4, "ROUNDING.SALE.DETAIL.TAX");
            boolean taxOnFullDiscountSetting = prefs.getBoolean("taxes.apply_to_discount_100", false);
            int subtotalScaleSetting = prefs.getInt(4, "ROUNDING.SALE.DETAIL.SUBTOTAL");
            // Adds the document-level discount on top of the line's. On the refund path, 100 minus
            // the refund percentage is folded in as a further discount.
            double combinedDiscount = CustomerUtil.combineDiscounts(this.document.activity, lineDiscount, this.document.discountPercent);
            if (this.document.documentType == 6 || this.document.documentType == 31) {
                combinedDiscount = CustomerUtil.combineDiscounts(this.document.activity, combinedDiscount, 100.0d - refundPercent);
            }
            int subtotalScale = subtotalScaleSetting;
            // Rounded down at 4 decimals, then to the subtotal scale, and capped at the gross
            // amount so the net amount cannot go negative.
            double discountAmount = ApiClient.roundScale(subtotalScale, ApiClient.roundWithMode(combinedDiscount * grossAmount * 0.01d, 4, "down"));
            if (discountAmount > grossAmount) {
                discountAmount = grossAmount;
            }
            boolean taxOnFullDiscount = taxOnFullDiscountSetting;
            double netAmount = ApiClient.roundScale(subtotalScale, Math.max(grossAmount - discountAmount, 0.0d));
            int resetSlot = 0;
            // All 20 tax slots are reset first, so taxes that no longer apply are cleared, and the
            // base accumulation below starts from 0.
            while (resetSlot < 20) {
                this.pendingValues.put("tax" + resetSlot + "_apply", 0);
                this.pendingValues.put("tax" + resetSlot + "_base", 0.0d);
                this.pendingValues.put("tax" + resetSlot + "_value", 0.0d);
                resetSlot++;
            }
            double total = netAmount;
            double taxes = 0.0d;
            // Taxes apply only when there is a customer, or for document type 3 when
            // TRANSFER.TAXES is set.
            if (!ApiClient.isEmpty(this.document.customerCode) || (this.document.documentType == 3 && prefs.getBoolean("TRANSFER.TAXES", false))) {
                ArrayList<SummaryRow> taxRows = new ArrayList<>();
                // Taxes the customer is excluded from are left out. Rows come in descending
                // sequence, so a tax that adds to another tax's base must come earlier in that
                // order for its amount to count.
                Cursor taxCursor = ApiClient.database.rawQuery("select b.value,b.index_,b.is_percentage,b.code,b.apply,a.factor from articles_in_taxes a inner join taxes b on b.code=a.tax_code where a.article_code=? and not exists(select c.customer_code from customers_exclude_taxes c where c.tax_code=b.code and c.customer_code=?) order by b.sequence desc", new String[]{articleCode, ApiClient.nullToEmpty(this.document.customerCode)});
                while (taxCursor.moveToNext()) {
                    taxRows.add(new SummaryRow(taxCursor));
                }
                taxCursor.close();
                if (taxRows.size() == 0 && prefs.getBoolean("SALE.CHECK_ARTICLE_TAXES", false)) {
                    throw new Exception(this.document.activity.getString(R.string.taxes_not_defined_for_article_fmt, articleCode));
                }
                for (int i16 = 0; i16 < taxRows.size(); i16++) {
                    SummaryRow summaryRow = taxRows.get(i16);
                    double rate = summaryRow.balance;
                    int taxIndex = summaryRow.idValue;
                    boolean isPercentage = summaryRow.active;
                    String taxCode = summaryRow.name;
                    String[] applyTargets = summaryRow.label.split(",");
                    // A factor of 0 is treated as 1.
                    double taxFactor = summaryRow.creditLimit != 0.0d ? summaryRow.creditLimit : 1.0d;
                    // A document-level override for the tax code replaces its rate, slot index and
                    // percentage flag.
                    if (this.document.taxesByCode != null && this.document.taxesByCode.containsKey(taxCode)) {
                        TaxOverride override = this.document.taxesByCode.get(taxCode);
                        rate = override.value;
                        taxIndex = override.index;
                        isPercentage = override.percentage;
                    }
                    double existingBase = getDouble("tax" + taxIndex + "_base", 0.0d);
                    double taxBase;
                    double taxValue;
                    // A percentage tax with rate 19 on a net of 100 gives 19. With
                    // taxes.apply_to_discount_100 set and a line discount of exactly 100, the base
                    // is the gross amount instead of the net.
                    if (isPercentage) {
                        if (taxOnFullDiscount && lineDiscount == 100.0d) {
                            taxBase = (netAmount + discountAmount) * taxFactor + existingBase;
                        } else {
                            taxBase = taxFactor * netAmount + existingBase;
                        }
                        taxValue = rate * taxBase * 0.01d;
                    } else {
                        // fixed amount per base unit
                        taxBase = taxFactor * quantity * getDouble("factor", 1.0d) + existingBase;
                        taxValue = rate * taxBase;
                    }
                    // Rounded to the detail tax scale, and negative amounts become 0.
                    double roundedTax = Math.max(ApiClient.roundScale(taxScale, taxValue), 0.0d);
                    this.pendingValues.put("tax" + taxIndex + "_apply", 1);
                    this.pendingValues.put("tax" + taxIndex + "_base", taxBase);
                    this.pendingValues.put("tax" + taxIndex + "_value", roundedTax);
                    // TOT adds the tax to the total, TAXn adds it to the base of tax n
                    for (int i17 = 0; i17 < applyTargets.length; i17++) {
                        if ("TOT".equals(applyTargets[i17])) {
                            taxes += roundedTax;
                            total += roundedTax;
                        } else if (applyTargets[i17].startsWith("TAX")) {
                            // A TAXn target counts only when n matches the index of a fetched tax
                            // row, and it adds to the total only when TOT is not also listed. A
                            // suffix that is not a number throws and fails the recalculation.
                            int targetIndex = Integer.parseInt(applyTargets[i17].substring(3));
                            if (SummaryRow.findById(taxRows, targetIndex) != null) {
                                this.pendingValues.put("tax" + targetIndex + "_base", roundedTax + this.pendingValues.getAsDouble("tax" + targetIndex + "_base").doubleValue());
                                if (!Arrays.asList(applyTargets).contains("TOT")) {
                                    total += roundedTax;
                                }
                            }
                        }
                    }
                }
            }
            // Unused slots are zeroed, and the bases of applied slots are rounded to the subtotal
            // scale.
            for (int taxSlot = 0; taxSlot < 20; taxSlot++) {
                if (getInt("tax" + taxSlot + "_apply") == 0) {
                    this.pendingValues.put("tax" + taxSlot + "_base", 0.0d);
                    this.pendingValues.put("tax" + taxSlot + "_value", 0.0d);
                } else {
                    double roundedBase = ApiClient.roundScale(subtotalScale, getDouble("tax" + taxSlot + "_base", 0.0d));
                    this.pendingValues.put("tax" + taxSlot + "_base", roundedBase);
                }
            }
            // A new line gets its article code and a temporary id, unless an id is already staged,
            // as for a combo header.
            if (this.id == 0) {
                this.pendingValues.put("article_code", articleCode);
                if (!this.pendingValues.containsKey("_id")) {
                    this.pendingValues.put("_id", DatabaseHelper.minTempId("invoice_details"));
                }
            }
            this.pendingValues.put("discount_p", lineDiscount);
            // discount holds only the line's own discount amount, while discount2 holds the amount
            // that also includes the document-level and refund discounts.
            this.pendingValues.put("discount", ApiClient.roundWithMode(0.01d * grossAmount * lineDiscount, prefs.getInt(4, "rounding.subtotal_per_article_scale"), prefs.getString("rounding.subtotal_per_article", "none")));
            this.pendingValues.put("subtotal", lineSubtotal);
            this.pendingValues.put("taxes", taxes);
            this.pendingValues.put("total", ApiClient.roundScale(subtotalScale, total));
            this.pendingValues.put("subtotal2", ApiClient.roundScale(subtotalScale, netAmount));
            this.pendingValues.put("discount2", discountAmount);
            this.pendingValues.put("invoice_id", this.document.invoiceId);
            return this;
        } catch (Exception e) {
            this.pendingValues.clear();
            throw e;
        }
    }

    /**
     * Removes the line from the database and from linesByArticle. A combo line takes every line
     * with the same combo id with it.
     */
    public final void delete() throws Exception {
        if (!this.document.canEdit) {
            throw new Exception(this.document.activity.getString(R.string.document_edit_not_allowed));
        }
        boolean inTransaction = ApiClient.database.inTransaction();
        int comboId = getInt("combo_id");
        SparseArray<String> lineIds = new SparseArray<>();
        lineIds.append(this.id, getString("article_code", ""));
        // a combo line takes all lines of the same combo with it
        if (comboId != 0) {
            for (Map.Entry<String, SparseArray<LineBuilder>> entry : this.document.linesByArticle.entrySet()) {
                SparseArray<LineBuilder> lines = entry.getValue();
                for (int i2 = 0; i2 < lines.size(); i2++) {
                    if (lines.valueAt(i2).getInt("combo_id") == comboId) {
                        // SparseArray keys collapse duplicates, so the line's own id, found again
                        // in the scan, counts once.
                        lineIds.append(lines.keyAt(i2), entry.getKey());
                    }
                }
            }
        }
        ApiClient.database.beginTransaction();
        try {
            for (int i3 = 0; i3 < lineIds.size(); i3++) {
                int lineId = lineIds.keyAt(i3);
                // The line's stored storage is used, or the document's storage when the line's is
                // empty. When neither is set, updateReservedLots is not called.
                String storageCode = DatabaseHelper.queryString("select org_storage_code from invoice_details where _id=?", new String[]{String.valueOf(lineId)});
                if (ApiClient.isEmpty(storageCode)) {
                    storageCode = this.document.orgStorageCode;
                }
                if (!ApiClient.isEmpty(storageCode)) {
                    InvoiceOperations.updateReservedLots(lineId, this.document.invoiceId, storageCode, false);
                }
                ApiClient.database.execSQL("delete from invoice_details where _id=?", new String[]{String.valueOf(lineId)});
                ApiClient.database.execSQL("delete from invoice_detail_params where invoice_detail_id=?", new String[]{String.valueOf(lineId)});
            }
            // Unlike save, the totals are updated here even inside a caller's transaction.
            InvoiceOperations.updateInvoiceTotals(this.document.activity, this.document.invoiceId, this.document);
            ApiClient.database.setTransactionSuccessful();
        } catch (Throwable th) {
            ApiClient.database.endTransaction();
            throw th;
        }
        ApiClient.database.endTransaction();
        // The index is updated only after the commit, and article codes missing from it are passed
        // over by the catch.
        for (int i4 = 0; i4 < lineIds.size(); i4++) {
            String lineArticleCode = lineIds.valueAt(i4);
            int lineId = lineIds.keyAt(i4);
            try {
                this.document.linesByArticle.get(lineArticleCode).remove(lineId);
                if (this.document.linesByArticle.get(lineArticleCode).size() == 0) {
                    this.document.linesByArticle.remove(lineArticleCode);
                }
            } catch (Exception ignored) {
            }
        }
        lineIds.clear();
        if (comboId != 0) {
            Toast.makeText(this.document.activity, R.string.combo_removed, Toast.LENGTH_SHORT).show();
        }
        // Only the outermost caller notifies the listener.
        if (!inTransaction && this.document.listener != null) {
            this.document.listener.onLinesChanged();
        }
    }

    // for "features" a positive value sets bits and a negative one clears them
    public final void putInt(int value, String key) {
        if ("features".equals(key)) {
            // For example, with current features 5, putInt(-4, "features") leaves 1 and putInt(8,
            // "features") gives 13. The current value is read through getInt, so bits staged
            // earlier are kept.
            int current = getInt(key);
            if (value >= 0) {
                value |= current;
            } else {
                value = current & (~Math.abs(value));
            }
        }
        this.pendingValues.put(key, value);
    }

    /**
     * Only quantity is adjusted. A negative value becomes 0, and with a unit that does not allow
     * decimals 2.7 becomes 2.0. Every other key is staged as given.
     */
    public final void putDouble(String key, double value) {
        if ("quantity".equals(key)) {
            if (value < 0.0d) {
                value = 0.0d;
            }
            if (!this.allowDecimals && value % 1.0d > 0.0d) {
                value = ApiClient.roundWithMode(value, 0, "down");
            }
        }
        this.pendingValues.put(key, value);
    }

    public final void putString(String key, String value) {
        this.pendingValues.put(key, value);
        // Once both codes are known, the unit's factor, sale flag and decimal rule are refreshed.
        if ("article_code".equals(key) || "unit_code".equals(key)) {
            String articleCode = getString("article_code", "");
            String unitCode = getString("unit_code", "");
            if (!ApiClient.isEmpty(articleCode) && !ApiClient.isEmpty(unitCode)) {
                Cursor rawQuery = ApiClient.database.rawQuery("select factor,sale from article_units where article_code=? and unit_code=?", new String[]{articleCode, unitCode});
                double unitFactor = -1.0d;
                int sale = -1;
                if (rawQuery.moveToNext()) {
                    unitFactor = rawQuery.getDouble(0);
                    sale = rawQuery.getInt(1);
                }
                rawQuery.close();
                double factor = unitFactor;
                // A missing unit row or a factor of 0 or less falls back to a factor of 1.0.
                if (unitFactor <= 0.0d) {
                    factor = 1.0d;
                }
                putDouble("factor", factor);
                // A missing row reads as sale -1, which counts as saleable. The unit is unsaleable
                // only when sale is 0 and the document checks unit sales.
                this.unitSaleable = sale != 0 || !this.document.checkUnitSale;
                int isFloat = DatabaseHelper.queryInt("select is_float from units where code=?", new String[]{unitCode});
                // Any is_float value other than 1 disables decimals, and a quantity already staged
                // is then truncated, so 2.5 becomes 2.
                this.allowDecimals = isFloat == 1;
                if (!this.allowDecimals) {
                    double quantity = getDouble("quantity", 0.0d);
                    if (quantity % 1.0d > 0.0d) {
                        putDouble("quantity", ApiClient.roundWithMode(quantity, 0, "down"));
                    }
                }
            }
        }
    }
}
