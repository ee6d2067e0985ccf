/*
 * Builds a list screen from three regions in a RelativeLayout: a top bar, a bottom bar, and a
 * middle region that sits between them. Subclasses add rows to the top or bottom bars; each helper
 * puts its view into whichever row was added last. Filter buttons are recorded in filters and
 * filterKeys, and a button's position in filterKeys is the dialog id passed to showDialog.
 * onPrepareDialog loads the choices on demand, and choosing one updates the filter and reloads the
 * list through listAdapter's loader. On the first onStart the adapter is created, filters are
 * filled in from intent extras, and the first load runs.
 */
package com.velvonix.mobilesales2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvonix.mobilesales2.components.LookupEditText;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.Article;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DatabaseListActivity extends DatabaseDynActivity {

	/**
	 * A filter control with its options and selected value.
	 */
	public final class FilterOption {

		/**
		 * Used both as the dialog title and as the text the control shows again when its choice is
		 * cleared.
		 */
		public final String label;
		public final View view;
		/**
		 * Stays null until the choices are loaded on demand; setting it back to null makes the
		 * next dialog load them again.
		 */
		public List<OptionItem> options;
		/**
		 * Only String values count as a selection; any other type is read as no selection.
		 */
		public Object selectedValue;

		public FilterOption(String label, TextView view) {
			this.options = null;
			this.selectedValue = null;
			this.label = label;
			this.view = view;
		}

		/**
		 * Returns "" for null or non-String values, so callers can compare with equals or isEmpty
		 * without checking for null.
		 */
		public final String getSelectedValue() {
			if (selectedValue == null || !(selectedValue instanceof String))
				return "";
			else
				return (String) selectedValue;
		}

		/**
		 * Only Button and EditText views get the text; any other view is left unchanged.
		 */
		public final void setDisplayText(String text) {
			TextView tv;
			if (view instanceof Button)
				tv = (Button) view;
			else if (view instanceof EditText)
				tv = (EditText) view;
			else
				return;
			tv.setText(text);
		}

	}

	/**
	 * Filter list
	 */
	public final HashMap<String, FilterOption> filters = new HashMap<String, FilterOption>();

	/**
	 * Holds button tags in the order they were added; a tag's index is the dialog id used by
	 * showDialog, onCreateDialog and onPrepareDialog.
	 */
	public final ArrayList filterKeys = new ArrayList();

	/**
	 * Registered layout for list elements
	 */
	public int itemLayoutId = R.layout.item_with_image;

	public RelativeLayout rootLayout;
	public LinearLayout topLayout;
	public LinearLayout middleLayout;
	public LinearLayout bottomLayout;
	public ListView listView;

	/**
	 * Reference to the last added row.
	 */
	public LinearLayout currentRow = null;

	/**
	 * A weight of 0 keeps the view at its content width. Any other weight sets width 0 and claims
	 * that share of the row's weightSum of 1.0; for example, two views at 0.5 each split the row
	 * evenly.
	 */
	public final void addViewWithWeight(View view, float weight) {
		LayoutParams lp = new LayoutParams(weight == 0.0f ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (weight != 0.0f)
			lp.weight = weight;
		currentRow.addView(view, lp);
		return;
	}

	/**
	 * The text is kept to one ellipsized line. The button is added to currentRow and registered as
	 * a filter. Adding the same tag twice replaces the entry in filters but appends the tag to
	 * filterKeys again.
	 */
	public final Button addIconButton(String tag, String label, float weight, int icon, OnClickListener click_listener) {
		Button button;
		LayoutParams lp;
		button = new Button(this);
		button.setTag(tag);
		button.setText(label);
		button.setLines(1);
		button.setEllipsize(TruncateAt.END);
		button.setHorizontallyScrolling(true);
		if (icon != 0) {
			Drawable icon_d = ContextCompat.getDrawable(this, icon);
			// setCompoundDrawables uses the drawable's bounds, so they are set to the icon's
			// natural size; without bounds the icon would not show.
			icon_d.setBounds(0, 0, icon_d.getIntrinsicWidth(), icon_d.getIntrinsicHeight());
			button.setCompoundDrawables(icon_d, null, null, null);
		}
		lp = new LayoutParams(weight == 0.0f ? ViewGroup.LayoutParams.WRAP_CONTENT : 0, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (weight != 0.0f)
			lp.weight = weight;
		currentRow.addView(button, lp);
		button.setOnClickListener(click_listener);
		FilterOption fo = new FilterOption(label, button);
		filters.put(tag, fo);
		filterKeys.add(tag);
		return button;
	}

	public final Button addButton(String tag, String label, float weight, OnClickListener click_listener) {
		return addIconButton(tag, label, weight, 0, click_listener);
	}

	/**
	 * Add a filter button with the given label.
	 */
	public final FilterOption addFilterButton(String tag, String label, float weight) {
		// The click turns the button's tag back into its index in filterKeys, and that index
		// becomes the dialog id.
		addButton(tag, label, weight, new OnClickListener() {

			@Override
			public final void onClick(View view) {
				showDialog(filterKeys.indexOf((String) view.getTag()));
			}
		});
		return (FilterOption) filters.get(tag);
	}

	/**
	 * Adds a weighted single-line text field, limited to 100 characters, whose view tag is the
	 * filter tag with "control." in front. The visible-password variation together with the
	 * no-suggestions flag turns off keyboard suggestions. The field goes into filters but not into
	 * filterKeys, so it has no dialog index.
	 */
	public final FilterOption addFilterField(String tag, int hint_id, float weight) {
		final EditText edit;
		if (ApiClient.isEmpty(null))
			edit = new EditText(this);
		else
			edit = new LookupEditText(this);
		if (edit instanceof LookupEditText)
			((LookupEditText) edit).setList(null);
		edit.setTag("control.".concat(tag));
		edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		edit.setHint(hint_id);
		edit.setEllipsize(TextUtils.TruncateAt.END);
		edit.setSingleLine(true);
		edit.setMaxLines(1);
		edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });
		LayoutParams lp
			= new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.weight = weight;
		currentRow.addView(edit, lp);
		FilterOption fo = new FilterOption(getString(R.string.name), edit);
		filters.put(tag, fo);
		edit.addTextChangedListener(new FilterTextWatcher(this, tag));
		return fo;
	}

	/**
	 * Adds a 20dp square image, centred vertically, to currentRow.
	 */
	public final void addIcon(int image_id) {
		ImageView iv = new ImageView(this);
		iv.setImageResource(image_id);
		LayoutParams ivlp = new LayoutParams(
			ApiClient.dpToPx(this, 20f), ApiClient.dpToPx(this, 20f));
		ivlp.gravity = Gravity.CENTER_VERTICAL;
		currentRow.addView(iv, ivlp);
	}

	/**
	 * Appends a full-width row to the bottom bar with 3dp of top padding and makes it currentRow.
	 */
	public final LinearLayout addBottomRow() {
		LinearLayout row;
		LayoutParams rowParams;
		row = new LinearLayout(this);
		rowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setWeightSum(1.0f);
		row.setBackgroundResource(R.drawable.gradient_bottom);
		row.setPadding(0, ApiClient.dpToPx(this, 3), 0, 0);
		bottomLayout.addView(row, rowParams);
		currentRow = row;
		return row;
	}

	/**
	 * Same as addTopRowWithPadding, with 3dp of top padding and the gradient_1 background.
	 */
	public final LinearLayout addTopRow() {
		return addTopRowWithPadding(0, ApiClient.dpToPx(this, 3), 0, 0, R.drawable.gradient_1);
	}

	/**
	 * Appends a full-width horizontal row with weightSum 1.0 to the top bar and makes it the
	 * target of later add* calls.
	 */
	public final LinearLayout addTopRowWithPadding(
		int left, int top, int right, int bottom, int background) {
		LinearLayout row;
		LayoutParams rowParams;
		row = new LinearLayout(this);
		rowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setWeightSum(1.0f);
		row.setBackgroundResource(background);
		row.setPadding(left, top, right, bottom);
		topLayout.addView(row, rowParams);
		currentRow = row;
		return row;
	}

	/**
	 * listView is created in onCreate, so this must be called after super.onCreate.
	 */
	public final void addListTo(LinearLayout container) {
		LayoutParams rowParams;
		rowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		container.addView(listView, rowParams);
	}

	/**
	 * Holds the id of the last clicked or long-pressed row, narrowed from long to int.
	 */
	public int selectedId;

	public int selectedPosition;

	public DatabaseListAdapter listAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootLayout = new RelativeLayout(this);
		// Drops touches while another window covers this one.
		rootLayout.setFilterTouchesWhenObscured(true);
		topLayout = new LinearLayout(this);
		topLayout.setOrientation(LinearLayout.VERTICAL);
		// Each region needs an id because the middle region's ABOVE and BELOW rules refer to the
		// other regions by id.
		topLayout.setId(UiUtils.nextId++);
		middleLayout = new LinearLayout(this);
		middleLayout.setOrientation(LinearLayout.VERTICAL);
		middleLayout.setId(UiUtils.nextId++);
		bottomLayout = new LinearLayout(this);
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		bottomLayout.setId(UiUtils.nextId++);
		RelativeLayout.LayoutParams lparams
			= new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rootLayout.addView(topLayout, lparams);
		lparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(bottomLayout, lparams);
		lparams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Placing the middle region between the top and bottom bars keeps the list from sliding
		// under either bar.
		lparams.addRule(RelativeLayout.ABOVE, bottomLayout.getId());
		lparams.addRule(RelativeLayout.BELOW, topLayout.getId());
		rootLayout.addView(middleLayout, lparams);
		setContentView(rootLayout);
		listView = new ListView(this);
		listView.setId(UiUtils.nextId++);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position is stored before onItemSelected runs, so overrides can read
				// selectedPosition.
				selectedPosition = position;
				onItemSelected(selectedId = (int) id);
			}
		});
		listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				// The cursor is moved to the pressed row so onCreateItemMenu can read its columns;
				// if the move fails, no menu is built.
				if (listAdapter != null && listAdapter.getCursor() != null
					&& !listAdapter.getCursor().moveToPosition(info.position))
					return;
				selectedId = (int) info.id;
				onCreateItemMenu(selectedId, menu);
			}
		});
	}

	public void onItemSelected(int id) { /* Override if desired */ }

	public void onCreateItemMenu(int id, ContextMenu menu) { /* Override if desired */ }

	@Override
	public Dialog onCreateDialog(int tag_index) {
		if (tag_index >= 0 && tag_index < filters.size()) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			final String tag = (String) filterKeys.get(tag_index);
			final FilterOption option = ((FilterOption) filters.get(tag));
			alert.setTitle(option.label);
			alert.setSingleChoiceItems(new CharSequence[0], -1, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int struct) {
					dialog.dismiss();
					// Picking the value that is already selected does nothing. For example, with
					// selectedValue null and the "" row chosen, getSelectedValue returns "", which
					// equals the code, so there is no reload.
					if (option.options.get(struct).code.equals(option.getSelectedValue()))
						return;
					option.selectedValue = option.options.get(struct).code;
					// An empty code means no filter, so the control shows its label again instead
					// of the option text.
					option.setDisplayText(ApiClient.isEmpty(option.getSelectedValue()) ?
						option.label : option.options.get(struct).label);
					// Restablecer relaciones de las categorias
					if (UserSession.getInstance(DatabaseListActivity.this)
						.settings.getBoolean("CATEGORY_RELATIONS", false)) {
						// With category relations on, changing category clears family and brand,
						// and changing family clears brand. Setting options to null forces their
						// next dialog to query again using the new parent value.
						if ("category".equals(tag)) {
							if (filters.containsKey("family")) {
								((FilterOption) filters.get("family")).options = null;
								((FilterOption) filters.get("family")).selectedValue = null;
								((FilterOption) filters.get("family")).setDisplayText(
									((FilterOption) filters.get("family")).label);
							}
							if (filters.containsKey("brand")) {
								((FilterOption) filters.get("brand")).options = null;
								((FilterOption) filters.get("brand")).selectedValue = null;
								((FilterOption) filters.get("brand")).setDisplayText(
									((FilterOption) filters.get("brand")).label);
							}
						} else if ("family".equals(tag)) {
							if (filters.containsKey("brand")) {
								((FilterOption) filters.get("brand")).options = null;
								((FilterOption) filters.get("brand")).selectedValue = null;
								((FilterOption) filters.get("brand")).setDisplayText(
									((FilterOption) filters.get("brand")).label);
							}
						}
					}
					// Recargar la lista
					if (shouldReloadOnChange(tag)) {
						refreshList();
					}
				}

			});
			alert.setNegativeButton(R.string.close, null);
			return alert.create();
		}
		return super.onCreateDialog(tag_index);
	}

	/**
	 * This method should return false if the filter change should not
	 * reload the list.
	 */
	public boolean shouldReloadOnChange(String changedTag) {
		return true;
	}

	@Override
	public void onPrepareDialog(int tag_index, Dialog dialog) {
		// Loads the options the first time and marks the item that matches the current value. A
		// null selectedValue matches the first item with an empty code, which is the "all" or
		// "none" row that loadOptions puts first.
		if (tag_index >= 0 && tag_index < filters.size()) {
			ListView listview = ((AlertDialog) dialog).getListView();
			final FilterOption option;
			option = ((FilterOption) filters.get((String) filterKeys.get(tag_index)));
			// The adapter is set only when the options are loaded; a later show reuses the adapter
			// already attached to the dialog's list.
			if (option.options == null) {
				option.options = loadOptions((String) filterKeys.get(tag_index));
				listview.setAdapter(OptionItem.createSpinnerAdapter(
					android.R.layout.select_dialog_singlechoice, this, option.options));
			}
			// Mark current value before displaying the list.
			int check_index = -1;
			List<OptionItem> struct = option.options;
			Object sv = option.selectedValue;
			for (int a = 0; a < struct.size(); a++) {
				OptionItem si = struct.get(a);
				if (sv == null && ApiClient.isEmpty(si.code)
					|| sv != null && sv instanceof String && ((String) sv).equals(si.code)) {
					check_index = a;
					break;
				}
			}
			if (check_index != -1)
				listview.setItemChecked(check_index, true);
		}
		super.onPrepareDialog(tag_index, dialog);
	}

	/**
	 * Override this method to append to the list's selection and its
	 * parameters.
	 */
	public void onBuildSummary(StringBuilder out, ArrayList parameters) {
		/* Override if desired */
	}

	/**
	 * Override this method if you have logic that must run once the
	 * cursor has been loaded.
	 */
	public void onDataLoaded(Cursor c) { /* Override if desired */ }

	/**
	 * Default binding shows column 1 as the name and column 0 as the number.
	 */
	public void bindItem(View view, Cursor c) {
		((TextView) view.findViewById(R.id.nameView)).setText(c.getString(1));
		((TextView) view.findViewById(R.id.numberView)).setText(c.getString(0));
	}

	/**
	 * Returns code and description pairs for a filter tag; the first row has an empty code that
	 * stands for all records, or none for price lists. Family and brand are narrowed by the
	 * selected category or family only when category relations are on and that parent filter has a
	 * value. An unknown tag throws a RuntimeException.
	 */
	public List<OptionItem> loadOptions(String option_id) {
		List<OptionItem> options;
		if (UserSession.getInstance(this).settings.getBoolean("CATEGORY_RELATIONS", false)
			&& "family".equals(option_id) && filters.containsKey("category")
			&& !ApiClient.isEmpty(((FilterOption) filters.get("category")).getSelectedValue())) {
			String family_query = "select distinct b.code,b.description "
				+ "from articles a inner join families b on b.code=a.family_code "
				+ "inner join category_relations c on c.family_code=b.code "
				+ "where a.status=1 and c.category_code=? and a.type in (" + Article.getSaleArticleTypes(this) + ") "
				+ "order by b.description";
			options = OptionItem.queryItems(family_query, new String[] { ((FilterOption) filters.get("category")).getSelectedValue() });
			options.add(0, new OptionItem("", getString(R.string.all_records)));
		} else if (UserSession.getInstance(this).settings.getBoolean("CATEGORY_RELATIONS", false)
			&& "brand".equals(option_id) && filters.containsKey("family")
			&& !ApiClient.isEmpty(((FilterOption) filters.get("family")).getSelectedValue())) {
			String family_query = "select distinct b.code,b.description "
				+ "from articles a inner join brands b on b.code=a.brand_code "
				+ "inner join category_relations c on c.brand_code=b.code "
				+ "where a.status=1 and c.family_code=? and a.type in (" + Article.getSaleArticleTypes(this) + ") "
				+ "order by b.description";
			options = OptionItem.queryItems(family_query,
				new String[] { ((FilterOption) filters.get("family")).getSelectedValue() });
			options.add(0, new OptionItem("", getString(R.string.all_records)));
		} else if ("category".equals(option_id)) {
			String query = "select distinct b.code,b.description "
				+ "from articles a inner join categories b on b.code=a.category_code "
				+ "where a.status=1 and a.type in (" + Article.getSaleArticleTypes(this) + ") order by b.description";
			options = OptionItem.queryItems(query, null);
			options.add(0, new OptionItem("", getString(R.string.all_records)));
		} else if ("family".equals(option_id)) {
			String query = "select distinct b.code,b.description " +
				"from articles a inner join families b on b.code=a.family_code " +
				"where a.status=1 and a.type in (" + Article.getSaleArticleTypes(this) + ") order by b.description";
			options = OptionItem.queryItems(query, null);
			options.add(0, new OptionItem("", getString(R.string.all_records)));
		} else if ("brand".equals(option_id)) {
			String query = "select distinct b.code,b.description " +
				"from articles a inner join brands b on b.code=a.brand_code " +
				"where a.status=1 and a.type in (" + Article.getSaleArticleTypes(this) + ") order by b.description";
			options = OptionItem.queryItems(query, null);
			options.add(0, new OptionItem("", getString(R.string.all_records)));
		} else if ("storage".equals(option_id)) {
			String query = "select code,description from storages where user_code=? order by description";
			options = OptionItem.queryItems(query, new String[] { UserSession.getInstance(this).userCode });
			options.add(0, new OptionItem("", getString(R.string.all_records)));
		} else if ("price_list".equals(option_id)) {
			String query = "select code,description from price_lists where status=1 order by description";
			options = OptionItem.queryItems(query, null);
			options.add(0, new OptionItem("", getString(R.string.none)));
		} else if ("customer".equals(option_id)) {
			String sort = UserSession.getInstance(this).settings.getCustomerNameColumn();
			// The customer name column comes from settings and is used both as the label column
			// and as the sort order.
			String query = "select code," + sort + " from customers where user_code=? order by " + sort;
			options = OptionItem.queryItems(query, new String[] { UserSession.getInstance(this).userCode });
			options.add(0, new OptionItem("", getString(R.string.all_records)));
		} else if ("article_type".equals(option_id)) {
			// Product is always offered. Each other type is offered only if its digit appears
			// anywhere in the general.articles_sale setting; for example, "1,3" adds promo product
			// and material POP.
			String articles_sale = UserSession.getInstance(this).settings.getString("general.articles_sale", "");
			options = new ArrayList();
			options.add(0, new OptionItem("", getString(R.string.all_types)));
			options.add(new OptionItem(String.valueOf(0), getString(R.string.product)));
			if (articles_sale.indexOf(String.valueOf(1)) != -1) {
				options.add(new OptionItem(String.valueOf(1), getString(R.string.promo_product)));
			}
			if (articles_sale.indexOf(String.valueOf(2)) != -1) {
				options.add(new OptionItem(String.valueOf(2), getString(R.string.combo)));
			}
			if (articles_sale.indexOf(String.valueOf(3)) != -1) {
				options.add(new OptionItem(String.valueOf(3), getString(R.string.material_pop)));
			}
			if (articles_sale.indexOf(String.valueOf(4)) != -1) {
				options.add(new OptionItem(String.valueOf(4), getString(R.string.supply)));
			}
			if (articles_sale.indexOf(String.valueOf(5)) != -1) {
				options.add(new OptionItem(String.valueOf(5), getString(R.string.service)));
			}
		} else
			throw new RuntimeException("Filter not found: " + option_id);
		return options;
	}

	/**
	 * Does nothing until the adapter exists. With no cursor yet, loader 1 is started with
	 * listAdapter as its callbacks; otherwise the loader is restarted so the query runs again with
	 * the current filters.
	 */
	public void refreshList() {
		if (listAdapter == null) return;
		if (listAdapter.getCursor() == null) {
			getSupportLoaderManager().initLoader(1, null, listAdapter);
		} else {
			getSupportLoaderManager().restartLoader(1, null, listAdapter);
		}
	}

	/**
	 * Makes the setup in onStart run once per activity instance, not on every return to the
	 * screen.
	 */
	public boolean firstStart = true;

	@Override
	public void onStart() {
		super.onStart();
		if (firstStart) {
			firstStart = false;
			if (listAdapter == null) {
				// Created here rather than in onCreate so a subclass's onCreate can set
				// itemLayoutId or supply its own adapter first.
				listAdapter = new DatabaseListAdapter(this, this, itemLayoutId);
				listView.setAdapter(listAdapter);
			}
			Intent intent = getIntent();
			Iterator keys = filters.keySet().iterator();
			while (keys.hasNext()) {
				String filter = (String) keys.next();
				// Intent extras named "<tag>.code" and "<tag>.title" set a filter's starting value
				// and display text before the first load.
				if (intent.hasExtra(filter + ".code")) {
					FilterOption option = ((FilterOption) filters.get(filter));
					option.selectedValue = intent.getStringExtra(filter + ".code");
					option.setDisplayText(intent.getStringExtra(filter + ".title"));
				}
			}
			refreshList();
		}
	}

}
