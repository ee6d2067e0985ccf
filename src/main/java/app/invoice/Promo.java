/*
 * Selects and evaluates sales promotions for one sale document, which PromoSaleContext.load builds
 * from the document type. loadPromos queries candidate promos and passes each row to readPromo.
 * readPromo first checks conditions on the document context: customer, payment, geography, user
 * and weekday. It then checks line conditions against the document's invoice lines, marking the
 * lines it claims through policyLevel. Last, it builds PromoAction objects from promo_actions, and
 * their gift and limit values come from computeGift. Because every call shares and changes the
 * same document lines, promos processed earlier, at a lower priority number, claim lines before
 * later ones, and a second pass re-runs promos that returned a PricedItem.
 */
package app.invoice;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * A promotion accepted for the current document, together with the actions it grants; readPromo
 * returns one only when at least one action survives, or a bare one when called with filtered set.
 */
public class Promo
{
    /**
     * Lazily filled on the first readPromo call and then shared by all calls; it maps the type
     * numbers stored in a promo's document_type column (keys 1, 2, 3) to the values compared with
     * document.type (1, 2, 17).
     */
    public static SparseIntArray documentTypes;
    
    /**
     * Fills promos with every promo that passes readPromo for the document loaded from
     * documentType. Candidates come from one SQL query, and any row for which readPromo returns a
     * PricedItem is set aside and re-evaluated in a second pass with that PricedItem. The list is
     * only appended to, never cleared, so the caller owns its initial contents.
     */
    public static void loadPromos(Context ctx, ArrayList<Promo> promos, int documentType, int documentId, int[] promoTypes, boolean filtered, String promoCode)
    {
        ArrayList<PricedItem> pricedItems = new ArrayList<PricedItem>();
        Calendar cal = Calendar.getInstance();
        // Converts the zone offset from milliseconds to seconds and adds it to documentId, which
        // serves here as a timestamp; the result is compared with the promos' start and end dates.
        int localTime = cal.get(Calendar.ZONE_OFFSET) / 1000 + documentId;
        final PromoSaleContext document;
        try
        {
            // If the document context cannot be loaded, the method returns without touching
            // promos, so the caller gets its list unchanged rather than an exception.
            document = PromoSaleContext.load(ctx, documentType);
        }
        catch (Exception ex)
        {
            return;
        }
        ArrayList<Object> args = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("select a.* from promos a");
        if (!ApiClient.isEmpty(null))
        {
            sql.append(" inner join promo_conditions b on b.promo_code=a.code and b.code=? and b.object=? and b.list=?");
            args.add("NEGOCIO");
            args.add("inv_types");
            args.add(null);
        }
        sql.append(" where a.type in (");
        {
            StringBuilder ids = new StringBuilder();
            // Type numbers are joined with commas straight into the IN clause, so {1, 3} yields
            // "where a.type in (1,3)".
            for (int i = 0; i < promoTypes.length; i++)
            {
                if (ids.length() > 0)
                    ids.append(",");
                ids.append(promoTypes[i]);
            }
            sql.append(ids.toString());
        }
        sql.append(")");
        // With no explicit promo code, only active promos (status 1) are selected whose start is
        // at or before localTime and whose end lies after localTime minus one day of seconds
        // (86400); so a promo ending within the last day still qualifies.
        if (ApiClient.isEmpty(promoCode))
        {
            sql.append(" and a.status=1 and a.start_date<=? and a.end_date>?");
            args.add(String.valueOf(localTime));
            args.add(String.valueOf(localTime - 86400));
        }
        else
        {
            // An explicit promo code bypasses the status and date filters completely and selects
            // that code alone.
            sql.append(" and a.code=?");
            args.add(promoCode);
        }
        String customerCode = document.customerCode;
        if (!ApiClient.isEmpty(customerCode))
        {
            // A null customers column means the promo is open to all customers; otherwise the
            // customer code must appear as a substring of the stored list.
            sql.append(" and (a.customers is null or a.customers like ?)");
            args.add("%" + customerCode + "%");
        }
        String businessTypeCode = document.businessTypeCode;
        if (!ApiClient.isEmpty(businessTypeCode))
        {
            sql.append(" and (a.business_types is null or a.business_types like ?)");
            args.add("%" + businessTypeCode + "%");
        }
        // Ascending priority matters because readPromo writes each claimed line's policyLevel, so
        // a promo processed first can keep later, higher-numbered promos from matching the same
        // lines.
        sql.append(" order by a.priority,a.start_date,a.code");
        Cursor cursor = ApiClient.database.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
        int index = 0;
        while (cursor.moveToNext())
        {
            Promo promo = Promo.readPromo(ctx, cursor, document, filtered, null, documentId);
            // The PricedItem test must come before the Promo test, since a PricedItem is also a
            // Promo; a null result matches neither test and is dropped.
            if (promo instanceof PricedItem)
                pricedItems.add((PricedItem)promo);
            else if (promo instanceof Promo)
                promos.add((Promo)promo);
            index++;
            if (index % 250 == 0)
            {
                
            }
        }
        cursor.close();
        // Runs only after every first-pass promo has changed the shared document lines. Each row
        // is re-read by code and evaluated again with its PricedItem, whose stored per-line values
        // replace line quantities inside readPromo.
        for (int i = 0; i < pricedItems.size(); i++)
        {
            PricedItem pricedItem = pricedItems.get(i);
            cursor = ApiClient.database.rawQuery("select * from promos where code=?", new String[] { pricedItem.code });
            if (cursor.moveToNext())
            {
                Promo promo = Promo.readPromo(ctx, cursor, document, filtered, pricedItem, documentId);
                if (promo instanceof Promo)
                    promos.add((Promo)promo);
            }
            cursor.close();
        }
    }
    
