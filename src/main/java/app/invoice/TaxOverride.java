package app.invoice;

/**
 * A document's replacement for one tax code (from tax_replacements): its label, rate, tax slot
 * and whether the rate is a percentage.
 */
public final class TaxOverride {
    public final String label;
    public final double value;
    public final int index;
    public final boolean percentage;

    public TaxOverride(String label, double value, int index, boolean percentage) {
        this.label = label;
        this.value = value;
        this.index = index;
        this.percentage = percentage;
    }
}
