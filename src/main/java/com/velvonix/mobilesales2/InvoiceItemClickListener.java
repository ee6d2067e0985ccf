/*
 * Handles a tap on an article suggestion in the invoice editor. It starts a new invoice line
 * holding the article and unit codes and makes it the document's current line. It then either asks
 * for a storage, when the document uses several storages, or opens dialog 8102 and clears the
 * search field.
 */
package com.velvonix.mobilesales2;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import app.invoice.LineBuilder;

import app.invoice.scan.InvoiceLineDialogs;

public final class InvoiceItemClickListener implements AdapterView.OnItemClickListener {
    public final InvoiceEditActivity invoiceActivity;

    public InvoiceItemClickListener(InvoiceEditActivity invoiceActivity) {
        this.invoiceActivity = invoiceActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter's items are expected to be ArticleSuggestion objects; any other item type
        // makes this cast throw ClassCastException.
        InvoiceEditActivity.ArticleSuggestion article
                = (InvoiceEditActivity.ArticleSuggestion) adapterView.getItemAtPosition(i);

        InvoiceEditActivity activity = invoiceActivity;
        InvoiceLineDialogs document = activity.document;

        LineBuilder line = new LineBuilder(document, (Cursor) null);
        line.putString("article_code", article.code);
        line.putString("unit_code", article.unitCode);
        // currentLine is set before either branch runs, so both the storage choice and the dialog
        // continue with this line.
        document.currentLine = line;

        if (activity.document.multiStorage) {
            InvoiceEditActivity.chooseStorage(activity);
        }
        else {
            activity.showDialog(8102);
            activity.searchView.setText("");
        }
    }
}
