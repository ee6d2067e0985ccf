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

/**
 * Edits one invoice_details row. Changes are staged in pendingValues, checked and priced by
 * recalculate, and written by save. Every getter reads a staged value before the loaded one.
 */
public final class LineBuilder {
    public int id;
    public final InvoiceLineDialogs document;
    /**
     * Values as last loaded or saved. save merges pendingValues into it only after a commit.
     */
    public final ContentValues loadedValues = new ContentValues();
    /**
     * Staged changes, written as the row's columns by save and then cleared. recalculate also
     * clears them when it throws.
     */
    public final ContentValues pendingValues = new ContentValues();
    /**
     * OptionItem entries written to invoice_detail_params on the next save, then cleared.
     */
    public final ArrayList paramList = new ArrayList();
    public boolean allowDecimals;
    public boolean unitSaleable;
    public boolean promoApplies;
    public boolean reasonSet;

    public LineBuilder(InvoiceLineDialogs inDocument) {
        this(inDocument, (Cursor) null);
    }

    public LineBuilder(InvoiceLineDialogs inDocument, Cursor cursor) {
        this.document = inDocument;
        // Default unit factor. A factor column in the cursor overwrites it.
        this.loadedValues.put("factor", 1.0d);
        if (cursor == null) {
            this.id = 0;
        } else {
            int defaultValue = DatabaseHelper.NONE;
            for (int i2 = 0; i2 < cursor.getColumnCount(); i2++) {
                int type = cursor.getType(i2);
                String columnName = cursor.getColumnName(i2);
                // Types 1 and 2 are Cursor.FIELD_TYPE_INTEGER and FIELD_TYPE_FLOAT. Null, string
                // and blob columns are read through getString, so a null column is kept as a null
                // value.
                if (type == 1) {
                    this.loadedValues.put(columnName, Integer.valueOf(cursor.getInt(i2)));
                } else if (type == 2) {
                    this.loadedValues.put(columnName, Double.valueOf(cursor.getDouble(i2)));
                } else {
                    this.loadedValues.put(columnName, cursor.getString(i2));
                }
            }
            // The cursor must hold a non-null integer _id column.
            this.id = this.loadedValues.getAsInteger("_id").intValue();
        }
        this.allowDecimals = true;
        this.unitSaleable = true;
        // Promotions apply only to lines that are neither part of a combo nor taken from a promo
        // code.
        this.promoApplies = getInt("combo_id") == 0 && ApiClient.isEmpty(getString("from_promo_code", ""));
    }

    /**
     * Copies only the loaded values. The id stays 0, nothing is staged and the flags keep their
     * false defaults.
     */
    public LineBuilder(InvoiceLineDialogs inDocument, LineBuilder obj) {
        this.document = inDocument;
        this.loadedValues.putAll(obj.loadedValues);
    }

    @SuppressLint("NewApi")
    public final boolean save() throws Exception {
        // When zero quantities are not allowed, a zero quantity removes the line instead of saving
        // it. delete throws if the document is not editable.
        if (!this.document.allowZeroQuantity && getDouble("quantity", 0.0d) == 0.0d) {
            delete();
            return false;
        }
        // Even when zero is allowed, a line with no quantity, alternate quantity, comment or
        // reason is removed.
        if (getDouble("quantity", 0.0d) == 0.0d && getDouble("quantity_alt", 0.0d) == 0.0d
                && ApiClient.isEmpty(getString("comment", "")) && ApiClient.isEmpty(getString("reason", ""))) {
            delete();
            return false;
        }
        // Old id, kept to tell after the write whether a new line must be registered in
        // linesByArticle.
        int i = this.id;
        // Read before beginTransaction. It is true when an outer caller, such as combo expansion,
        // holds the transaction and updates totals and listeners itself.
        boolean inTransaction = ApiClient.database.inTransaction();
        // A staged _id, such as the temporary id recalculate gives new lines, wins over the
        // current id and becomes this.id after the commit.
        int intValue = pendingValues.containsKey("_id") ? pendingValues.getAsInteger("_id").intValue() : this.id;
        ApiClient.database.beginTransaction();
        try {
            if (this.id == 0) {
                ApiClient.database.insertOrThrow("invoice_details", null, pendingValues);
            } else {
                ApiClient.database.update("invoice_details", pendingValues, "_id=" + this.id, null);
            }
            // Entries run in list order, so the delete markers recalculate adds first remove old
            // params before the new ones are inserted.
            for (int i2 = 0; i2 < this.paramList.size(); i2++) {
                OptionItem optionItem = (OptionItem) this.paramList.get(i2);
                // an amount of 1.0 marks the param for deletion; a trailing % deletes by prefix
                if (optionItem.value == 1.0d) {
                    ApiClient.database.execSQL("delete from invoice_detail_params where invoice_detail_id=? and code" + (optionItem.code.endsWith("%") ? " like " : "=") + "?", new Object[]{Integer.valueOf(intValue), optionItem.code});
                } else {
                    ApiClient.database.execSQL("insert into invoice_detail_params (_id, invoice_detail_id, code, value) values(?, ?, ?, ?)", new Object[]{Integer.valueOf(DatabaseHelper.minTempId("invoice_detail_params")), Integer.valueOf(intValue), optionItem.code, optionItem.label});
                }
            }
            // Inside an outer transaction the totals are left to the outer caller, so they are
            // computed once for all lines.
            if (!inTransaction) {
                InvoiceOperations.updateInvoiceTotals(this.document.activity, this.document.invoiceId, this.document);
            }
            ApiClient.database.setTransactionSuccessful();
        } catch (Throwable th) {
            // Ending without setTransactionSuccessful rolls the write back. The staged values stay
            // for another attempt.
            ApiClient.database.endTransaction();
            throw th;
        }
        ApiClient.database.endTransaction();
        this.id = intValue;
        this.promoApplies = getInt("combo_id") == 0 && ApiClient.isEmpty(getString("from_promo_code", ""));
        // Only after a commit do staged values become loaded ones. Clearing the param list keeps
        // the next save from inserting them again.
        this.loadedValues.putAll(pendingValues);
        boolean quantityChanged = pendingValues.containsKey("quantity");
        boolean commentChanged = pendingValues.containsKey("comment");
        pendingValues.clear();
        this.paramList.clear();
        // New lines are indexed by article code under their new id. delete and the single-article
        // check read this index.
        if (i == 0) {
            String articleCode = getString("article_code", "");
            if (!this.document.linesByArticle.containsKey(articleCode)) {
                this.document.linesByArticle.put(articleCode, new SparseArray<>());
            }
            this.document.linesByArticle.get(articleCode).append(intValue, this);
        }
        // A quantity change is reported in preference to a comment change. Nested saves report
        // nothing.
        if (!inTransaction) {
            if (quantityChanged && this.document.listener != null) {
                this.document.listener.onLinesChanged();
            } else if (commentChanged && this.document.listener != null) {
                this.document.listener.onCommentChanged();
            }
        }
        return true;
    }

