package app.invoice;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * Row read by column position from a {@link android.database.Cursor}.
 */
public final class SummaryRow {
    public final double balance;
    public final int idValue;
    public final boolean active;
    public final String name;
    public final String label;
    public final double creditLimit;

    /**
     * Columns are read by position, so the query must select balance, id, active flag, name, label
     * and credit limit in that order. active is true only for 1.
     */
    public SummaryRow(Cursor c) {
        this.balance = c.getDouble(0);
        this.idValue = c.getInt(1);
        this.active = (c.getInt(2) == 1);
        this.name = c.getString(3);
        this.label = c.getString(4);
        this.creditLimit = c.getDouble(5);
    }

    /** Returns the first row whose idValue equals {@code id}, or null. */
    public static SummaryRow findById(ArrayList<SummaryRow> rows, int id) {
        for (SummaryRow r : rows) if (r.idValue == id) return r;
        return null;
    }
}
