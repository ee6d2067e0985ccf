/*
 * Loads a query result on a background thread for the androidx loader framework and manages the
 * cursor it hands out. The framework calls loadInBackground, then deliverResult, which stores the
 * new cursor, passes it on while started and closes the one it replaced. onStartLoading redelivers
 * a held cursor and reloads when content changed or nothing is held, while cancel and reset close
 * the cursors they see.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

public final class CursorLoader extends AsyncTaskLoader<Cursor> {
    public final String selection;
    public final String[] selectionArgs;

    /**
     * Last delivered cursor; this loader closes it when a different one replaces it or on reset.
     */
    public Cursor cursor;

    /**
     * Hands a new cursor to the registered listener and closes the cursor it replaces.
     */
    @Override
    public final void deliverResult(Cursor cursor) {
        if (isReset()) {
            // The result is no longer wanted: release it
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // Closed only when a different, still-open cursor replaced it, so redelivering the same
        // cursor from onStartLoading does not close the one just handed out.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    public CursorLoader(Context context, String selection, String[] selectionArgs) {
        super(context);
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    public final Cursor loadInBackground() {
        Cursor cursor = ApiClient.database.rawQuery(selection, selectionArgs);
        if (cursor != null) {
            // Fills the window here, off the main thread.
            cursor.getCount();
        }
        return cursor;
    }

    @Override
    protected final void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // takeContentChanged also clears the flag, so one change causes one reload.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    public final void onCanceled(Cursor cursor) {
        // A result that finished after cancellation is never delivered, so it is closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected final void onReset() {
        super.onReset();
        // If a load still finishes, deliverResult sees isReset and closes its cursor.
        cancelLoad();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
