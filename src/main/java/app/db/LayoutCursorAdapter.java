/*
 * Binds rows of a loader-supplied cursor to views inflated from one layout and also serves as the
 * loader callbacks that produce that cursor. Subclasses write the query text and its arguments in
 * buildSelection; onCreateLoader turns them into a CursorLoader, and onLoadFinished calls the
 * onDataChanged hook and then swaps the result in. The adapter starts without a cursor and drops
 * it again on loader reset.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

public abstract class LayoutCursorAdapter extends CursorAdapter implements LoaderManager.LoaderCallbacks<Cursor> {
    public final Context context;
    public final int layoutRes;

    public LayoutCursorAdapter(Context context, int layoutRes) {
        // Starts with a null cursor until the first load finishes; the flag registers a content
        // observer on each cursor swapped in.
        super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
        this.layoutRes = layoutRes;
        this.context = context;
    }

    public void onDataChanged() {

    };

    public abstract void buildSelection(StringBuilder b, ArrayList args);

    @Override public final View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(layoutRes, parent, false);
        bindView(view, context, cursor);
        return view;
    }

    @Override public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        StringBuilder b = new StringBuilder();
        ArrayList args = new ArrayList();
        buildSelection(b, args);
        // Every argument is stored into a String array, so buildSelection must add only strings or
        // toArray throws ArrayStoreException.
        return new CursorLoader(context, b.toString(), (String[]) args.toArray(new String[args.size()]));
    }

    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        onDataChanged();
        // swapCursor leaves the old cursor open; CursorLoader closes cursors it replaces.
        swapCursor(cursor);
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference; the loader closes the cursor itself in onReset.
        swapCursor(null);
    }
}