    public final double getDouble(String str, double d) {
        // discount_p is never read as stored. It is rebuilt from discount0_p to discount3_p and
        // staged again on every read.
        if ("discount_p".equals(str)) {
            double discountPercent = discountPercent(3);
            putDouble("discount_p", discountPercent);
            return discountPercent;
        }
        // Keys that are missing, null or not parseable as a number yield the default.
        try {
            if (this.pendingValues.containsKey(str)) {
                d = this.pendingValues.getAsDouble(str).doubleValue();
            } else if (this.loadedValues.containsKey(str)) {
                d = this.loadedValues.getAsDouble(str).doubleValue();
            }
        } catch (Exception unused) {
        }
        return d;
    }

    public final int getInt(String str) {
        // Missing, null or unparsable values yield 0.
        int i = 0;
        try {
            if (this.pendingValues.containsKey(str)) {
                i = this.pendingValues.getAsInteger(str);
            } else if (this.loadedValues.containsKey(str)) {
                i = this.loadedValues.getAsInteger(str);
            }
        } catch (Exception ignored) {
        }
        return i;
    }

    public final String getString(String str, String defaultValue) {
        // A staged value wins even when empty or null. A loaded value is used only when non-empty.
        if (this.pendingValues.containsKey(str)) {
            defaultValue = this.pendingValues.getAsString(str);
        } else if (this.loadedValues.containsKey(str) && !ApiClient.isEmpty(this.loadedValues.getAsString(str))) {
            defaultValue = this.loadedValues.getAsString(str);
        }
        return defaultValue;
    }

    /**
     * Combines discount0_p up to discount{i}_p, at most discount3_p, and rounds to 4 decimals. An
     * i of 2 leaves out discount3_p, and an i below 0 yields 0.
     */
    public final double discountPercent(int i) {
        double d = 0.0d;
        for (int i2 = Math.max(0, 0); i2 <= Math.min(3, i); i2++) {
            d = CustomerUtil.combineDiscounts(this.document.activity, d, getDouble("discount" + i2 + "_p", 0.0d));
        }
        return ApiClient.roundScale(4, d);
    }

    public final boolean hasFeature(int features) {
        // True only when every requested bit is set, so hasFeature(0) is always true.
        return (getInt("features") & features) == features;
    }

