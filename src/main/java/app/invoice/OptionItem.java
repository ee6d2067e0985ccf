/*
 * Represents a selectable option with a string code, a display label, an optional tag and a
 * numeric value, built from database rows or JSON objects. The static helpers load lists of
 * options, wrap them in spinner adapters, find an option's position by code and collect labels
 * into a CharSequence array. findDiscount in DiscountRule also returns its result in this type,
 * carrying the discount in value.
 */
package app.invoice;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import app.db.ApiClient;

import com.velvonix.mobilesales2.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OptionItem {
    public String code;
    public String label;
    public String tag;
    public double value;

    public OptionItem(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public OptionItem(JSONObject jsonObject) throws JSONException {
        // Falls back to "id" / "name" when "code" / "description" are absent
        String str = "code";
        // When neither key exists the code becomes an empty string; the label below follows the
        // same rule.
        this.code = jsonObject.has(str) ? jsonObject.getString(str) : (jsonObject.has("id") ? jsonObject.getString("id") : "");
        str = "description";
        this.label = jsonObject.has(str) ? jsonObject.getString(str) : (jsonObject.has("name") ? jsonObject.getString("name") : "");
    }

    public static ArrayAdapter createSpinnerAdapter(int layout, Context context, List items) {
        ArrayAdapter adapter = new ArrayAdapter(context, layout, items);
        int dropLayout = android.R.layout.simple_spinner_dropdown_item;
        // Only these two layouts get the standard drop-down layout; for any other layout the
        // adapter keeps using the given layout for its drop-down rows as well.
        if (layout != R.layout.spinner_small_text && layout != android.R.layout.simple_spinner_item) {
            return adapter;
        }
        adapter.setDropDownViewResource(dropLayout);
        return adapter;
    }

    /**
     * Every element must be a JSON object; any other element makes getJSONObject throw, and no
     * list is returned.
     */
    public static ArrayList fromJsonArray(JSONArray jsonArray) throws JSONException {
        ArrayList list = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(new OptionItem((JSONObject) jsonArray.getJSONObject(i)));
        }
        return list;
    }

    public static ArrayList queryItems(String sql, String[] bindArgs) {
        ArrayList list = new ArrayList();
        Cursor cursor = ApiClient.database.rawQuery(sql, bindArgs);
        // getColumnIndex gives -1 when the query has no such column, so value and tag are filled
        // only for queries that select columns with those names; code and label always come from
        // columns 0 and 1.
        int valueColumn = cursor.getColumnIndex("value");
        int tagColumn = cursor.getColumnIndex("tag");
        while (cursor.moveToNext()) {
            OptionItem item = new OptionItem(cursor.getString(0), cursor.getString(1));
            if (valueColumn != -1) {
                item.setValue(cursor.getDouble(valueColumn));
            }
            if (tagColumn != -1) {
                item.tag = cursor.getString(tagColumn);
            }
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * A null code matches the first item whose code ApiClient.isEmpty accepts; otherwise the codes
     * must be equal. Returns -1 when nothing matches.
     */
    public static int indexOfCode(String code, List items) {
        for (int i = 0; i < items.size(); i++) {
            OptionItem item = (OptionItem) items.get(i);
            if (code == null) {
                if (ApiClient.isEmpty(code) && ApiClient.isEmpty(item.code)) {
                    return i;
                }
            } else if (code.equals(item.code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same lookup as indexOfCode, but over the items an adapter holds, with the arguments in the
     * opposite order.
     */
    public static int indexOfCodeInAdapter(ArrayAdapter<OptionItem> adapter, String code) {
        for (int i = 0; i < adapter.getCount(); i++) {
            String itemCode = adapter.getItem(i).code;
            if (code == null) {
                if (ApiClient.isEmpty(itemCode)) {
                    return i;
                }
            } else if (code.equals(itemCode)) {
                return i;
            }
        }
        return -1;
    }

    public static CharSequence[] toLabels(List items) {
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Labels that ApiClient.isEmpty accepts are replaced by an empty string; the array
            // keeps the list's order and size.
            CharSequence label = ApiClient.isEmpty(((OptionItem) items.get(i)).label) ? "" : ((OptionItem) items.get(i)).label;
            labels[i] = label;
        }
        return labels;
    }

    /**
     * The tag is stored as the decimal text of the int, so 7 becomes "7".
     */
    public final void setTag(int tag) {
        this.tag = String.valueOf(tag);
    }

    public final void setValue(double value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
