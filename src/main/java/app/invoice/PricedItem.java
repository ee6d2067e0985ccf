package app.invoice;

import android.util.SparseArray;

/**
 * Adds int-keyed prices and a unit to what PromoResolver holds.
 */
public final class PricedItem extends PromoResolver {
    public final SparseArray<Double> prices;
    public String unit;

    public static final class PriceEntry {
        public Double amount;
    }

    public PricedItem(int quantity, String code, String label, int bonus, int index) {
        super(quantity, code, label, bonus);
        this.prices = new SparseArray<>();
    }
}
