/*
 * Stand-in for com.mobeta.android.dslv.DragSortListView of the DragSortListView library (not served
 * by Maven Central): a ListView whose rows are reordered by a drag that ends with a drop. It keeps
 * the drop and remove listeners and hands them the positions; it draws no floating row.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	/** What a drag shows while it moves; the stand-in shows nothing. */
	public interface FloatViewManager {
	}

	private DropListener dropListener;
	private RemoveListener removeListener;
	private FloatViewManager floatViewManager;
	private boolean dragEnabled = true;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	public void setFloatViewManager(FloatViewManager manager) {
		floatViewManager = manager;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	/** Ends a drag of the row at from dropped at to, as a finished drag gesture does. */
	public void moveItem(int from, int to) {
		if (dragEnabled && dropListener != null)
			dropListener.drop(from, to);
	}
}
