package app.invoice;

import android.util.SparseArray;

/**
 * Adds int-keyed prices and a unit to what Promo holds.
 */
public final class PricedItem extends Promo {
    public final SparseArray<Double> prices;
    public String unit;

    public static final class PriceEntry {
        public Double amount;
    }

    /** Quantity still to spread over the matching lines; null until a quantity test sets it. */
    public static final class Allocation {
        public Double remaining;
    }

    public PricedItem(int quantity, String code, String label, int bonus, int index) {
        super(quantity, code, label, bonus);
        this.prices = new SparseArray<>();
    }
}