    /**
     * Validates and prices the staged line and stages all derived columns. Returns this, or null
     * when a combo header with no quantity expands to nothing. Any exception clears every staged
     * value, including those the caller put before.
     */
    public final LineBuilder recalculate() throws Exception {
        try {
            if (this.id == 0 && !this.document.newLine) {
                throw new Exception(this.document.activity.getString(R.string.no_new_lines_allowed_fmt, this.document.sequenceCode + "/" + this.document.invoiceCode));
            } else if (!this.document.canEdit) {
                throw new Exception(this.document.activity.getString(R.string.document_edit_not_allowed));
            } else if (!this.unitSaleable && getInt("combo_id") == 0 && ApiClient.isEmpty(getString("promo_code", ""))) {
                String string4 = this.document.activity.getString(R.string.unit_of_article_is_not_for_sale_fmt, getString("unit_code", ""), getString("article_code", ""));
                throw new Exception(string4);
            }
            UserSession session = UserSession.getInstance(this.document.activity);
            Preferences prefs = this.document.settings;
            Article cachedArticle = this.document.article;
            // The document's current article is reused only when its code matches the line's
            // article.
            if (cachedArticle == null || !cachedArticle.code.equals(getString("article_code", ""))) {
                Cursor rawQuery = ApiClient.database.rawQuery("select * from articles where code=?", new String[]{getString("article_code", "")});
                Article article = rawQuery.moveToNext() ? new Article(this.document.activity, rawQuery) : null;
                rawQuery.close();
                cachedArticle = article;
            }
            if (cachedArticle == null) {
                throw new Exception(this.document.activity.getString(R.string.article_not_found_fmt, getString("article_code", "")));
            }
            double d9 = cachedArticle.brutWeight;
            String articleCode2 = cachedArticle.code;
            if (cachedArticle.status == 0) {
                throw new Exception(this.document.activity.getString(R.string.article_not_active_fmt, getString("article_code", "")));
            }
            // Document types 6 and 31 need a reason. The REFUND.DEFAULT_REASON_CODE preference
            // fills it unless reasonSet is true, in which case an empty reason is accepted.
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
                // A reason whose comment type is 2 also requires a lot and an expiry date.
                if (!ApiClient.isEmpty(reason) && DatabaseHelper.queryInt("select type from comments where code=?", new String[]{reason}) == 2) {
                    if (ApiClient.isEmpty(getString("lot", ""))) {
                        throw new Exception(this.document.activity.getString(R.string.lot) + ": " + this.document.activity.getString(R.string.invalid_value));
                    } else if (ApiClient.isEmpty(getString("expire_date", ""))) {
                        throw new Exception(this.document.activity.getString(R.string.expire_date) + ": " + this.document.activity.getString(R.string.invalid_value));
                    }
                }
            }
            // Checked before the alternate quantity is filled in automatically, so only a
            // caller-staged alternate quantity drives the main quantity below.
            boolean f2 = this.pendingValues.containsKey("quantity_alt");
            if (!f2 && this.document.inventoryAlt && !ApiClient.isEmpty(cachedArticle.altUnitCode)) {
                putDouble("quantity_alt", cachedArticle.convertFromBase(this.document.activity, getDouble("quantity", 0.0d), getDouble("factor", 1.0d)));
            }
            boolean f3 = this.pendingValues.containsKey("quantity");
            if (f2) {
                // With quantityFromAlt the alternate quantity is copied as is. Otherwise it is
                // converted, unless the caller also staged the main quantity.
                if (this.document.realQuantity) {
                    putDouble("quantity", getDouble("quantity_alt", 0.0d));
                } else if (!f3) {
                    putDouble("quantity", cachedArticle.convertQuantity(this.document.activity, getDouble("quantity_alt", 0.0d), getDouble("factor", 1.0d)));
                }
            }
            // Folds the alternate quantity into the main one, rounded half to 3 decimals, and
            // zeroes it. For example, 2 plus an alternate quantity converting to 0.5 gives 2.5.
            // An alternate quantity already taken into the main one above is not added again.
            if (session.mergeAltQuantity()) {
                putDouble("quantity", ApiClient.roundWithMode(getDouble("quantity", 0.0d) + (f2 && (this.document.realQuantity || !f3) ? 0.0d : cachedArticle.convertQuantity(this.document.activity, getDouble("quantity_alt", 0.0d), getDouble("factor", 1.0d))), 3, "half"));
                putDouble("quantity_alt", 0.0d);
            }
            boolean z5 = getInt("exchange") == 1;
            // Exchange lines are always priced at 0. The price is staged directly, so an existing
            // price is overwritten.
            if (z5) {
                this.pendingValues.put("price", Double.valueOf(0.0d));
            } else if (!this.pendingValues.containsKey("price") && !this.loadedValues.containsKey("price")) {
                // The price is looked up only when none is staged or loaded. A result of -1 means
                // none was found.
                double d10 = Article.getArticlePrice(-1.0d, this.document.createDate, cachedArticle.code, getString("unit_code", ""), this.document.priceListCode);
                if (d10 != -1.0d) {
                    putDouble("price", d10);
                } else {
                    throw new Exception(this.document.activity.getString(R.string.price_not_defined_fmt, articleCode2, getString("unit_code", ""), this.document.priceListCode));
                }
            }
            int i6 = getInt("combo_id");
            // Saved combo lines cannot be recalculated, so any change to one fails here.
            if (i6 != 0 && this.id != 0) {
                throw new Exception(this.document.activity.getString(R.string.combo_cannot_be_modified));
            }
            double d11 = getDouble("price", 0.0d);
            // Feature bit 256 prices the line at 0 for the computation, while the stored price is
            // kept.
            if (hasFeature(256)) {
                d11 = 0.0d;
            }
            double d12 = getDouble("quantity", 0.0d);
            // Quantity in base units, e.g. 3 at factor 12 gives 36. Discount rules and stock
            // checks use this figure.
            double d13 = getDouble("quantity", 0.0d) * getDouble("factor", 0.0d);
            // With bit 2048 set, discounts are left as they are. Otherwise bit 1024 is cleared and
            // set again only after the group rules have run.
            if (!hasFeature(2048)) {
                putInt(-1024, "features");
                if (ApiClient.isEmpty(this.document.discountPolicyCode)) {
                    // The policy discount goes into discount0_p only for non-combo lines of
                    // articles not of type 2, and never over a staged discount0_p.
                    if (i6 == 0 && cachedArticle.type != 2 && "policy".equals(this.document.discountPerItemMode) && !this.pendingValues.containsKey("discount0_p")) {
                        putDouble("discount0_p", CustomerUtil.getDiscount(this.document.activity, this.document.customerCode, this.document.customerGroupCode, this.document.businessTypeCode, this.document.priceListCode, cachedArticle, d13));
                    }
                } else if (i6 == 0 || this.document.comboDiscount) {
                    // drop the discount params stored before
                    OptionItem clearCodes = new OptionItem("discountCode%", "");
                    // An amount of 1.0 with a trailing % makes save delete every discountCode.n
                    // and discountGroupCode.n param before the matches below are stored.
                    clearCodes.setValue(1.0d);
                    this.paramList.add(clearCodes);
                    OptionItem clearGroups = new OptionItem("discountGroupCode%", "");
                    clearGroups.setValue(1.0d);
                    this.paramList.add(clearGroups);
                    if (z5) {
                        this.pendingValues.put("discount_p", Double.valueOf(0.0d));
                        this.pendingValues.put("discount0_p", Double.valueOf(0.0d));
                        this.pendingValues.put("discount1_p", Double.valueOf(0.0d));
                        this.pendingValues.put("discount2_p", Double.valueOf(0.0d));
                    } else {
                        for (int i7 = 0; i7 < this.document.discountRules.size(); i7++) {
                            DiscountRule rule = (DiscountRule) this.document.discountRules.get(i7);
                            int i8 = rule.priority;
                            String str4 = "discount" + i8 + "_p";
                            // Mode 1 rules set the discount outright, or 0 when nothing matches.
                            if (rule.mode == 1) {
                                OptionItem a2 = rule.findDiscount(this.document.activity, this.document.customerCode, this.document.customerGroupCode, this.document.businessTypeCode, this.document.subchannelCode, this.document.priceListCode, this.document.paymentMethod, cachedArticle, d13);
                                if (a2 != null) {
                                    this.pendingValues.put(str4, Double.valueOf(a2.value));
                                    this.paramList.add(new OptionItem("discountCode." + i8, a2.code));
                                    this.paramList.add(new OptionItem("discountGroupCode." + i8, rule.groupCode));
                                } else {
                                    this.pendingValues.put(str4, Double.valueOf(0.0d));
                                }
                            } else if (rule.mode == 2) {
                                // Mode 2 rules cap the discount. A staged value above the cap
                                // fails, while a loaded one is lowered to it. No match caps it at
                                // 0.
                                OptionItem a3 = rule.findDiscount(this.document.activity, this.document.customerCode, this.document.customerGroupCode, this.document.businessTypeCode, this.document.subchannelCode, this.document.priceListCode, this.document.paymentMethod, cachedArticle, d13);
                                double d14 = a3 == null ? 0.0d : a3.value;
                                if (getDouble(str4, 0.0d) > d14) {
                                    if (this.pendingValues.containsKey(str4)) {
                                        throw new Exception(this.document.activity.getString(R.string.maximum_group_discount_violation_fmt, rule.name, ApiClient.percentFormat.format(d14)));
                                    }
                                    putDouble(str4, d14);
                                }
                                if (a3 != null) {
                                    this.paramList.add(new OptionItem("discountCode." + i8, a3.code));
                                    this.paramList.add(new OptionItem("discountGroupCode." + i8, rule.groupCode));
                                }
                            }
                        }
                        putInt(1024, "features");
                    }
                }
            }
            if (this.document.documentType == 6 || this.document.documentType == 31) {
                // Set once, so a loaded or staged refund_p is kept. Refund mode 4 takes the
                // article's percentage; any other mode takes 100.
                if (!this.loadedValues.containsKey("refund_p") && !this.pendingValues.containsKey("refund_p")) {
                    if (this.document.destStorageType == 4) {
                        putDouble("refund_p", Article.getDefaultRefundPercent(this.document.activity, articleCode2));
                    } else {
                        putDouble("refund_p", 100.0d);
                    }
                }
            }
            // This read also re-stages discount_p from the single discounts.
            double d15 = getDouble("discount_p", 0.0d);
            double d16 = getDouble("refund_p", 0.0d);
            if (this.document.applyDiscountToPrice) {
                // A value of -1 marks that no original price exists yet. The first pass records
                // price and discounts, without discount3_p, as originals. Later passes start from
                // the recorded price.
                if (getDouble("price_org", -1.0d) == -1.0d) {
                    putDouble("price_org", d11);
                    putDouble("discount_p_org", discountPercent(2));
                    // The org.discount param holds the combined discount read before zeroing, with
                    // discount3_p included.
                    this.paramList.add(new OptionItem("org.price", String.valueOf(d11)));
                    this.paramList.add(new OptionItem("org.discount", String.valueOf(d15)));
                } else {
                    d11 = getDouble("price_org", 0.0d);
                }
                // The original discount is baked into the price and the single discounts are
                // zeroed, e.g. an original 10 with 15% gives price 8.5 and discount 0.
                d11 = ApiClient.roundScale(4, d11 * (1.0d - (0.01d * getDouble("discount_p_org", 0.0d))));
                putDouble("price", d11);
                putDouble("discount0_p", 0.0d);
                putDouble("discount1_p", 0.0d);
                putDouble("discount2_p", 0.0d);
                putDouble("discount_p", 0.0d);
                d15 = getDouble("discount_p", 0.0d);
                putDouble("total_org", (getDouble("price_org", 0.0d) * d12) + Article.computeTaxes(this.document.activity, getDouble("price_org", 0.0d) * d12, d12, cachedArticle.code, this.document.customerCode, this.document.taxesByCode));
            }
            int i9 = cachedArticle.getLotSize();
            putInt(i9, "inventory");
            // Combo lines are exempt from the 0-or-100 policy.
            if (d15 > 100.0d) {
                throw new Exception(this.document.activity.getString(R.string.max_discount_error_fmt, ApiClient.percentFormat.format(100L)));
            } else if ("0_or_100".equals(this.document.discountPerItemMode) && d15 != 0.0d && d15 != 100.0d && i6 == 0) {
                throw new Exception(this.document.activity.getString(R.string.discount_0_or_100));
            }
            // With SINGLE_ARTICLE_ set for this document type, a new line fails when its article
            // already has a line.
            if (this.id == 0 && prefs.getBoolean("SINGLE_ARTICLE_" + this.document.documentType, false)) {
                SparseArray<LineBuilder> sparseArray = this.document.linesByArticle.get(articleCode2);
                if (sparseArray != null && sparseArray.size() > 0) {
                    throw new Exception(this.document.activity.getString(R.string.line_with_article_already_defined_fmt, articleCode2));
                }
            }
            // The margin check skips exchange, combo and gift lines and articles whose minProfit
            // is -1.
            if (SoundPlayer.requiresInventory(this.document.documentType) && cachedArticle.minProfitPercent != -1.0d && !z5 && i6 == 0 && getInt("gift") == 0 && prefs.getBoolean("invoice." + this.document.sequenceCode + ".min_profit_warning", false)) {
                // Margin is taken over the undiscounted price. For example, price 10 with 20%
                // discount gives a net of 8, and cost 7 yields 10%, which fails against a minimum
                // of 12. A zero price counts as 0% margin. With min_profit_with_promos,
                // discount3_p is included.
                double netPrice = (1.0d - (discountPercent(prefs.getBoolean("invoice." + this.document.sequenceCode + ".min_profit_with_promos", false) ? 3 : 2) * 0.01d)) * d11;
                double d6;
                if (d11 != 0.0d) {
                    d6 = ((netPrice - cachedArticle.cost) * 100.0d) / d11;
                } else {
                    d6 = 0.0d;
                }
                if (d6 < cachedArticle.minProfitPercent) {
                    throw new Exception(this.document.activity.getString(R.string.min_profit_warning_fmt, articleCode2, ApiClient.percentFormat.format(cachedArticle.minProfitPercent), ApiClient.percentFormat.format(d6)));
                }
            }
            // The line's own source storage wins over the document's. With no storage, or an
            // inventory mode of 0, there is no stock check.
            String string6 = getString("org_storage_code", this.document.orgStorageCode);
            if (i9 != 0 && !ApiClient.isEmpty(string6)) {
                int queryInt = DatabaseHelper.queryInt("select type from storages where code=?", new String[]{string6});
                double d17 = Article.getAvailableStock(articleCode2, string6, this.document);
                // the stored quantity of this line is available again
                double stored = this.loadedValues.containsKey("quantity") ? this.loadedValues.getAsDouble("quantity") * this.loadedValues.getAsDouble("factor") : 0.0d;
                double last = d17 + stored;
                // Document type 3 is never limited here. With quantityFromAlt the quantity is cut
                // to the available stock instead of failing, e.g. 30 base units at factor 12 gives
                // 2.5.
                if (SoundPlayer.checkStock(this.document.stockMode(), queryInt, this.document.documentType) && d13 > last && this.document.documentType != 3) {
                    if (!this.document.realQuantity) {
                        throw new Exception(String.format(this.document.activity.getString(R.string.stock_too_few_fmt), ApiClient.threeDecimalFormat.format(last), articleCode2));
                    }
                    putDouble("quantity", Math.max(last, 0.0d) / getDouble("factor", 1.0d));
                    d12 = getDouble("quantity", 0.0d);
                    d13 = d12 * getDouble("factor", 1.0d);
                }
            }
            if (this.id == 0) {
                // A value of 0 or less means no limit, and the limit applies only to new lines.
                int maxItems = prefs.getInt(0, "invoice." + this.document.sequenceCode + ".max_items");
                if (maxItems > 0 && this.document.countLines() >= maxItems) {
                    throw new Exception(String.format(this.document.activity.getString(R.string.articles_too_many_fmt), Integer.valueOf(maxItems)));
                }
            }
            if (this.document.realQuantity) {
                // The alternate quantity is never below the main quantity.
                putDouble("quantity_alt", Math.max(getDouble("quantity_alt", 0.0d), d12));
            }
            if (SoundPlayer.requiresInventory(this.document.documentType) && this.document.settings.getBoolean("promo_buget.month", false) && d15 > 0.0d) {
                Calendar instance = Calendar.getInstance();
                int i10 = instance.get(1);
                // Calendar.MONTH is zero-based, hence the +1.
                int i11 = instance.get(2) + 1;
                Cursor rawQuery2 = ApiClient.database.rawQuery("select _id,f1,f2,i3 from data_extras1 where type=102 and i1=? and i2=?", new String[]{String.valueOf(i10), String.valueOf(i11)});
                double d18 = 0.0d;
                int i12 = 0;
                double d19 = 0.0d;
                int i13 = 0;
                if (rawQuery2.moveToNext()) {
                    i12 = rawQuery2.getInt(0);
                    d18 = rawQuery2.getDouble(1);
                    d19 = rawQuery2.getDouble(2);
                    i13 = rawQuery2.getInt(3);
                }
                rawQuery2.close();
                if (i12 > 0) {
                    // This line's discount amount, plus discount2 of the user's lines on invoices
                    // with an id above i3 or a negative id, plus f2, is checked against the month
                    // budget f1.
                    double d20 = d12 * d11 * 0.01d * d15 + DatabaseHelper.queryDouble("select sum(a.discount2) from invoice_details a inner join invoices b on b._id=a.invoice_id where b.user_code=? and a.discount_p>0.0 and (b._id>? or b._id<0)", new String[]{session.userCode, String.valueOf(i13)}) + d19;
                    if (d20 > d18) {
                        throw new Exception("El presupuesto de descuentos asignado esta excedido. Presupuesto " + ApiClient.groupedFormat.format(d18) + ". Valor actual: " + ApiClient.groupedFormat.format(d20));
                    }
                }
            }
            if (cachedArticle.type == 2 && this.document.expandCombos) {
                // A combo with no quantity adds nothing and returns null, so the caller has
                // nothing to save.
                if (d12 <= 0.0d) {
                    return null;
                }
                if (SoundPlayer.requiresInventory(this.document.documentType)) {
                    // A negative maximum means no per-customer limit.
                    double b = Article.getComboAvailable(articleCode2, this.document.customerCode);
                    if (b >= 0.0d && d12 > b) {
                        throw new Exception(this.document.activity.getString(R.string.combo_max_inventory_per_customer_exceeded_fmt, articleCode2, this.document.customerCode, String.valueOf(b), String.valueOf(d12 - b)));
                    }
                }
                int c2 = this.document.nextComboId();
                String str6 = "COMBO_" + ApiClient.randomString(6, "ABCDEFGHIJKLMNOPQESTUVWXYZ") + ":" + articleCode2;
                // Components take ids below this one, minus their combo line number, while the
                // header keeps it.
                int minTempId = DatabaseHelper.minTempId("invoice_details");
                ArrayList<LineBuilder> savedParts = new ArrayList<>();
                // All components and the totals commit together. Component saves see an open
                // transaction and skip their own totals and notices.
                ApiClient.database.beginTransaction();
                try {
                    Cursor rawQuery3 = ApiClient.database.rawQuery("select a.quantity,a.discount_p,a.line,a.unit_code,c.value,a.article_code from articles_in_combos a inner join articles b on b.code=a.article_code left join article_prices c on c.article_code=b.code and c.unit_code=a.unit_code and c.price_list_code=? and (? between c.valid_from and c.valid_to) where a.combo_code=? order by a.line", new String[]{this.document.priceListCode, ApiClient.dateFormatIso.format(ApiClient.dateFromTimestamp(this.document.createDate)), articleCode2});
                    try {
                        // one line per combo component, each saved on its own
                        while (rawQuery3.moveToNext()) {
                            // A component without a price on the document date aborts the whole
                            // combo and rolls back components already saved.
                            if (!rawQuery3.isNull(4)) {
                                LineBuilder lineBuilder2 = new LineBuilder(this.document);
                                lineBuilder2.putInt(minTempId - rawQuery3.getInt(2), "_id");
                                lineBuilder2.putDouble("quantity", ApiClient.roundWithMode(rawQuery3.getDouble(0) * d12, 3, "half"));
                                lineBuilder2.putDouble("discount3_p", rawQuery3.getDouble(1));
                                lineBuilder2.putString("comment", str6 + ":" + rawQuery3.getInt(2));
                                lineBuilder2.putDouble("price", rawQuery3.getDouble(4));
                                lineBuilder2.putString("article_code", rawQuery3.getString(5));
                                lineBuilder2.putString("unit_code", rawQuery3.getString(3));
                                lineBuilder2.putInt(getInt("exchange"), "exchange");
                                lineBuilder2.putInt(c2, "combo_id");
                                lineBuilder2.putInt(4, "features");
                                // comboPricing 1 prices the components at 0, while comboPricing 0
                                // below prices the header at 0 instead.
                                if (cachedArticle.comboType == 1) {
                                    lineBuilder2.putInt(256, "features");
                                    lineBuilder2.putDouble("price", 0.0d);
                                }
                                if (!ApiClient.isEmpty(getString("org_storage_code", ""))) {
                                    lineBuilder2.putString("org_storage_code", getString("org_storage_code", ""));
                                }
                                if (!ApiClient.isEmpty(getString("dest_storage_code", ""))) {
                                    lineBuilder2.putString("dest_storage_code", getString("dest_storage_code", ""));
                                }
                                lineBuilder2.paramList.add(new OptionItem("combo.id", String.valueOf(c2)));
                                lineBuilder2.paramList.add(new OptionItem("combo.code", articleCode2));
                                lineBuilder2.paramList.add(new OptionItem("combo.quantity", String.valueOf(d12)));
                                LineBuilder recalculate = lineBuilder2.recalculate();
                                if (recalculate != null) {
                                    recalculate.save();
                                    savedParts.add(recalculate);
                                }
                            } else {
                                throw new Exception(this.document.activity.getString(R.string.price_not_defined_fmt, rawQuery3.getString(5), rawQuery3.getString(3), this.document.priceListCode));
                            }
                        }
                    } catch (Throwable th) {
                        rawQuery3.close();
                        throw th;
                    }
                    rawQuery3.close();
                    InvoiceOperations.updateInvoiceTotals(this.document.activity, this.document.invoiceId, this.document);
                    ApiClient.database.setTransactionSuccessful();
                } catch (Throwable th) {
                    ApiClient.database.endTransaction();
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
                Toast.makeText(this.document.activity, this.document.activity.getString(R.string.combo_added), 0).show();
                // The header itself is only staged here; the caller's save writes it.
                putString("comment", str6);
                putInt(c2, "combo_id");
                putInt(512, "features");
                if (cachedArticle.comboType == 0) {
                    putInt(256, "features");
                    putDouble("price", 0.0d);
                    d11 = 0.0d;
                }
                putInt(minTempId, "_id");
                this.paramList.add(new OptionItem("combo.id", String.valueOf(c2)));
                this.paramList.add(new OptionItem("combo.code", articleCode2));
                this.paramList.add(new OptionItem("combo.quantity", String.valueOf(d12)));
            }
            if (!pendingValues.containsKey("quantity_alt") && session.usesAltUnit()) {
                pendingValues.put("quantity_alt", Double.valueOf(cachedArticle.convertFromBase(this.document.activity, d12, getDouble("factor", 1.0d))));
            }
            double brutWeight;
            // Under the alternate unit, weightType 2 takes the quantity itself as the weight.
            if (!UserSession.getInstance(this.document.activity).usesAltUnit()) {
                pendingValues.put("kg", Double.valueOf(d9 * d12));
                pendingValues.put("net_weight", Double.valueOf(cachedArticle.netWeight * d12));
                brutWeight = d9 * d12;
            } else {
                ContentValues contentValues = pendingValues;
                Double valueOf2 = Double.valueOf(cachedArticle.weightType == 2 ? d12 : d9 * d12);
                contentValues.put("kg", valueOf2);
                ContentValues contentValues2 = pendingValues;
                Double valueOf3 = Double.valueOf(cachedArticle.weightType == 2 ? d12 : d12 * cachedArticle.netWeight);
                contentValues2.put("net_weight", valueOf3);
                brutWeight = cachedArticle.weightType == 2 ? d12 : d9 * d12;
            }
            pendingValues.put("brut_weight", Double.valueOf(brutWeight));
            double d2 = d11 * d12;
            double d21 = d2 * (1.0d - (0.01d * d15));
            // Subtotal after discount, scaled by refund_p for types 6 and 31. For example, 10 x 3
            // = 30, 10% off gives 27, and a 50% refund gives 13.5.
            double d5 = ApiClient.roundWithMode(this.document.documentType == 6 || this.document.documentType == 31 ? d21 * (0.01d * d16) : d21, prefs.getInt(4, "rounding.subtotal_per_article_scale"), prefs.getString("rounding.subtotal_per_article", "none"));
            int subtotal = prefs.getInt(4, "ROUNDING.SALE.DETAIL.TAX");
            boolean z7 = prefs.getBoolean("taxes.apply_to_discount_100", false);
            int subtotal2 = prefs.getInt(4, "ROUNDING.SALE.DETAIL.SUBTOTAL");
            // The document's extra discount is combined in for the tax base, and for types 6 and
            // 31 so is the non-refunded share.
            double combineDiscounts = CustomerUtil.combineDiscounts(this.document.activity, d15, this.document.discountPercent);
            if (this.document.documentType == 6 || this.document.documentType == 31) {
                combineDiscounts = CustomerUtil.combineDiscounts(this.document.activity, combineDiscounts, 100.0d - d16);
            }
            int subtotal3 = subtotal2;
            // Rounded down to 4 decimals first, then to the subtotal scale. It is never above the
            // gross amount, so the net stays at 0 or more.
            double roundWithMode = ApiClient.roundScale(subtotal3, ApiClient.roundWithMode(combineDiscounts * d2 * 0.01d, 4, "down"));
            if (roundWithMode > d2) {
                roundWithMode = d2;
            }
            boolean z8 = z7;
            double roundScale = ApiClient.roundScale(subtotal3, Math.max(d2 - roundWithMode, 0.0d));
            int i14 = 0;
            // All 20 tax slots are reset so slots that no longer apply lose old values. The base
            // read below therefore starts from 0 unless an earlier tax has added to it.
            while (i14 < 20) {
                this.pendingValues.put("tax" + i14 + "_apply", 0);
                this.pendingValues.put("tax" + i14 + "_base", Double.valueOf(0.0d));
                this.pendingValues.put("tax" + i14 + "_value", Double.valueOf(0.0d));
                i14++;
            }
            double total = roundScale;
            double taxes = 0.0d;
            // Taxes apply only with a customer, or for type 3 when TRANSFER.TAXES is set.
            if (!ApiClient.isEmpty(this.document.customerCode) || (this.document.documentType == 3 && prefs.getBoolean("TRANSFER.TAXES", false))) {
                ArrayList<SummaryRow> arrayList = new ArrayList<>();
                // Rows are walked in descending sequence, so a tax that adds to another tax's base
                // must come first.
                Cursor rawQuery4 = ApiClient.database.rawQuery("select b.value,b.index_,b.is_percentage,b.code,b.apply,a.factor from articles_in_taxes a inner join taxes b on b.code=a.tax_code where a.article_code=? and not exists(select c.customer_code from customers_exclude_taxes c where c.tax_code=b.code and c.customer_code=?) order by b.sequence desc", new String[]{articleCode2, ApiClient.nullToEmpty(this.document.customerCode)});
                while (rawQuery4.moveToNext()) {
                    arrayList.add(new SummaryRow(rawQuery4));
                }
                rawQuery4.close();
                // An article with no tax rows is accepted unless SALE.CHECK_ARTICLE_TAXES is set.
                if (arrayList.size() == 0 && prefs.getBoolean("SALE.CHECK_ARTICLE_TAXES", false)) {
                    throw new Exception(this.document.activity.getString(R.string.taxes_not_defined_for_article_fmt, articleCode2));
                }
                for (int i16 = 0; i16 < arrayList.size(); i16++) {
                    SummaryRow summaryRow = arrayList.get(i16);
                    double rate = summaryRow.balance;
                    int i15 = summaryRow.idValue;
                    boolean z10 = summaryRow.active;
                    String str8 = summaryRow.name;
                    String[] split = summaryRow.label.split(",");
                    // A factor of 0 is treated as 1.
                    double d23 = summaryRow.creditLimit != 0.0d ? summaryRow.creditLimit : 1.0d;
                    // An override replaces the rate, the slot and the percentage flag for that tax
                    // code.
                    if (this.document.taxesByCode != null && this.document.taxesByCode.containsKey(str8)) {
                        TaxOverride taxOverride2 = (TaxOverride) this.document.taxesByCode.get(str8);
                        rate = taxOverride2.value;
                        i15 = taxOverride2.index;
                        z10 = taxOverride2.percentage;
                    }
                    double d26 = getDouble("tax" + i15 + "_base", 0.0d);
                    double d25;
                    double taxValue;
                    if (z10) {
                        // With taxes.apply_to_discount_100 and a full discount, a percentage tax
                        // is charged on the amount before discount.
                        if (z8 && d15 == 100.0d) {
                            d25 = (roundScale + roundWithMode) * d23 + d26;
                        } else {
                            d25 = d23 * roundScale + d26;
                        }
                        taxValue = rate * d25 * 0.01d;
                    } else {
                        // fixed amount per base unit
                        d25 = d23 * d12 * getDouble("factor", 1.0d) + d26;
                        // For example, 0.5 per unit on 3 at factor 12 gives 36 x 0.5 = 18.
                        taxValue = rate * d25;
                    }
                    // Rounded to ROUNDING.SALE.DETAIL.TAX and never negative.
                    double roundScale2 = Math.max(ApiClient.roundScale(subtotal, taxValue), 0.0d);
                    this.pendingValues.put("tax" + i15 + "_apply", 1);
                    this.pendingValues.put("tax" + i15 + "_base", Double.valueOf(d25));
                    this.pendingValues.put("tax" + i15 + "_value", Double.valueOf(roundScale2));
                    // TOT adds the tax to the total, TAXn adds it to the base of tax n
                    for (int i17 = 0; i17 < split.length; i17++) {
                        if ("TOT".equals(split[i17])) {
                            taxes += roundScale2;
                            total += roundScale2;
                        } else if (split[i17].startsWith("TAX")) {
                            int parseInt = Integer.parseInt(split[i17].substring(3));
                            if (SummaryRow.findById(arrayList, parseInt) != null) {
                                this.pendingValues.put("tax" + parseInt + "_base", Double.valueOf(roundScale2 + this.pendingValues.getAsDouble("tax" + parseInt + "_base").doubleValue()));
                                if (!Arrays.asList(split).contains("TOT")) {
                                    total += roundScale2;
                                }
                            }
                        }
                    }
                }
            }
            // Unapplied slots are zeroed, and applied bases are rounded to the subtotal scale.
            for (int i18 = 0; i18 < 20; i18++) {
                if (getInt("tax" + i18 + "_apply") == 0) {
                    this.pendingValues.put("tax" + i18 + "_base", Double.valueOf(0.0d));
                    this.pendingValues.put("tax" + i18 + "_value", Double.valueOf(0.0d));
                } else {
                    double roundScale3 = ApiClient.roundScale(subtotal3, getDouble("tax" + i18 + "_base", 0.0d));
                    this.pendingValues.put("tax" + i18 + "_base", Double.valueOf(roundScale3));
                }
            }
            if (this.id == 0) {
                this.pendingValues.put("article_code", articleCode2);
                // Combo headers already carry their id.
                if (!this.pendingValues.containsKey("_id")) {
                    this.pendingValues.put("_id", Integer.valueOf(DatabaseHelper.minTempId("invoice_details")));
                }
            }
            this.pendingValues.put("discount_p", Double.valueOf(d15));
            // discount uses only the line's own discount, while discount2 below also includes the
            // extra and refund shares.
            this.pendingValues.put("discount", Double.valueOf(ApiClient.roundWithMode(0.01d * d2 * d15, prefs.getInt(4, "rounding.subtotal_per_article_scale"), prefs.getString("rounding.subtotal_per_article", "none"))));
            this.pendingValues.put("subtotal", Double.valueOf(d5));
            this.pendingValues.put("taxes", Double.valueOf(taxes));
            this.pendingValues.put("total", Double.valueOf(ApiClient.roundScale(subtotal3, total)));
            this.pendingValues.put("subtotal2", Double.valueOf(ApiClient.roundScale(subtotal3, roundScale)));
            this.pendingValues.put("discount2", Double.valueOf(roundWithMode));
            this.pendingValues.put("invoice_id", Integer.valueOf(this.document.invoiceId));
            return this;
        } catch (Exception e) {
            this.pendingValues.clear();
            throw e;
        }
    }

