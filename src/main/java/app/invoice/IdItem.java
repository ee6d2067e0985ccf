/*
 * Pairs an integer id with a display label for Android list widgets. queryItems fills a list from
 * a database query, createSpinnerAdapter wraps that list for a spinner, and indexOfId finds where
 * an id sits in it so a row can be preselected.
 */
package app.invoice;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import app.db.ApiClient;

import java.util.ArrayList;

public final class IdItem {
    public int id;
    public String label;
    public String tag;

    public IdItem(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public static ArrayAdapter createSpinnerAdapter(int layout, Context context, ArrayList items) {
        ArrayAdapter adapter = new ArrayAdapter(context, layout, items);
        if (layout == android.R.layout.simple_spinner_item) {
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        return adapter;
    }

    /**
     * The query must return the id as its first column and the label as its second.
     */
    public static ArrayList queryItems(String query, String[] queryArgs) {
        ArrayList items = new ArrayList();
        Cursor cursor = ApiClient.database.rawQuery(query, queryArgs);
        while (cursor.moveToNext()) {
            items.add(new IdItem(cursor.getInt(0), cursor.getString(1)));
        }
        cursor.close();
        return items;
    }

    /**
     * Returns the first position holding the id, or -1 when none does.
     */
    public static int indexOfId(ArrayList items, int id) {
        for (int i = 0; i < items.size(); i++) {
            if (((IdItem) items.get(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * ArrayAdapter shows each item through toString, so the label is what appears in the list.
     */
    @Override
    public final String toString() {
        return this.label;
    }
}
