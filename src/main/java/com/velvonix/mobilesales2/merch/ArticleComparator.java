/*
 * Orders InventoryEditActivity summary rows by article code, as used to sort the stock-difference
 * printout; when either code is null the pair compares as equal.
 */
package com.velvonix.mobilesales2.merch;

import java.util.Comparator;

public final class ArticleComparator implements Comparator {

    @Override
    public final int compare(Object article1, Object article2) {

        InventoryEditActivity.SummaryRow summaryRow1 = (InventoryEditActivity.SummaryRow)article1, summaryRow2 = (InventoryEditActivity.SummaryRow)article2;

        if (summaryRow1.code != null && summaryRow2.code != null)
            return summaryRow1.code.compareTo(summaryRow2.code);
        else
            return 0;
    }

}
