/*
 * Cursor adapter for the list screen that hands each decision to its activity. The activity
 * supplies the selection and parameters, binds each row, and sees each loaded cursor before the
 * base class handles it.
 */
package com.velvonix.mobilesales2;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import java.util.ArrayList;

import app.db.LayoutCursorAdapter;
import androidx.loader.content.Loader;

public final class DatabaseListAdapter extends LayoutCursorAdapter {

	public final DatabaseListActivity activity;

	/**
	 * @param layoutId is an identifier for the layout of items in the list.
	 */
	public DatabaseListAdapter(DatabaseListActivity activity, Context context, int layoutId) {
		super(context, layoutId);
		this.activity = activity;
	}

	@Override
	public final void buildSelection(StringBuilder selection, ArrayList params) {
		activity.onBuildSummary(selection, params);
	}

	public final void bindView(View v, Context c, Cursor cursor) {
		try {
			// A NullPointerException during binding is swallowed, so the row stays partly bound
			// instead of crashing the list.
			activity.bindItem(v, cursor);
		} catch (NullPointerException e) {
			// Binding errors are ignored
		}
	}

	@Override
	public final void onDataChanged() {}

	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The activity sees the new cursor before the base class handles the load.
		activity.onDataLoaded(cursor);
		super.onLoadFinished(loader, cursor);
	}

}
