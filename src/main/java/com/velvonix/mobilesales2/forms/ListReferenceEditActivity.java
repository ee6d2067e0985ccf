/*
 * Lets the user pick catalog records for a list-type form field and edit the form row attached to
 * each one. onCreate loads the form named by the intent, reads the linked sub-form's reference
 * model, filter and code, reloads existing rows and builds the filter bar and record-count footer.
 * onBuildSummary turns the filter state into the list query, and bindItem marks codes already
 * present in selectedRecords. A tap or a barcode scan sets selectedCode and opens the form's edit
 * dialog, and the row callbacks then keep selectedRecords, the count and the list in step. Static
 * resultHandler, ImageList.pendingList and EditTextItem.lastItem are cleared on resume and
 * destroy.
 */
package com.velvonix.mobilesales2.forms;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.db.UiUtils;
import app.form.field.EditTextItem;
import app.form.field.ListField;
import app.form.field.LookupField;
import app.invoice.Article;
import app.invoice.IdItem;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.util.SoundPlayer;

import com.actionbarsherlock.view.Menu;
import com.velvonix.mobilesales2.DatabaseListActivity;
import com.velvonix.mobilesales2.ImageActivity;
import com.velvonix.mobilesales2.R;
import com.velvonix.mobilesales2.ScanActivity;
import com.velvonix.mobilesales2.components.ImageList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Selección de registros de catálogo desde un formulario ({@link ListField}).
 */
public class ListReferenceEditActivity extends ScanActivity {
	/**
	 * Static, so shared by every instance; it receives the next onActivityResult only once and is
	 * then cleared.
	 */
	public static LookupField resultHandler;

	/**
	 * Set in onCreate from the forms row; if no row matches, onCreate throws.
	 */
	public ListField form;
	/**
	 * Code chosen last by tap, scan or context menu; the add and remove row callbacks key
	 * selectedRecords by it rather than by the row.
	 */
	public String selectedCode;
	public String selectedDescription;
	/**
	 * Footer text showing form.rows.size(), refreshed whenever a row is added or removed.
	 */
	public TextView recordsView;

	/** Subdetalle del listado de referencia */
	public String subCode;
	/**
	 * Only "ArticleModel" enables the category, family and brand filters, the Info context item
	 * and barcode lookup.
	 */
	public String referenceModel;
	/**
	 * When not empty, used instead of the session's catalogFilterCode to restrict articles.
	 */
	public String filterCode;

	/** Registros ya asignados en el formulario (clave = código de artículo). */
	public final HashMap selectedRecords = new HashMap();

