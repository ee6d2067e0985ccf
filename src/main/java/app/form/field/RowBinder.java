/*
 * Gives each ListField row a label view in the field's list layout. Rows are added by appending an
 * inflated view that shows the row's HTML label. That view is tagged with the IdItem and opens the
 * edit dialog when clicked. Update and removal find the view by its tag and act on it, and a bound
 * row is handled the same way as an added one.
 */
package app.form.field;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.db.ApiClient;
import app.invoice.IdItem;
import com.velvonix.mobilesales2.R;

/**
 * Wires individual ListField rows to corresponding labels in the container.
 */
public final class RowBinder extends ListField.RowCallbacks {
    public final ListField owner;

    public RowBinder(ListField owner) {
        this.owner = owner;
    }

    @Override
    public final void onRowAdded(IdItem item) {
        LayoutInflater inflater = LayoutInflater.from(owner.context);
        View rowView = inflater.inflate(R.layout.form_list_item_row, null);
        TextView textView = (TextView) rowView.findViewById(R.id.commentView);
        textView.setText(ApiClient.fromHtml(item.label.toString()));
        rowView.setTag(item);
        rowView.setOnClickListener(owner.rowClickListener);
        // New views are appended after the views already there. After a reload, newest rows come
        // first and later additions go to the bottom.
        owner.listLayout.addView(rowView);
    }

    @Override
    public final void onRowBound(ListField owner, IdItem item, Cursor cursor) {
        // Binding needs nothing from the cursor and just adds the view.
        onRowAdded(item);
    }

    @Override
    public final void onRowUpdated(IdItem item) {
        for (int i = 0; i < owner.listLayout.getChildCount(); i++) {
            View child = owner.listLayout.getChildAt(i);
            // Views are matched by identity, so the same IdItem object kept in the rows list must
            // be passed. Only the first match is changed.
            if (child.getTag() == item) {
                TextView textView = (TextView) child.findViewById(R.id.commentView);
                textView.setText(ApiClient.fromHtml(item.label.toString()));
                break;
            }
        }
    }

    @Override
    public final void onRowRemoved(IdItem item) {
        for (int i = 0; i < owner.listLayout.getChildCount(); i++) {
            View child = owner.listLayout.getChildAt(i);
            if (child.getTag() == item) {
                // The first view tagged with this item is removed. If none matches, the layout is
                // left unchanged.
                owner.listLayout.removeView(child);
                break;
            }
        }
    }
}
