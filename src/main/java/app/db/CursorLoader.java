package app.db;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import androidx.lifecycle.LiveData;

public final class CursorLoader extends r.a_2<Cursor> {
    public final String selection;
    public final String[] selectionArgs;

    public Cursor cursor;

    /**
     * Hands a new cursor to the registered listener and closes the cursor it replaces.
     */
    public final void e(Cursor cursor) {
        if (e) {
            // The result is no longer wanted: release it
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // The previous cursor is kept until the new one has been handed on.
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;

        if (c) {
            r.b_2.a_2<Cursor> listener = b;
            if (listener != null) {
                q.b_2.a_2 loaderInfo = (q.b_2.a_2) listener;
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    loaderInfo.h(cursor);
                } else {
                    // Off the main thread: store the value and post it once
                    boolean postTask;
                    synchronized (loaderInfo.a_5) {
                        // Posts only when the slot held LiveData.j before this write. Further
                        // calls before the post runs just overwrite the value.
                        postTask = loaderInfo.e == LiveData.j;
                        loaderInfo.e = cursor;
                    }
                    if (postTask) {
                        a.a_2.l().m(loaderInfo.i);
                    }
                }
            }
        }
        // Skips the delivered cursor itself and one that is already closed.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    public CursorLoader(Context context, String selection, String[] selectionArgs) {
        super(context);
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }
}