    /**
     * Evaluates one promos row against the document and returns null when it does not apply, a
     * bare Promo when filtered is set, a PricedItem when the new engine finds a line quantity
     * short of an exact or at-most target, or else a Promo with its actions. Several of the steps
     * change document.lines.
     */
    public static Promo readPromo(Context ctx, Cursor promoRow, PromoSaleContext document, boolean filtered, PricedItem itemPrice, int documentId)
    {
        int version = UserSession.getInstance(ctx).settings.getInt(1, "SALE.PROMOS.VERSION");
        // The newEngine flag is true only when SALE.PROMOS.VERSION reads 2, and only then can a
        // PricedItem be built below.
        boolean newEngine = version == 2;
        int paymentMethodClass = promoRow.getInt(promoRow.getColumnIndex("payment_method"));
        int quantityType = promoRow.getInt(promoRow.getColumnIndex("quantity_type"));
        // Payment class 0 always passes, class 1 requires document.days to be 0, and class 2
        // requires it to be positive; any other class rejects the promo.
        if (paymentMethodClass != 0 && (paymentMethodClass != 1 || document.days != 0) && (paymentMethodClass != 2 || document.days <= 0))
        {
            return null;
        }
        if (documentTypes == null)
        {
            documentTypes = new SparseIntArray();
            documentTypes.append(1, 1);
            documentTypes.append(2, 2);
            documentTypes.append(3, 17);
        }
        {
            // A non-empty document_type list must contain 0, which accepts every document, or a
            // mapped type equal to document.type. For example, "3,5" against type 17 passes
            // through key 3. Entries that do not parse or are missing from the map are ignored,
            // and if none match, the promo is rejected.
            String documentTypeStr = promoRow.getString(promoRow.getColumnIndex("document_type"));
            if (!ApiClient.isEmpty(documentTypeStr))
            {
                String[] typeEntries = documentTypeStr.split(",");
                boolean skip = true;
                for (int i = 0; i < typeEntries.length; i++)
                {
                    String entry = typeEntries[i];
                    try
                    {
                        int type = Integer.parseInt(entry);
                        if (type == 0)
                        {
                            skip = false;
                            break;
                        }
                        if (documentTypes.indexOfKey(type) == -1)
                            continue;
                        int mappedType = documentTypes.get(type);
                        if (mappedType == document.type)
                        {
                            skip = false;
                            break;
                        }
                    }
                    catch (Exception ex)
                    {

                    }
                }
                if (skip)
                    return null;
            }
        }
        // Sale total bounds are applied only when not filtered, and a null min_sale or max_sale
        // leaves that side open.
        if (!filtered)
        {
            int minSaleIndex = promoRow.getColumnIndex("min_sale");
            int maxSaleIndex = promoRow.getColumnIndex("max_sale");
            if ((!promoRow.isNull(minSaleIndex) && document.total < promoRow.getDouble(minSaleIndex)) || (!promoRow.isNull(maxSaleIndex) && document.total > promoRow.getDouble(maxSaleIndex)))
                return null;
        }
        int type = promoRow.getInt(promoRow.getColumnIndex("type"));
        int priority = promoRow.getInt(promoRow.getColumnIndex("priority"));
        // The numeric rowId comes from _id, while promoCode is the text code that every
        // promo_conditions and promo_actions lookup below keys on.
        int code = promoRow.getInt(promoRow.getColumnIndex("_id"));
        int actionsApply = promoRow.getInt(promoRow.getColumnIndex("actions_apply"));
        String promoCode = promoRow.getString(promoRow.getColumnIndex("code"));
        String description = promoRow.getString(promoRow.getColumnIndex("description"));
        String customerCode = document.customerCode;
        HashMap<String, String> geoAreaMap = document.geoAreaMap;
        boolean valid = true;
        // First loop: context conditions, meaning CustomerModel.* columns plus the fixed object
        // names. Any condition that fails rejects the promo.
        Cursor cursor = ApiClient.database.rawQuery("select condition,object,list from promo_conditions where promo_code=? and (object like ? or object in ('payment_methods', 'payment_methods_2', 'price_lists', 'storages', 'business_types', 'subchannels', 'customer_groups', 'customers', 'customer_addresses', 'areas', 'geo_areas', 'countries', 'provinces', 'cities', 'cantons', 'districts', 'users', 'user_groups', 'sales_departments', 'sale_channels', 'roles', 'day_of_week'))", new String[] { promoCode, "CustomerModel.%" });
        while (cursor.moveToNext())
        {
            int condition = cursor.getInt(0);
            String object = cursor.getString(1);
            String list = cursor.getString(2);
            String value = null;
            // Takes the column name that follows the 14-character "CustomerModel." prefix and
            // reads it from the customer's row; if the query fails, value becomes null, and that
            // fails the condition.
            if (object.indexOf("CustomerModel.") == 0)
            {
                try
                {
                    value = DatabaseHelper.queryString("select \"" + object.substring(14) + "\" from customers where code=?", new String[] { customerCode });
                }
                catch (Exception ex)
                {
                    value = null;
                }
            }
            else if ("payment_methods".equals(object))
                value = document.paymentMethodCode;
            else if ("payment_methods_2".equals(object))
                value = document.paymentMethodCode2;
            else if ("price_lists".equals(object))
                value = document.priceListCode;
            else if ("storages".equals(object))
                value = document.storageCode;
            else if ("business_types".equals(object))
                value = document.businessTypeCode;
            else if ("subchannels".equals(object))
                value = document.subchannelCode;
            else if ("customer_groups".equals(object))
                value = document.customerGroupCode;
            else if ("customers".equals(object))
                value = customerCode;
            else if ("customer_addresses".equals(object))
                value = document.customerAddressCode;
            else if ("areas".equals(object))
                value = "";
            else if ("geo_areas".equals(object))
                value = document.geoAreaCode;
            else if ("countries".equals(object))
                value = geoAreaMap.get("country");
            else if ("provinces".equals(object))
                value = geoAreaMap.get("province");
            else if ("cities".equals(object))
                value = geoAreaMap.get("city");
            else if ("cantons".equals(object))
                value = geoAreaMap.get("canton");
            else if ("districts".equals(object))
                value = geoAreaMap.get("district");
            else if ("users".equals(object))
                value = UserSession.getInstance(ctx).userCode;
            else if ("user_groups".equals(object))
                value = UserSession.getInstance(ctx).groupCode;
            else if ("roles".equals(object))
                value = UserSession.getInstance(ctx).roleCode;
            else if ("sales_departments".equals(object))
            {
                // An empty document department falls back to the logged-in user's department.
                value = document.salesDepartmentCode;
                if (ApiClient.isEmpty(value))
                    value = UserSession.getInstance(ctx).salesDepartmentCode;
            }
            else if ("sale_channels".equals(object))
            {
                // An empty sale channel is treated as "APP".
                value = document.saleChannelCode;
                if (ApiClient.isEmpty(value))
                    value = "APP";
            }
            else if ("day_of_week".equals(object))
            {
                // Weekday comes from documentId as a timestamp, using Calendar numbering (Sunday
                // is 1, Saturday is 7), so a list must hold those numbers.
                Calendar dayCalendar = Calendar.getInstance();
                dayCalendar.setTime(ApiClient.dateFromTimestamp(documentId));
                value = String.valueOf(dayCalendar.get(Calendar.DAY_OF_WEEK));
            }
            boolean conditionValid = true;
            if (value != null)
            {
                // condition 0 requires a match, condition 2 excludes on a match, others always pass
                switch (condition)
                {
                    case 2:
                        // The list holds comma-separated area definitions; being inside any one of
                        // them fails the exclusion, and a null list also fails it.
                        if ("areas".equals(object))
                        {
                            if (list != null)
                            {
                                String[] bounds = list.split(",");
                                for (int i = 0; i < bounds.length; i++)
                                {
                                    if (GeoPoint.isInsideArea(document.lat, document.lon, bounds[i]))
                                    {
                                        conditionValid = false;
                                        break;
                                    }
                                }
                            }
                            else
                                conditionValid = false;
                        }
                        else if ("geo_areas".equals(object))
                        {
                            // For geo_areas the match runs against the document's whole geoAreaMap
                            // rather than the single value.
                            conditionValid = !SoundPlayer.matchesGeoArea(list, geoAreaMap);
                        }
                        else
                            conditionValid = !SoundPlayer.inList(value, list);
                        break;
                    case 0:
                        // For a required area, the document position must fall inside at least one
                        // listed area; a null list fails.
                        if ("areas".equals(object))
                        {
                            if (list != null)
                            {
                                String[] bounds = list.split(",");
                                conditionValid = false;
                                for (int i = 0; i < bounds.length; i++)
                                {
                                    if (GeoPoint.isInsideArea(document.lat, document.lon, bounds[i]))
                                    {
                                        conditionValid = true;
                                        break;
                                    }
                                }
                            }
                            else
                                conditionValid = false;
                        }
                        else if ("geo_areas".equals(object))
                        {
                            conditionValid = SoundPlayer.matchesGeoArea(list, geoAreaMap);
                        }
                        else
                            conditionValid = SoundPlayer.inList(value, list);
                        break;
                    default:
                        // Other condition codes pass, except areas with no list.
                        if ("areas".equals(object) && list == null)
                            conditionValid = false;
                        break;
                }
            }
            else
                conditionValid = false;
            // The loop stops at the first failing condition, so later rows are not read.
            if (!conditionValid)
            {
                valid = false;
                break;
            }
        }
        cursor.close();
        if (!valid)
            return null;
        // Filtered mode stops after the context checks; it skips line conditions and actions and
        // writes nothing to the lines.
        if (filtered)
            return new Promo(code, promoCode, description, actionsApply);
        // These lines belong to document and are shared with every other readPromo call for it, so
        // every change below, to quantity, amount, policyLevel or the filter state, carries over
        // to the promos evaluated after this one.
        ArrayList<PromoSaleContext.InvoiceLine> documentLines = document.lines;
        PromoSaleContext.InvoiceLine.applyFilter(documentLines, null, false, priority, false);
        // Second loop: line conditions, ordered by condition so requirements (0) run before lists
        // (1), exclusions (2) and case 3. The left join supplies this customer's accumulated
        // quantity and amount per condition.
        cursor = ApiClient.database.rawQuery("select a.condition,a.object,a.list,a.quantity_condition,a.quantity1,a.quantity2,a.amount_condition,a.amount1,a.amount2,b.quantity as acc_quantity,b.amount as aqq_amount,a.code from promo_conditions a left join promo_conditions_in_customers b on b.promo_code=a.promo_code and b.promo_condition_code=a.code and b.customer_code=? where a.promo_code=? and (a.object like ? or a.object in ('categories', 'subcategories', 'brands', 'families', 'inv_types', 'articles', 'article_priorities')) order by a.condition", new String[] { customerCode, promoCode, "ArticleModel.%" });
        boolean promoApplied = false;
        String giftArticleCode = null;
        double giftQuantity = 0;
        double giftAmount = 0;
        PricedItem newItemPrice = null;
        while (cursor.moveToNext())
        {
            int condition = cursor.getInt(0);
            String object = cursor.getString(1);
            String list = cursor.getString(2);
            int quantityCondition = cursor.getInt(3);
            double quantity1 = cursor.getDouble(4);
            double quantity2 = cursor.getDouble(5);
            // Accumulated quantity and amount count only for type 1 promos; for other types they
            // are 0.
            double accountsQuantity = type == 1 ? cursor.getDouble(9) : 0;
            int amountCondition = cursor.getInt(6);
            double amount1 = cursor.getDouble(7);
            double amount2 = cursor.getDouble(8);
            double accountsAmount = type == 1 ? cursor.getDouble(10) : 0;
            String conditionCode = cursor.getString(cursor.getColumnIndex("code"));
            // On the second pass, the condition that produced the PricedItem swaps each listed
            // line's quantity for the stored value and keeps the old quantity in amount. A line
            // already claimed by another promo and given a non-zero value rejects the promo.
            if (itemPrice != null && itemPrice.unit.equals(conditionCode))
            {
                for (int i = 0; i < itemPrice.prices.size(); i++)
                {
                    double price = itemPrice.prices.valueAt(i);
                    int id = itemPrice.prices.keyAt(i);
                    PromoSaleContext.InvoiceLine line = null;
                    for (int i2 = 0; i2 < documentLines.size(); i2++)
                    {
                        PromoSaleContext.InvoiceLine documentLine = documentLines.get(i2);
                        if (documentLine.id == id)
                        {
                            line = documentLine;
                            break;
                        }
                    }
                    if (line != null)
                    {
                        if (line.policyLevel != -1 && price != 0)
                        {
                            cursor.close();
                            return null;
                        }
                        line.amount = line.quantity;
                        line.quantity = price;
                    }
                }
            }
            boolean isApplied = true;
            ArrayList<Integer> matchedIndexes;
            switch (condition)
            {
                case 0:
                {
                    matchedIndexes = matchingLines(documentLines, object, list, priority);
                    PricedItem.Allocation allocation;
                    // An allocation is tracked only on the first pass; with itemPrice set, no new
                    // PricedItem can be produced.
                    if (itemPrice == null)
                        allocation = new PricedItem.Allocation();
                    else
                        allocation = null;
                    // A requirement fails if it matches no line or falls outside either range.
                    if (matchedIndexes.size() == 0 || !checkTotalRange(documentLines, matchedIndexes, quantityCondition, quantityType, quantity1, quantity2, accountsQuantity, allocation) || !checkAmountRange(documentLines, matchedIndexes, amountCondition, amount1, amount2, accountsAmount))
                    {
                        if (newEngine)
                        {
                            // The allocation remaining value is set only when operator 2 (at most)
                            // or 3 (equal) failed, and then it holds the target quantity value1.
                            if (allocation != null && allocation.remaining != null)
                            {
                                // spread the missing quantity over the matching lines
                                newItemPrice = new PricedItem(code, promoCode, description, actionsApply, priority);
                                newItemPrice.unit = conditionCode;
                                for (int i = 0; i < matchedIndexes.size(); i++)
                                {
                                    PromoSaleContext.InvoiceLine documentLine = documentLines.get(matchedIndexes.get(i));
                                    double allocated;
                                    // Each matched line in turn takes what is left of the target,
                                    // up to its own quantity. For a target of 10 with lines of 4
                                    // and 8, the first gets 4, the second gets 6, and any further
                                    // line gets 0.
                                    if (documentLine.quantity - allocation.remaining > 0.0001)
                                        allocated = allocation.remaining;
                                    else
                                        allocated = documentLine.quantity;
                                    newItemPrice.prices.put(documentLine.id, allocated);
                                    allocation.remaining = allocation.remaining - allocated;
                                }
                            }
                        }
                        isApplied = false;
                    }
                    else
                    {
                        // The gift code is the condition's own code column (index 11); it is taken
                        // only when an accumulated customer row exists, and the accumulated
                        // figures become the gift quantity and amount.
                        promoApplied = true;
                        PromoSaleContext.InvoiceLine.applyFilter(documentLines, matchedIndexes, true, priority, false);
                        if (!cursor.isNull(9))
                        {
                            giftArticleCode = cursor.getString(11);
                            giftQuantity = accountsQuantity;
                            giftAmount = accountsAmount;
                        }
                    }
                    break;
                }
                case 1:
                {
                    // Every comma-separated entry must match at least one line; one entry with no
                    // match empties the union and fails the condition. The range checks then run
                    // on the union of matched lines, without accumulated figures.
                    String[] objects = list == null ? new String[0] : list.split(",");
                    ArrayList<Integer> lineIndexes = new ArrayList<Integer>();
                    for (int i = 0; i < objects.length; i++)
                    {
                        ArrayList<Integer> matchingLines = matchingLines(documentLines, object, objects[i], priority);
                        if (matchingLines.size() == 0)
                        {
                            lineIndexes.clear();
                            break;
                        }
                        for (int i2 = 0; i2 < matchingLines.size(); i2++)
                            if (lineIndexes.indexOf(matchingLines.get(i2)) == -1)
                                lineIndexes.add(matchingLines.get(i2));
                    }
                    if (lineIndexes.size() == 0 || !checkTotalRange(documentLines, lineIndexes, quantityCondition, quantityType, quantity1, quantity2, 0, null) || !checkAmountRange(documentLines, lineIndexes, amountCondition, amount1, amount2, 0))
                    {
                        isApplied = false;
                    }
                    else
                    {
                        promoApplied = true;
                        PromoSaleContext.InvoiceLine.applyFilter(documentLines, lineIndexes, true, priority, false);
                    }
                    break;
                }
                case 2:
                    // Exclusion: the promo fails only when some line matches and both ranges hold
                    // for those lines.
                    matchedIndexes = matchingLines(documentLines, object, list, priority);
                    isApplied = !(matchedIndexes.size() > 0 && checkTotalRange(documentLines, matchedIndexes, quantityCondition, quantityType, quantity1, quantity2, 0, null) && checkAmountRange(documentLines, matchedIndexes, amountCondition, amount1, amount2, 0));
                    break;
                case 3:
                {
                    // Case 3 never fails the promo. When both ranges hold, it marks the promo
                    // applied, preparing all lines first if nothing applied yet, and then applies
                    // the filter with the matched indexes and false.
                    matchedIndexes = matchingLines(documentLines, object, list, priority);
                    boolean quantityValid = !(!checkTotalRange(documentLines, matchedIndexes, quantityCondition, quantityType, quantity1, quantity2, 0, null));
                    boolean amountValid = !(!checkAmountRange(documentLines, matchedIndexes, amountCondition, amount1, amount2, 0));
                    if (quantityValid && amountValid)
                    {
                        if (!promoApplied)
                            PromoSaleContext.InvoiceLine.applyFilter(documentLines, null, true, priority, false);
                        promoApplied = true;
                        PromoSaleContext.InvoiceLine.applyFilter(documentLines, matchedIndexes, false, priority, false);
                    }
                    break;
                }
            }
            if (!isApplied)
            {
                valid = false;
                // Keeps the PricedItem only if it was built by the condition that just failed; the
                // loop stops here.
                if (newItemPrice != null)
                {
                    if (!newItemPrice.unit.equals(conditionCode))
                        newItemPrice = null;
                }
                break;
            }
        }
        cursor.close();
        // A failed line condition returns the PricedItem if there is one, so loadPromos can re-run
        // the promo with it; otherwise it returns null.
        if (!valid)
        {
            if (newItemPrice != null)
                return newItemPrice;
            return null;
        }
        // When no condition applied, the filter is applied to all lines with the last flag true
        // before totals are taken.
        if (!promoApplied)
            PromoSaleContext.InvoiceLine.applyFilter(documentLines, null, true, priority, true);
        {
            double documentQuantity = 0;
            double documentAmount = 0;
            // Totals start from the accumulated gift figures, then add quantity (boxes when
            // quantity_type is 1) and quantity times price over factor for every included line.
            documentQuantity = giftQuantity;
            documentAmount = giftAmount;
            for (int i = 0; i < documentLines.size(); i++)
            {
                PromoSaleContext.InvoiceLine line = documentLines.get(i);
                if (line.included)
                {
                    // Claims the line for this promo: a lower priority number replaces a higher
                    // one, and -1 means unclaimed. matchingLines in later promos then skips lines
                    // claimed at a lower number.
                    if (line.policyLevel == -1 || line.policyLevel > priority)
                        line.policyLevel = priority;
                    if (quantityType == 1)
                        documentQuantity += line.boxes;
                    else
                        documentQuantity += line.quantity;
                    documentAmount += line.quantity * line.price / line.factor;
                }
            }
            // No promo is returned unless the included lines, plus any accumulated quantity, add
            // up to a positive quantity.
            if (documentQuantity > 0)
            {
                Promo promo = new Promo(code, promoCode, description, actionsApply);
                promo.giftCode = giftArticleCode;
                promo.giftQuantity = giftQuantity;
                promo.giftAmount = giftAmount;
                cursor = ApiClient.database.rawQuery("select * from promo_actions where promo_code=? order by code", new String[] { promoCode });
                // Shared by all computeGift calls for this promo, so each action code computes its
                // gift only once; later actions with the same code get a gift of 0.
                HashMap<String, Boolean> positiveActions = new HashMap<String, Boolean>();
                while (cursor.moveToNext())
                {
                    // Every non-empty list must match the line.
                    String categories = cursor.getString(cursor.getColumnIndex("categories"));
                    String brands = cursor.getString(cursor.getColumnIndex("brands"));
                    String families = cursor.getString(cursor.getColumnIndex("families"));
                    String invTypes = cursor.getString(cursor.getColumnIndex("inv_types"));
                    String articles = cursor.getString(cursor.getColumnIndex("articles"));
                    // Actions that carry their own category, brand, family, inventory-type or
                    // article lists are handled here; actions without them fall to the else
                    // branch.
                    if (!ApiClient.isEmpty(categories) || !ApiClient.isEmpty(brands) || !ApiClient.isEmpty(families) || !ApiClient.isEmpty(invTypes) || !ApiClient.isEmpty(articles))
                    {
                        int action = cursor.getInt(cursor.getColumnIndex("action"));
                        if (action == 0)
                        {
                            PromoAction promoAction;
                            // Per-line actions with lists are built only on the first pass; with
                            // itemPrice set, they yield nothing.
                            if (itemPrice == null)
                            {
                                for (int i = 0; i < documentLines.size(); i++)
                                {
                                    PromoSaleContext.InvoiceLine line = documentLines.get(i);
                                    boolean matching = true;
                                    if (!ApiClient.isEmpty(categories) && !SoundPlayer.inList(line.categoryCode, categories))
                                        matching = false;
                                    if (matching)
                                    {
                                        if (!ApiClient.isEmpty(families) && !SoundPlayer.inList(line.familyCode, families))
                                            matching = false;
                                    }
                                    if (matching)
                                    {
                                        if (!ApiClient.isEmpty(brands) && !SoundPlayer.inList(line.brandCode, brands))
                                            matching = false;
                                    }
                                    if (matching)
                                    {
                                        if (!ApiClient.isEmpty(invTypes) && !SoundPlayer.inList(line.invTypeCode, invTypes))
                                            matching = false;
                                    }
                                    if (matching)
                                    {
                                        if (!ApiClient.isEmpty(articles) && !SoundPlayer.inList(line.articleCode, articles))
                                            matching = false;
                                    }
                                    if (matching)
                                    {
                                        // Each matching line gets its own action, which is added
                                        // only if applicable and if the line quantity stays within
                                        // the action's remaining maxQuantity.
                                        promoAction = new PromoAction(promo, documentQuantity, documentAmount, cursor);
                                        promoAction.computeGift(ctx, cursor, customerCode, positiveActions);
                                        if (promoAction.isApplicable())
                                        {
                                            if (line.quantity > promoAction.maxQuantity)
                                                continue;
                                            promoAction.lineIds.add(line.id);
                                            promoAction.linkedLineIds.add(line.id);
                                            promo.actions.add(promoAction);
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Other actions with lists become a single action linked to all
                            // included lines; unlike the per-line case, they fill linkedLineIds
                            // and not lineIds.
                            PromoAction promoAction = new PromoAction(promo, documentQuantity, documentAmount, cursor);
                            promoAction.computeGift(ctx, cursor, customerCode, positiveActions);
                            if (promoAction.isApplicable() && itemPrice == null)
                            {
                                for (int i = 0; i < documentLines.size(); i++)
                                {
                                    PromoSaleContext.InvoiceLine line = documentLines.get(i);
                                    if (line.included)
                                    {
                                        if (promoAction.action == 0 && line.quantity > promoAction.maxQuantity)
                                            continue;
                                        promoAction.linkedLineIds.add(line.id);
                                    }
                                }
                                // The action is kept only if at least one line passed the quantity
                                // limit.
                                if (promoAction.linkedLineIds.size() > 0)
                                    promo.actions.add(promoAction);
                            }
                        }
                    }
                    else
                    {
                        int action = cursor.getInt(cursor.getColumnIndex("action"));
                        PromoAction promoAction = new PromoAction(promo, documentQuantity, documentAmount, cursor);
                        // Action 255 is added once for the whole promo, with no gift computation
                        // and no lines.
                        if (action == 255)
                            promo.actions.add(promoAction);
                        else
                        {
                            for (int i = 0; i < documentLines.size(); i++)
                            {
                                PromoSaleContext.InvoiceLine line = documentLines.get(i);
                                if (!line.included)
                                    continue;
                                // A fresh action is built for each included line so each holds its
                                // own line ids and allocation; the first one computes the gift for
                                // its code.
                                promoAction = new PromoAction(promo, documentQuantity, documentAmount, cursor);
                                promoAction.computeGift(ctx, cursor, customerCode, positiveActions);
                                int id = line.id;
                                // On the second pass only action 0 is kept, and only for lines
                                // that carry a positive stored value in the PricedItem.
                                if (itemPrice != null && promoAction.action != 0)
                                    continue;
                                if (itemPrice != null && promoAction.action == 0)
                                {
                                    int priceIndex = itemPrice.prices.indexOfKey(id);
                                    if (priceIndex == -1)
                                        continue;
                                    double price = itemPrice.prices.valueAt(priceIndex);
                                    if (price <= 0)
                                        continue;
                                    // When the line's original quantity, now kept in amount,
                                    // exceeds the stored value by more than 0.0001, the action is
                                    // limited to that value over factor. The alternate quantity is
                                    // scaled by the same ratio; for example, a value of 6 with
                                    // factor 2 gives 3, and with quantityAlt 12 over quantity 6 it
                                    // gives an allocated amount of 6.
                                    if (line.amount > price + 0.0001)
                                    {
                                        promoAction.allocatedQuantity = ApiClient.roundScale(4, price / line.factor);
                                        if (line.quantityAlt > 0 && line.quantity > 0)
                                            promoAction.allocatedAmount = ApiClient.roundScale(4, promoAction.allocatedQuantity * line.quantityAlt / line.quantity);
                                    }
                                }
                                if (promoAction.isApplicable())
                                {
                                    promoAction.lineIds.add(id);
                                    promoAction.linkedLineIds.add(id);
                                    promo.actions.add(promoAction);
                                }
                                else if (promoAction.action != 0 && promoAction.giftValue == 0)
                                {
                                    // attach the line to the already added action with the same code
                                    String actionCode = cursor.getString(cursor.getColumnIndex("code"));
                                    // A non-discount action whose gift was already computed for
                                    // this code is not added again; its line joins the first
                                    // action with that code.
                                    PromoAction existingAction = null;
                                    for (int j = 0; j < promo.actions.size(); j++)
                                    {
                                        existingAction = promo.actions.get(j);
                                        if (!actionCode.equals(existingAction.code))
                                            existingAction = null;
                                        else
                                            break;
                                    }
                                    if (existingAction != null)
                                    {
                                        existingAction.lineIds.add(id);
                                        existingAction.linkedLineIds.add(id);
                                    }
                                }
                            }
                        }
                    }
                }
                cursor.close();
                // A promo whose every action was rejected is dropped, and the method returns null.
                if (!promo.actions.isEmpty())
                    return promo;
            }
        }
        return null;
    }
    
    /**
     * Returns indexes into documentLines, not line ids, for lines whose value for object appears
     * in the comma-separated list. Lines already claimed at a lower priority number than this
     * promo's are skipped. An unknown object leaves the value as "".
     */
    public static ArrayList<Integer> matchingLines(ArrayList<PromoSaleContext.InvoiceLine> documentLines, String object, String list, int priority)
    {
        ArrayList<Integer> lineIds = new ArrayList<Integer>();
        String[] objects = list == null ? new String[0] : list.split(",");
        for (int i = 0; i < documentLines.size(); i++)
        {
            PromoSaleContext.InvoiceLine line = documentLines.get(i);
            if (line.policyLevel != -1 && priority > line.policyLevel)
                continue;
            String value = "";
            // Reads the column named after the 13-character "ArticleModel." prefix from the line's
            // article row; a failing query sets the value to null.
            if (object.indexOf("ArticleModel.") == 0)
            {
                try
                {
                    value = DatabaseHelper.queryString("select \"" + object.substring(13) + "\" from articles where code=?", new String[] { line.articleCode });
                }
                catch (Exception ex)
                {
                    value = null;
                }
            }
            else if ("articles".equals(object))
                value = line.articleCode;
            else if ("categories".equals(object))
                value = line.categoryCode;
            else if ("subcategories".equals(object))
                value = line.subcategoryCode;
            else if ("brands".equals(object))
                value = line.brandCode;
            else if ("families".equals(object))
                value = line.familyCode;
            else if ("inv_types".equals(object))
                value = line.invTypeCode;
            else if ("article_priorities".equals(object))
                value = String.valueOf(line.articlePriority);
            if (SoundPlayer.inArray(value, objects))
                lineIds.add(i);
        }
        return lineIds;
    }
    
    /**
     * Display form of the comparison codes used by checkAmountRange and checkTotalRange; for the
     * interval codes 6 to 9, a parenthesis marks an excluded bound and a bracket an included one.
     */
    public static String operatorSymbol(int operator)
    {
        switch (operator)
        {
            case 2:
                return "<=";
            case 1:
                return "<";
            case 3:
                return "=";
            case 5:
                return ">";
            case 4:
                return ">=";
            case 6:
                return "(..)";
            case 7:
                return "(..]";
            case 8:
                return "[..)";
            case 9:
                return "[..]";
            default:
                return "?";
        }
    }
    
    /**
     * Builds a readable text for a condition's value list. Objects named in the exclusion test,
     * and any dotted object, return the raw list.
     */
    public static String describeValues(Context ctx, String object, String values)
    {
        if (!"article_priorities".equals(object) && !"customer_addresses".equals(object) && !"sale_channels".equals(object) && object.indexOf('.') == -1)
        {
            StringBuilder result = new StringBuilder();
            String[] vs = values.split(",");
            ArrayList<Object> args = new ArrayList<Object>();
            // Users and roles are shown as their codes, joined by ", ".
            if ("users".equals(object) || "roles".equals(object))
            {
                for (int i = 0; i < vs.length; i++)
                {
                    if (i > 0)
                        result.append(", ");
                    result.append(vs[i]);
                }
            }
            else if ("day_of_week".equals(object))
            {
                for (int i = 0; i < vs.length; i++)
                {
                    if (i > 0)
                        result.append(", ");
                    try
                    {
                        // Weekday numbers become names, and entries that do not parse are left
                        // out, though their separator is still added.
                        int dayOfWeek = Integer.parseInt(vs[i]);
                        result.append(ApiClient.weekdayName(dayOfWeek));
                    }
                    catch (Exception ex)
                    {

                    }
                }
            }
            else
            {
                StringBuilder sql = new StringBuilder("select code,");
                // Every geographic object reads from geo_areas; any other object is used directly
                // as the table name, and customers read the configured name column in place of
                // description.
                boolean geoArea = "countries".equals(object) || "provinces".equals(object) || "cities".equals(object) || "cantons".equals(object) || "districts".equals(object) || "geo_areas".equals(object);
                sql.append(("customers".equals(object) ? UserSession.getInstance(ctx).settings.getCustomerNameColumn() : "description")).append(" from ");
                if (geoArea)
                    sql.append("geo_areas");
                else
                    sql.append(object);
                sql.append(" where code in (");
                for (int i = 0; i < vs.length; i++)
                {
                    if (i > 0)
                        sql.append(",");
                    sql.append("?");
                    args.add(vs[i]);
                }
                sql.append(")");
                Cursor cursor = ApiClient.database.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
                // Each found row renders as "name <strong>code</strong>", in cursor order rather
                // than list order; codes with no row are left out.
                while (cursor.moveToNext())
                {
                    if (result.length() > 0)
                        result.append(", ");
                    result.append(cursor.getString(1));
                    result.append(" <strong>");
                    result.append(cursor.getString(0));
                    result.append("</strong>");
                }
                cursor.close();
            }
            return result.toString();
        }
        else
            return values;
    }
    
    /**
     * Checks the combined subtotal of the indexed lines, plus accountsAmount, against the
     * operator. Operator 0 and unknown codes pass. For example, subtotals 10.5 and 4.5 plus 5 give
     * 20, which passes operator 8 with bounds 20 and 30.
     */
    public static boolean checkAmountRange(ArrayList<PromoSaleContext.InvoiceLine> lines, ArrayList<Integer> lineIds, int operator, double value1, double value2, double accountsAmount)
    {
        if (operator == 0)
            return true;
        for (int i = 0; i < lineIds.size(); i++)
            accountsAmount += lines.get(lineIds.get(i)).subtotal;
        // The sum is rounded to 4 decimals before comparison, so floating-point drift does not
        // break the equality case.
        accountsAmount = ApiClient.roundScale(4, accountsAmount);
        switch (operator)
        {
            case 2:
                return accountsAmount <= value1;
            case 1:
                return accountsAmount < value1;
            case 3:
                return !(accountsAmount != value1);
            case 5:
                return accountsAmount > value1;
            case 4:
                return accountsAmount >= value1;
            case 6:
                return accountsAmount > value1 && accountsAmount < value2;
            case 7:
                return accountsAmount > value1 && accountsAmount <= value2;
            case 8:
                return accountsAmount >= value1 && accountsAmount < value2;
            case 9:
                return accountsAmount >= value1 && accountsAmount <= value2;
            default:
                return true;
        }
    }
    
    /**
     * Same comparison as checkAmountRange but on quantity, or on boxes when quantityType is 1,
     * starting from accountsQuantity. When allocation is given and an at-most (2) or equal (3)
     * check fails, remaining is set to value1 for readPromo to spread over the lines.
     */
    public static boolean checkTotalRange(ArrayList<PromoSaleContext.InvoiceLine> lines, ArrayList<Integer> lineIds, int operator, int quantityType, double value1, double value2, double accountsQuantity, PricedItem.Allocation allocation)
    {
        if (operator == 0)
            return true;
        double quantity = accountsQuantity;
        for (int i = 0; i < lineIds.size(); i++)
        {
            PromoSaleContext.InvoiceLine line = lines.get(lineIds.get(i));
            if (quantityType == 1)
                quantity += line.boxes;
            else
                quantity += line.quantity;
        }
        quantity = ApiClient.roundScale(4, quantity);
        switch (operator)
        {
            case 2:
                boolean result = quantity <= value1;
                if (!result && allocation != null)
                    allocation.remaining = value1;
                return result;
            case 1:
                return quantity < value1;
            case 3:
                result = !(quantity != value1);
                if (!result && allocation != null)
                    allocation.remaining = value1;
                return result;
            case 5:
                return quantity > value1;
            case 4:
                return quantity >= value1;
            case 6:
                return quantity > value1 && quantity < value2;
            case 7:
                return quantity > value1 && quantity <= value2;
            case 8:
                return quantity >= value1 && quantity < value2;
            case 9:
                return quantity >= value1 && quantity <= value2;
            default:
                return true;
        }
    }

    /**
     * Filled from the promos row's _id column.
     */
    public final int rowId;
    public final String code;
    public final String description;
    /**
     * Copied from the promos row and not read inside this class.
     */
    public final int actionsApply;
    /**
     * Filled by readPromo; an empty list makes readPromo discard the promo.
     */
    public final ArrayList<PromoAction> actions = new ArrayList<PromoAction>();
    /**
     * Set only when a matched line condition has an accumulated customer row; otherwise the code
     * is null and the figures 0.
     */
    public String giftCode;
    public double giftQuantity;
    public double giftAmount;

    public Promo(int rowId, String code, String description, int actionsApply)
    {
        this.rowId = rowId;
        this.code = code;
        this.description = description;
        this.actionsApply = actionsApply;
    }

    /**
     * One action of a promo as applied to the current document: it holds the promo_actions row
     * values, the document totals it was computed from, and the line ids it affects. Its gift and
     * limits are set by computeGift.
     */
    public static final class PromoAction
    {
        public final Promo promo;
        public final String code;
        public final int action;
        public final String categories;
        public final String brands;
        public final String families;
        public final String invTypes;
        public final String articles;
        public final int discountType;
        public final double originalDiscount;
        public double discountAmount;
        public final double quantity;
        public final double amount;
        public final int priceFilter;
        public final double priceValue;
        /**
         * lineIds holds the lines the action applies to directly; linkedLineIds also holds lines
         * that are only linked, as for group actions that never fill lineIds.
         */
        public final ArrayList<Integer> lineIds = new ArrayList<Integer>();
        public final ArrayList<Integer> linkedLineIds = new ArrayList<Integer>();
        /**
         * Each of the four inventory limits is -1 when its column is null, which computeGift
         * treats as no limit.
         */
        public final double inventory;
        public final double inventoryAmount;
        public final double inventoryPerCustomer;
        public final double inventoryAmountPerCustomer;
        public final double inventoryUsed;
        public final double inventoryAmountUsed;
        public double giftValue;
        public double maxQuantity;
        public double maxAmount;
        public String notes;
        public double allocatedQuantity;
        public double allocatedAmount;

        /**
         * Reads every column of a promo_actions row. price_filter and price_value default to 0
         * when the row has no such column, but the other columns must exist.
         */
        public PromoAction(Promo promo, double quantity, double amount, Cursor promoDataRow)
        {
            this.promo = promo;
            inventory = promoDataRow.isNull(promoDataRow.getColumnIndex("inventory")) ? -1 : promoDataRow.getDouble(promoDataRow.getColumnIndex("inventory"));
            inventoryAmount = promoDataRow.isNull(promoDataRow.getColumnIndex("inventory_amount")) ? -1 : promoDataRow.getDouble(promoDataRow.getColumnIndex("inventory_amount"));
            inventoryPerCustomer = promoDataRow.isNull(promoDataRow.getColumnIndex("inventory_per_customer")) ? -1 : promoDataRow.getDouble(promoDataRow.getColumnIndex("inventory_per_customer"));
            inventoryAmountPerCustomer = promoDataRow.isNull(promoDataRow.getColumnIndex("inventory_amount_per_customer")) ? -1 : promoDataRow.getDouble(promoDataRow.getColumnIndex("inventory_amount_per_customer"));
            inventoryUsed = promoDataRow.getDouble(promoDataRow.getColumnIndex("inventory_used"));
            inventoryAmountUsed = promoDataRow.getDouble(promoDataRow.getColumnIndex("inventory_amount_used"));
            code = promoDataRow.getString(promoDataRow.getColumnIndex("code"));
            action = promoDataRow.getInt(promoDataRow.getColumnIndex("action"));
            categories = promoDataRow.getString(promoDataRow.getColumnIndex("categories"));
            brands = promoDataRow.getString(promoDataRow.getColumnIndex("brands"));
            families = promoDataRow.getString(promoDataRow.getColumnIndex("families"));
            invTypes = promoDataRow.getString(promoDataRow.getColumnIndex("inv_types"));
            articles = promoDataRow.getString(promoDataRow.getColumnIndex("articles"));
            discountType = promoDataRow.getInt(promoDataRow.getColumnIndex("discount_type"));
            // originalDiscount keeps the row value; discountAmount starts equal to it but is set
            // to 0 by computeGift when the amount limit is used up.
            originalDiscount = discountAmount = promoDataRow.getDouble(promoDataRow.getColumnIndex("discount"));
            priceFilter = promoDataRow.getColumnIndex("price_filter") == -1 ? 0 : promoDataRow.getInt(promoDataRow.getColumnIndex("price_filter"));
            priceValue = promoDataRow.getColumnIndex("price_value") == -1 ? 0 : promoDataRow.getDouble(promoDataRow.getColumnIndex("price_value"));
            this.quantity = quantity;
            this.amount = amount;
        }

        /**
         * Sets giftValue, maxQuantity and maxAmount for this action. The gift is computed only for
         * the first action of each code in positiveActions, then capped by the per-customer and
         * overall inventory left. Action 0 always gets a gift of 0.
         */
        public final void computeGift(Context ctx, Cursor promoDataRow, String customerCode, HashMap<String, Boolean> positiveActions)
        {
            if (action == 0)
                giftValue = 0;
            else
            {
                boolean compute;
                // Later actions sharing a code get 0, which makes them not applicable and lets
                // readPromo attach their lines to the first one.
                if (positiveActions.containsKey(code))
                    compute = false;
                else
                {
                    compute = true;
                    positiveActions.put(code, true);
                }
                if (compute)
                {
                    double giftQty = promoDataRow.getDouble(promoDataRow.getColumnIndex("gift"));
                    double giftQtyInterval = promoDataRow.getDouble(promoDataRow.getColumnIndex("gift_base"));
                    double giftFrom = promoDataRow.getDouble(promoDataRow.getColumnIndex("gift_from"));
                    // A zero gift_base gives the flat gift quantity; otherwise the gift scales
                    // with the document quantity, or with amount for action 2, measured from
                    // gift_from.
                    if (giftQtyInterval == 0)
                        giftValue = giftQty;
                    else
                    {
                        try
                        {
                            int roundingScale = UserSession.getInstance(ctx).settings.getInt(0, "PROMOS.GIFT_ROUNDING.SCALE");
                            double quantity = action == 2 ? amount : this.quantity;
                            quantity = Math.max(quantity, 0);
                            boolean floor = UserSession.getInstance(ctx).settings.getBoolean("PROMOS.GIFT.FLOOR", false);
                            if (floor)
                            {
                                // Floor mode counts whole steps: quantity 25, gift_from 0,
                                // gift_base 10 and gift 2 give 2.5 steps, floored to 2, so the
                                // gift is 4. A fraction above 0.99999999 is first rounded up so
                                // the floor does not lose a whole step.
                                giftValue = (quantity - giftFrom) / giftQtyInterval;

                                if (UserSession.getInstance(ctx).settings.getBoolean("PROMOS.GIFT.ROUND_UP_99999999", true))
                                {
                                    double fraction = giftValue - Math.floor(giftValue);
                                    if (fraction > 0.99999999d)
                                        giftValue = ApiClient.roundWithMode(giftValue, 8, "up");
                                }

                                giftValue = giftQty * Math.floor(giftValue);
                            }
                            else
                                giftValue = (quantity - giftFrom) * giftQty / giftQtyInterval;

                            // Proportional mode would give 5 for the same numbers. Either result
                            // is rounded at the configured scale, up only when its fraction
                            // exceeds 0.9999 and down otherwise; any error sets the gift to 0.
                            double fraction = giftValue - Math.floor(giftValue);
                            if (fraction > 0.9999)
                                giftValue = ApiClient.roundWithMode(giftValue, roundingScale, "up");
                            else
                                giftValue = ApiClient.roundWithMode(giftValue, roundingScale, "down");
                        }
                        catch (Exception ex)
                        {
                            giftValue = 0;
                        }
                    }
                }
                else
                    giftValue = 0;
            }
            giftValue = Math.max(giftValue, 0);
            // Reads what this customer has already used of the action; missing rows or null
            // columns count as 0.
            Cursor cursor = ApiClient.database.rawQuery("select quantity,amount from promo_actions_in_customers where promo_code=? and promo_action_code=? and customer_code=?", new String[] { promo.code, code, customerCode });
            double usedQuantity = 0;
            double usedAmount = 0;
            if (cursor.moveToNext())
            {
                if (!cursor.isNull(0))
                    usedQuantity = cursor.getDouble(0);
                if (!cursor.isNull(1))
                    usedAmount = cursor.getDouble(1);
            }
            cursor.close();
            // Limits default to 1000000. The per-customer limit minus usage applies first, then it
            // is lowered to the overall stock minus overall usage. For example, a per-customer
            // limit of 10 with 3 used, and stock of 100 with 95 used, gives 5.
            maxQuantity = 1000000;
            if (inventoryPerCustomer != -1)
                maxQuantity = inventoryPerCustomer - usedQuantity;
            if (inventory != -1)
                maxQuantity = Math.min(maxQuantity, inventory - inventoryUsed);
            maxAmount = 1000000;
            if (inventoryAmountPerCustomer != -1)
                maxAmount = inventoryAmountPerCustomer - usedAmount;
            if (inventoryAmount != -1)
                maxAmount = Math.min(maxAmount, inventoryAmount - inventoryAmountUsed);
            // The gift never exceeds the quantity still available, and an exhausted amount limit
            // cancels both the gift and the discount.
            if (maxQuantity < giftValue)
                giftValue = maxQuantity;
            if (maxAmount <= 0)
            {
                giftValue = 0;
                discountAmount = 0;
            }
        }

        /**
         * Appends " and field in (?,?...)" with one placeholder and argument per comma-separated
         * part; "a,b" adds two arguments.
         */
        public static void appendInClause(String list, String fieldName, StringBuilder sql, ArrayList<Object> args)
        {
            String[] parts = list.split(",");
            sql.append(" and ").append(fieldName).append(" in (");
            for (int i = 0; i < parts.length; i++)
            {
                if (i > 0)
                    sql.append(",");
                sql.append("?");
                args.add(parts[i]);
            }
            sql.append(")");
        }

        public final boolean isApplicable()
        {
            // A discount action needs a discount above 0 and at most 100, with both limits still
            // positive; any other action only needs a positive gift.
            if (action == 0)
                return discountAmount > 0 && discountAmount <= 100 && maxQuantity > 0 && maxAmount > 0;
            else
                return giftValue > 0;
        }

        /**
         * Only the action code is shown, so two actions with the same code print the same.
         */
        @Override
        public final String toString()
        {
            return code;
        }
    }
}
