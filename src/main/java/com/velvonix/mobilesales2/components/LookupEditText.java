/*
 * A text field with a search icon at its right edge. Pressing the icon loads the named list's rows
 * from the list_values table and shows their names in a selection dialog. A LookupClickListener
 * built with this field handles the chosen item. The list name comes from a layout attribute or
 * setList, and selectedId holds an id read and written through its getter and setter.
 */
package com.velvonix.mobilesales2.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.velvonix.mobilesales2.R;

import app.handlers.MaskWarper;
import app.invoice.scan.LookupClickListener;
import app.db.ApiClient;

import androidx.core.content.ContextCompat;

public class LookupEditText extends EditText {
    public Drawable iconDrawable;
    public String listName;
    /**
     * Stays 0 until setSelectedId is called; nothing in this class changes it otherwise.
     */
    public int selectedId = 0;
    public int[] ids = null;
    public String[] labels = null;

    public LookupEditText(Context context) {
        super(context);
        applyAttributes(null);
    }

    public LookupEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public LookupEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    public final void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            // Index 0 of MaskWarper.listAttrs is the list name; without that attribute listName
            // stays null.
            TypedArray a = getContext().obtainStyledAttributes(attrs, MaskWarper.listAttrs);

            listName = a.getString(0);
            a.recycle();
        }

        // The visible-password variation together with the no-suggestions flag keeps the keyboard
        // from offering suggestions or autocorrect for typed text.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        iconDrawable = ContextCompat.getDrawable(getContext(), R.drawable.search);
        // The icon keeps its intrinsic size, and these bounds give the width used by the hit test
        // in onTouchEvent.
        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        setCompoundDrawables(null, null, iconDrawable, null);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && isEnabled()) {
            // The hit area is widened by 5 dp on each side. A disabled field does not open the dialog.
            int accuracy = ApiClient.dpToPx(getContext(), 5);
            int x = (int) event.getX(), y = (int) event.getY();

            if (iconDrawable != null) {
                Rect rect = iconDrawable.getBounds();

                if (x >= (getWidth() - rect.width() - accuracy) &&
                        x <= (getWidth() - getPaddingRight() + accuracy) &&
                        y >= (getPaddingTop() - accuracy) &&
                        y <= (getHeight() - getPaddingBottom() + accuracy)) {

                    // The action is rewritten to a cancel, and false is returned without calling
                    // super. The field therefore does not take this press and receives no further
                    // events of the gesture.
                    event.setAction(MotionEvent.ACTION_CANCEL);

                    // Values of the list are loaded once and cached
                    if (ids == null) {
                        // Rows are ordered by name. ids and labels are parallel arrays, and the
                        // dialog's item index applies to both. A later setList clears them so
                        // they are reloaded.
                        Cursor cursor = ApiClient.database.rawQuery("select _id,name from list_values where list=? order by name", new String[] {listName});

                        // An empty list gives zero-length arrays and a dialog with no items.
                        ids = new int[cursor.getCount()];
                        labels = new String[cursor.getCount()];
                        for (int i = 0; cursor.moveToNext(); ++i) {
                            ids[i] = cursor.getInt(0);
                            labels[i] = cursor.getString(1);
                        }
                        cursor.close();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                    builder.setTitle(R.string.select);
                    builder.setItems(labels, new LookupClickListener(this));
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.create().show();

                    return false;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    public int getSelectedId() {
        return selectedId;
    }

    /**
     * Clearing both arrays makes the next icon press query the new list.
     */
    public void setList(String list) {
        listName = list;
        ids = null;
        labels = null;
    }

    public void setSelectedId(int id) {
        selectedId = id;
    }
}
