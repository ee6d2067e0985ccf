/*
 * Opens the article list in search mode, with request code 1002, for the lookup field it was built
 * with. It behaves differently depending on which form screen hosts the clicked view. In the form
 * editor it also passes the form's filter code. In the list reference editor no filter is sent. If
 * the view's context is neither of those activities, nothing happens.
 */
package app.form.field;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.velvonix.mobilesales2.ArticlesActivity;
import com.velvonix.mobilesales2.forms.FormEditActivity;
import com.velvonix.mobilesales2.forms.ListReferenceEditActivity;

import app.db.DatabaseHelper;

/**
 * Starts the article search for a {@link LookupField} field from the form editing screens.
 */
public final class ArticleSearchClick implements View.OnClickListener {
    public final LookupField formDefinition;

    public ArticleSearchClick(LookupField formDefinition) {
        this.formDefinition = formDefinition;
    }

    @Override
    public final void onClick(View view) {
        Context context = view.getContext();
        if (context instanceof FormEditActivity) {
            // The field is put in a static slot on the activity before the launch, so it is
            // already there when the result for request 1002 comes back.
            FormEditActivity.pendingResultListener = formDefinition;
            // The filter code is read from the forms row of this field's code and sent as the
            // "filter_code" extra to narrow the search.
            String filterCode = DatabaseHelper.queryString(
                    "select filter_code from forms where code=?",
                    new String[]{formDefinition.code});
            ((FormEditActivity) context).startActivityForResult(
                    new Intent(context, ArticlesActivity.class)
                            .putExtra("search", true)
                            .putExtra("filter_code", filterCode),
                    1002);
        } else if (context instanceof ListReferenceEditActivity) {
            // This screen uses its own static handler slot, and the launch carries only the
            // "search" flag.
            ListReferenceEditActivity.resultHandler = formDefinition;
            ((ListReferenceEditActivity) context).startActivityForResult(
                    new Intent(context, ArticlesActivity.class)
                            .putExtra("search", true),
                    1002);
        }
    }
}