	/**
	 * Opens ImageActivity with the URL held in the clicked view's tag; an empty tag does nothing.
	 */
	public final View.OnClickListener imageClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			String imageUrl = (String) view.getTag();
			if (!ApiClient.isEmpty(imageUrl)) {
				startActivity(new Intent(ListReferenceEditActivity.this, ImageActivity.class)
						.putExtra("url", imageUrl));
			}
		}
	};

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		itemLayoutId = R.layout.reference_in_form_list_item;

		Intent intent = getIntent();
		// Adds constant images_importance 0 and required 1 columns to the forms row handed to
		// ListField.
		Cursor cursor = ApiClient.database.rawQuery(
				"select *,0 as images_importance,1 as required from forms where code=?",
				new String[] {
						intent.getStringExtra("form_code")
				});
		if (cursor.moveToNext()) {
			// form_result_id falls back to 0 when the intent lacks it.
			form = new ListField(cursor, intent.getIntExtra("form_result_id", 0), null);
		}
		cursor.close();
		if (form == null) {
			throw new RuntimeException("Unable to find form to edit");
		}
		form.context = this;
		setTitle(form.description + " " + form.code);

		// Self-join finds the sub-form whose code equals this form's sub0_code; with no match the
		// three fields stay null, so the article-only features stay off.
		cursor = ApiClient.database.rawQuery(
				"select b.reference_model,b.filter_code,b.code from forms a inner join forms b on b.code=a.sub0_code where a.code=?",
				new String[] {
						form.code
				});
		if (cursor.moveToNext()) {
			referenceModel = cursor.getString(0);
			filterCode = cursor.getString(1);
			subCode = cursor.getString(2);
		}
		cursor.close();

		form.rowCallbacks = new ListField.RowCallbacks() {
			@Override
			public final void onRowBound(ListField field, IdItem row, Cursor cursor) {
				// Rows with an empty sub0_value are not indexed, so no list entry shows them as
				// picked.
				String sub0Value = cursor.getString(cursor.getColumnIndex("sub0_value"));
				if (!ApiClient.isEmpty(sub0Value)) {
					selectedRecords.put(sub0Value, row);
				}
			}

			@Override
			public final void onRowUpdated(IdItem row) {
				listAdapter.notifyDataSetChanged();
			}

			@Override
			public final void onRowRemoved(IdItem row) {
				// Relies on selectedCode still naming the article whose dialog removed the row.
				selectedRecords.remove(selectedCode);
				recordsView.setText(getString(R.string.records_fmt, String.valueOf(form.rows.size())));
				listAdapter.notifyDataSetChanged();
			}

			@Override
			public final void onRowAdded(IdItem row) {
				selectedRecords.put(selectedCode, row);
				recordsView.setText(getString(R.string.records_fmt, String.valueOf(form.rows.size())));
				listAdapter.notifyDataSetChanged();
			}
		};

		// Runs after rowCallbacks is set so onRowBound fills selectedRecords before the list is
		// bound.
		form.reloadRows();

		addTopRow();
		addIcon(R.drawable.filter);
		// The text filter starts empty and the type filter starts at "0" (all), so the first query
		// lists every active article.
		addFilterField("filter", R.string.filter_ell, 0.66f).selectedValue = "";
		DatabaseListActivity.FilterOption optionType = addFilterButton("type", getString(R.string.show), 0.34f);
		optionType.setDisplayText(getString(R.string.all));
		optionType.selectedValue = "0";

		if ("ArticleModel".equals(referenceModel)) {
			addTopRow();
			addFilterButton("category", getString(R.string.category), 0.34f);
			addFilterButton("family", getString(R.string.family), 0.33f);
			addFilterButton("brand", getString(R.string.brand), 0.33f);
		}

		addListTo(middleLayout);
		// 3 dp padding, converted to pixels for this screen.
		final int przPadding = ApiClient.dpToPx(this, 3);
		addBottomRow().setPadding(przPadding, przPadding, przPadding, przPadding);
		TextView left = new TextView(this);
		left.setText(R.string.total);
		UiUtils.setTextStyle(left, this, android.R.style.TextAppearance_Small);
		addViewWithWeight(left, 1);

		recordsView = new TextView(this);
		recordsView.setText(getString(R.string.records_fmt, String.valueOf(form.rows.size())));
		UiUtils.setTextStyle(recordsView, this, android.R.style.TextAppearance_Small);
		recordsView.setTypeface(null, Typeface.BOLD);
		UiUtils.alignRight(recordsView);
		addViewWithWeight(recordsView, 0);
	}

	@Override
	public final void onBuildSummary(StringBuilder sb, ArrayList args) {
		// Placeholders and args are appended in the same order. Example: type "1", filter "ab",
		// category "C1" gives the join with resultId and detailId, then any catalog filter args,
		// then "%ab%" four times, then "C1", ordered by a.priority and the configured column.
		sb.append("select a._id,a.code,a.description");
		sb.append(" from articles a");
		DatabaseListActivity.FilterOption optionType = (DatabaseListActivity.FilterOption) filters.get("type");
		// Type "1" (selected items) keeps only articles that have a row in this form result and
		// detail.
		if ("1".equals(optionType.getSelectedValue())) {
			sb.append(" inner join form_result_detail_lists b on b.sub0_value=a.code and b.form_result_id=? and b.form_result_detail_id=?");
			args.add(String.valueOf(form.resultId));
			args.add(String.valueOf(form.detailId));
		}
		sb.append(" where a.status=1");
		if (!ApiClient.isEmpty(filterCode)) {
			SoundPlayer.appendFilter(filterCode, "a.", sb, args);
		} else if (!ApiClient.isEmpty(UserSession.getInstance(this).catalogFilterCode)) {
			SoundPlayer.appendFilter(UserSession.getInstance(this).catalogFilterCode, "a.", sb, args);
		}
		DatabaseListActivity.FilterOption filterTerm = (DatabaseListActivity.FilterOption) filters.get("filter");
		if (!ApiClient.isEmpty(filterTerm.getSelectedValue())) {
			sb.append(" and (a.code like ? or a.description like ? or a.alias like ? or a.barcode like ?)");
			String like = "%" + filterTerm.getSelectedValue() + "%";
			args.add(like);
			args.add(like);
			args.add(like);
			args.add(like);
		}
		// containsKey is needed because these filters exist only for ArticleModel.
		if (filters.containsKey("category")) {
			DatabaseListActivity.FilterOption optionCategory = (DatabaseListActivity.FilterOption) filters.get("category");
			if (!ApiClient.isEmpty(optionCategory.getSelectedValue())) {
				sb.append(" and a.category_code=?");
				args.add(optionCategory.getSelectedValue());
			}
		}
		if (filters.containsKey("family")) {
			DatabaseListActivity.FilterOption optionFamily = (DatabaseListActivity.FilterOption) filters.get("family");
			if (!ApiClient.isEmpty(optionFamily.getSelectedValue())) {
				sb.append(" and a.family_code=?");
				args.add(optionFamily.getSelectedValue());
			}
		}
		if (filters.containsKey("brand")) {
			DatabaseListActivity.FilterOption optionBrand = (DatabaseListActivity.FilterOption) filters.get("brand");
			if (!ApiClient.isEmpty(optionBrand.getSelectedValue())) {
				sb.append(" and a.brand_code=?");
				args.add(optionBrand.getSelectedValue());
			}
		}
		sb.append(" order by");
		sb.append(" a.priority,a.");
		// Sort column comes from settings and defaults to description.
		sb.append(UserSession.getInstance(this).settings.getString("general.articles_sort_column", "description"));
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The handler is forwarded the result once and cleared before the superclass handles it.
		if (resultHandler != null) {
			resultHandler.onLookupResult(requestCode, resultCode, data);
			resultHandler = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final boolean onContextItemSelected(MenuItem menuItem) {
		// 301 is the Info item added in onCreateItemMenu, which also set selectedCode and
		// selectedDescription.
		if (menuItem.getItemId() == 301) {
			int recordId = DatabaseHelper.queryInt("select _id from articles where code=?", new String[] {
					selectedCode
			});
			View view = LayoutInflater.from(this).inflate(R.layout.article_dlg, null);
			if (view.findViewById(R.id.imageView) != null) {
				view.findViewById(R.id.imageView).setOnClickListener(imageClickListener);
			}

			Dialog dialog = UiUtils.createViewDialog(this, selectedDescription, view, 0, R.string.close, null, null, true);
			dialog.show();
			// Fills the dialog after show() with the article whose _id matches selectedCode.
			Article.fillArticleDialog(this, recordId, null, null, dialog);
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Item 302 is always shown in the action bar and finishes the activity.
		menu.add(0, 302, 2, R.string.close)
				.setIcon(R.drawable.accept)
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final void onDestroy() {
		// Clears the static hooks so they don't outlive this screen.
		resultHandler = null;
		ImageList.pendingList = null;
		EditTextItem.lastItem = null;
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem menuItem) {
		if (menuItem.getItemId() == 302) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public final void onResume() {
		resultHandler = null;
		ImageList.pendingList = null;
		super.onResume();
	}

	@Override
	public final void bindItem(View row, Cursor cursor) {
		String code = cursor.getString(cursor.getColumnIndex("code"));
		((TextView) row.findViewById(R.id.codeView)).setText(code);
		((TextView) row.findViewById(R.id.descriptionView)).setText(cursor.getString(cursor.getColumnIndex("description")));
		TextView commentView = (TextView) row.findViewById(R.id.commentView);
		// A picked code shows the image view and its row's label rendered as HTML; otherwise the
		// image keeps its space but is hidden and the comment is removed.
		if (selectedRecords.containsKey(code)) {
			row.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
			IdItem item = (IdItem) selectedRecords.get(code);
			commentView.setText(ApiClient.fromHtml(item.label));
			commentView.setVisibility(View.VISIBLE);
		} else {
			row.findViewById(R.id.imageView).setVisibility(View.INVISIBLE);
			commentView.setVisibility(View.GONE);
		}
	}

	@Override
	public final List<OptionItem> loadOptions(String field) {
		// Values "0" and "1" match the checks in onBuildSummary.
		if ("type".equals(field)) {
			ArrayList<OptionItem> options = new ArrayList<OptionItem>();
			options.add(new OptionItem("0", getString(R.string.all)));
			options.add(new OptionItem("1", getString(R.string.selected_items)));
			return options;
		}
		return super.loadOptions(field);
	}

	@Override
	public final boolean shouldReloadOnChange(String id) {
		// Every filter change reloads the list.
		return true;
	}

	@Override
	public final void onItemSelected(int position) {
		Cursor cursor = listAdapter.getCursor();
		selectedCode = cursor.getString(cursor.getColumnIndex("code"));
		selectedDescription = cursor.getString(cursor.getColumnIndex("description"));
		if (selectedRecords.containsKey(selectedCode)) {
			// An already-picked code edits its existing row; otherwise a new row is started.
			form.showEditDialog((IdItem) selectedRecords.get(selectedCode));
		} else {
			form.showEditDialog(null);
		}
		// Links the row being edited to the sub-form and the chosen code; set right after the
		// dialog opens.
		form.pendingValues.put("sub0_code", subCode);
		form.pendingValues.put("sub0_value", selectedCode);
	}

	@Override
	public final void onCreateItemMenu(int position, ContextMenu menu) {
		// Only article references get the Info menu.
		if ("ArticleModel".equals(referenceModel)) {
			Cursor cursor = listAdapter.getCursor();
			selectedCode = cursor.getString(cursor.getColumnIndex("code"));
			selectedDescription = cursor.getString(cursor.getColumnIndex("description"));
			menu.setHeaderTitle(selectedDescription);
			menu.add(0, 301, 0, R.string.info);
		}
	}

	@Override
	public final void deliverBarcode(String barcode, String type, String source) {
		// A field waiting for a scan takes the barcode first; its errors are swallowed and the
		// hook is cleared so the next scan goes to lookup.
		if (EditTextItem.lastItem != null) {
			try {
				EditTextItem.lastItem.applyScan(this, barcode);
			} catch (Exception exception) {
			}
			EditTextItem.lastItem = null;
			return;
		}

		// Non-article references can't be looked up by barcode, so scanning is ended and the
		// not-found sound plays.
		if (!"ArticleModel".equals(referenceModel)) {
			sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish"));
			SoundPlayer.play(getApplicationContext(), R.raw.not_found, 0);
			return;
		}

		StringBuilder sb = new StringBuilder();
		ArrayList params = new ArrayList();
		// Applies the same filter rule as onBuildSummary, so a scan finds only articles the list
		// could show.
		sb.append("select a.code,a.description from articles a where a.status=1 and a.barcode=?");
		params.add(barcode);
		if (!ApiClient.isEmpty(filterCode)) {
			SoundPlayer.appendFilter(filterCode, "a.", sb, params);
		} else if (!ApiClient.isEmpty(UserSession.getInstance(this).catalogFilterCode)) {
			SoundPlayer.appendFilter(UserSession.getInstance(this).catalogFilterCode, "a.", sb, params);
		}

		OptionItem result = DatabaseHelper.queryNamedValue(sb.toString(), (String[]) params.toArray(new String[params.size()]));
		// No match plays not_found without the finish broadcast.
		if (ApiClient.isEmpty(result.code)) {
			SoundPlayer.play(getApplicationContext(), R.raw.not_found, 0);
			return;
		}

		// On a match, scanning ends, the found sound plays, and the same edit path as
		// onItemSelected runs.
		sendBroadcast(new Intent("com.velvonix.mobilesales2.SCAN_EVENT").putExtra("action", "finish"));
		SoundPlayer.play(getApplicationContext(), R.raw.found, 0);
		selectedCode = result.code;
		selectedDescription = result.label;
		if (selectedRecords.containsKey(selectedCode)) {
			form.showEditDialog((IdItem) selectedRecords.get(selectedCode));
		} else {
			form.showEditDialog(null);
		}
		form.pendingValues.put("sub0_code", subCode);
		form.pendingValues.put("sub0_value", selectedCode);
	}
}
