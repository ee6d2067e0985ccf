package app.db;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.ArrayList;

/**
 * Rows come from a loader. The adapter holds no cursor until the first delivery.
 */
public abstract class LayoutCursorAdapter extends CursorAdapter implements q.a_2.a_3<Cursor> {
    public final Context context;
    public final int layoutRes;

    public LayoutCursorAdapter(Context context, int layoutRes) {
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        this.layoutRes = layoutRes;
        this.context = context;
    }

    public void onDataChanged() {

    };

    /**
     * Subclasses append the selection text to b and its arguments to args.
     */
    public abstract void buildSelection(StringBuilder b, ArrayList args);

    @Override public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        bindView(view, context, cursor);
        return view;
    }

    @Override public void a(r.b_2<Cursor> loader, Cursor cursor) {
        // Runs before the swap, so it still sees the old cursor installed.
        onDataChanged();
        // swapCursor leaves the old cursor open; CursorLoader closes it.
        swapCursor(cursor);
    }
}
