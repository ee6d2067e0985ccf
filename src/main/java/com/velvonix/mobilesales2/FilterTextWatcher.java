/*
 * Copies the text typed into a filter field into the matching filter option of a
 * DatabaseListActivity, and reloads the list when the activity says that filter should reload on
 * change.
 */
package com.velvonix.mobilesales2;

import android.text.Editable;
import android.text.TextWatcher;

public final class FilterTextWatcher implements TextWatcher {
    public final DatabaseListActivity activity;
    public final String filterKey;

    public FilterTextWatcher(DatabaseListActivity activity, String filterKey) {
        this.activity = activity;
        this.filterKey = filterKey;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public final void afterTextChanged(Editable editable) {
        editable.toString();

        ((DatabaseListActivity.FilterOption) activity.filters.get(filterKey)).selectedValue = editable.toString();

        // When this is false, the new value is only stored and takes effect at the next refresh.
        if (activity.shouldReloadOnChange(filterKey)) {
            activity.refreshList();
        }
    }
}