    /**
     * Deletes the line from the database and from the index. A combo line takes its whole combo
     * with it.
     */
    public final void delete() throws Exception {
        if (!this.document.canEdit) {
            throw new Exception(this.document.activity.getString(R.string.document_edit_not_allowed));
        }
        boolean inTransaction = ApiClient.database.inTransaction();
        int i = getInt("combo_id");
        SparseArray<String> sparseArray = new SparseArray<>();
        // The line's own id goes first. SparseArray.append with an existing key replaces the
        // entry, so meeting this line again in the loop adds no duplicate.
        sparseArray.append(this.id, getString("article_code", ""));
        // a combo line takes all lines of the same combo with it
        if (i != 0) {
            for (Map.Entry<String, SparseArray<LineBuilder>> entry : this.document.linesByArticle.entrySet()) {
                SparseArray<LineBuilder> value = entry.getValue();
                for (int i2 = 0; i2 < value.size(); i2++) {
                    if (value.valueAt(i2).getInt("combo_id") == i) {
                        sparseArray.append(value.keyAt(i2), entry.getKey());
                    }
                }
            }
        }
        ApiClient.database.beginTransaction();
        try {
            for (int i3 = 0; i3 < sparseArray.size(); i3++) {
                int keyAt = sparseArray.keyAt(i3);
                // Reserved lots are released against the storage stored on the row, else the
                // document's, before the row is removed.
                String queryString = DatabaseHelper.queryString("select org_storage_code from invoice_details where _id=?", new String[]{String.valueOf(keyAt)});
                if (ApiClient.isEmpty(queryString)) {
                    queryString = this.document.orgStorageCode;
                }
                if (!ApiClient.isEmpty(queryString)) {
                    InvoiceOperations.updateReservedLots(keyAt, this.document.invoiceId, queryString, false);
                }
                ApiClient.database.execSQL("delete from invoice_details where _id=?", new String[]{String.valueOf(keyAt)});
                ApiClient.database.execSQL("delete from invoice_detail_params where invoice_detail_id=?", new String[]{String.valueOf(keyAt)});
            }
            InvoiceOperations.updateInvoiceTotals(this.document.activity, this.document.invoiceId, this.document);
            ApiClient.database.setTransactionSuccessful();
        } catch (Throwable th) {
            ApiClient.database.endTransaction();
            throw th;
        }
        ApiClient.database.endTransaction();
        // The index is trimmed only after the commit, and entries already gone are ignored.
        for (int i4 = 0; i4 < sparseArray.size(); i4++) {
            String valueAt = sparseArray.valueAt(i4);
            int keyAt2 = sparseArray.keyAt(i4);
            try {
                this.document.linesByArticle.get(valueAt).remove(keyAt2);
                if (this.document.linesByArticle.get(valueAt).size() == 0) {
                    this.document.linesByArticle.remove(valueAt);
                }
            } catch (Exception ignored) {
            }
        }
        sparseArray.clear();
        if (i != 0) {
            Toast.makeText(this.document.activity, R.string.combo_removed, 0).show();
        }
        if (!inTransaction && this.document.listener != null) {
            this.document.listener.onLinesChanged();
        }
    }

