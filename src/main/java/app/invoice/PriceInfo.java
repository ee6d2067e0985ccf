package app.invoice;

/**
 * One article_prices row as Article.getPriceInfo reads it. found stays false when no row matches.
 */
public final class PriceInfo {
    public boolean found;
    public double value;
    public double maxDiscountPercent;
    public double valueLowLimitPercent;
    public double valueHighLimitPercent;
    public int type;
}
