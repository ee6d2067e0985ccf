/*
 * Stand-in for com.mobeta.android.dslv.DragSortController of the DragSortListView library (not
 * served by Maven Central): turns touches on a DragSortListView into drags. A drag starts on a row
 * (on its drag handle when one is set), tints the row while it lasts, and ends where the finger is
 * lifted with a drop from the start row to the row under the finger.
 */
package com.mobeta.android.dslv;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {
	public static final int ON_DOWN = 0;
	public static final int ON_DRAG = 1;
	public static final int ON_LONG_PRESS = 2;
	public static final int CLICK_REMOVE = 0;
	public static final int FLING_REMOVE = 1;

	private final DragSortListView listView;
	private int dragHandleId;
	private int dragInitMode;
	private int removeMode;
	private int clickRemoveId;
	private int flingHandleId;
	private boolean removeEnabled;
	private boolean sortEnabled = true;
	private int backgroundColor;
	private int dragFrom = AdapterView.INVALID_POSITION;
	private View draggedRow;
	private Drawable draggedRowBackground;

	public DragSortController(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode,
			int clickRemoveId, int flingHandleId) {
		this.listView = listView;
		this.dragHandleId = dragHandleId;
		this.dragInitMode = dragInitMode;
		this.removeMode = removeMode;
		this.clickRemoveId = clickRemoveId;
		this.flingHandleId = flingHandleId;
	}

	public void setDragHandleId(int id) {
		dragHandleId = id;
	}

	public void setDragInitMode(int mode) {
		dragInitMode = mode;
	}

	public void setRemoveEnabled(boolean enabled) {
		removeEnabled = enabled;
	}

	public void setSortEnabled(boolean enabled) {
		sortEnabled = enabled;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (!sortEnabled || !listView.isDragEnabled())
					return false;
				int position = listView.pointToPosition(x, y);
				if (position == AdapterView.INVALID_POSITION)
					return false;
				View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
				if (row == null || !onHandle(row, x, y))
					return false;
				dragFrom = position;
				draggedRow = row;
				draggedRowBackground = row.getBackground();
				row.setBackgroundColor(backgroundColor);
				return true;
			}
			case MotionEvent.ACTION_MOVE:
				return dragFrom != AdapterView.INVALID_POSITION;
			case MotionEvent.ACTION_UP: {
				if (dragFrom == AdapterView.INVALID_POSITION)
					return false;
				int to = listView.pointToPosition(x, y);
				if (to == AdapterView.INVALID_POSITION)
					to = y < 0 ? 0 : listView.getCount() - 1;
				int from = dragFrom;
				endDrag();
				listView.moveItem(from, to);
				return true;
			}
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				return false;
		}
		return false;
	}

	private void endDrag() {
		if (draggedRow != null)
			draggedRow.setBackground(draggedRowBackground);
		draggedRow = null;
		draggedRowBackground = null;
		dragFrom = AdapterView.INVALID_POSITION;
	}

	/** Without a drag handle the whole row starts a drag. x and y are in the list's coordinates. */
	private boolean onHandle(View row, int x, int y) {
		if (dragHandleId == 0)
			return true;
		View handle = row.findViewById(dragHandleId);
		if (handle == null)
			return false;
		int[] handleLocation = new int[2];
		int[] listLocation = new int[2];
		handle.getLocationOnScreen(handleLocation);
		listView.getLocationOnScreen(listLocation);
		int left = handleLocation[0] - listLocation[0];
		int top = handleLocation[1] - listLocation[1];
		return x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
	}
}