    // for "features" a positive value sets bits and a negative one clears them
    public final void putInt(int i, String str) {
        if ("features".equals(str)) {
            int i2 = getInt(str);
            if (i >= 0) {
                i |= i2;
            } else {
                // For example, features 5 with -4 gives 1, and with 256 gives 261.
                i = i2 & (~Math.abs(i));
            }
        }
        this.pendingValues.put(str, Integer.valueOf(i));
    }

    public final void putDouble(String str, double d) {
        if ("quantity".equals(str)) {
            // Quantities never go below 0, and units without decimals are floored, e.g. 2.7
            // becomes 2.
            if (d < 0.0d) {
                d = 0.0d;
            }
            if (!this.allowDecimals && d % 1.0d > 0.0d) {
                d = ApiClient.roundWithMode(d, 0, "down");
            }
        }
        this.pendingValues.put(str, Double.valueOf(d));
    }

    public final void putString(String str, String str2) {
        this.pendingValues.put(str, str2);
        // Changing the article or unit reloads the factor, the saleable flag and the decimal rule
        // once both codes are set.
        if ("article_code".equals(str) || "unit_code".equals(str)) {
            String string = getString("article_code", "");
            String string2 = getString("unit_code", "");
            if (!ApiClient.isEmpty(string) && !ApiClient.isEmpty(string2)) {
                Cursor rawQuery = ApiClient.database.rawQuery("select factor,sale from article_units where article_code=? and unit_code=?", new String[]{string, string2});
                double d = -1.0d;
                int i = -1;
                if (rawQuery.moveToNext()) {
                    d = rawQuery.getDouble(0);
                    i = rawQuery.getInt(1);
                }
                rawQuery.close();
                double d2 = d;
                // A missing unit row, or a factor of 0 or below, gives a factor of 1. A missing
                // row leaves sale at -1, which counts as saleable.
                if (d <= 0.0d) {
                    d2 = 1.0d;
                }
                putDouble("factor", d2);
                // With checkUnitSale off, every unit is saleable.
                this.unitSaleable = i != 0 || !this.document.checkUnitSale;
                int queryInt = DatabaseHelper.queryInt("select is_float from units where code=?", new String[]{string2});
                this.allowDecimals = queryInt == 1;
                if (!this.allowDecimals) {
                    double d3 = getDouble("quantity", 0.0d);
                    if (d3 % 1.0d > 0.0d) {
                        putDouble("quantity", ApiClient.roundWithMode(d3, 0, "down"));
                    }
                }
            }
        }
    }
}
