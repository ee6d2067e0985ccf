/*
 * Lists active promotions from the local promos table and shows one in a detail dialog. onCreate
 * builds a filter row of a text field plus optional article and customer pickers. When the screen
 * is opened for an invoice, it also flags in the promos table which rows apply to that invoice.
 * onBuildSummary turns the filter state and the showAll flag into the list's SQL; picker results
 * and menu actions change that state and then call refreshList. Selecting a row opens a dialog
 * whose contents and title come from the static fillPromoView, which reads the promo, its
 * conditions and its actions and renders them as text and HTML.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.CommonHelpers;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.Promo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PromosActivity extends DatabaseListActivity {

	/**
	 * Request codes passed to startActivityForResult by the article and customer buttons;
	 * onActivityResult matches on them to know which filter to fill.
	 */
	private static final int RQ_FILTER_ARTICLE = 1001;
	private static final int RQ_FILTER_CUSTOMER = 1002;

	/**
	 * Menu item ids; they share numbers with the request codes but are compared only against
	 * MenuItem ids, so the two sets never meet.
	 */
	private static final int MENU_ITEM_SHOW_ALL = 1001;
	private static final int MENU_ITEM_CLEAR = 1002;

	/**
	 * Id handed to showDialog: onCreateDialog builds this dialog once, and onPrepareDialog refills
	 * it for the selected promo each time it is shown.
	 */
	private static final int DIALOG_PROMO = 101;

	/**
	 * Seconds since the epoch shifted by the raw zone offset, which excludes daylight saving, and
	 * compared with start_date and end_date in onBuildSummary. For example, an offset of -21600000
	 * ms puts the value 21600 seconds below the UTC count.
	 */
	public int currentTime;

	/**
	 * Invoice the screen was opened for, 0 when none. A non-zero id hides the customer button,
	 * adds the show-all menu item and limits the list to promos flagged current_invoice_valid.
	 */
	public int invoiceId;

	/**
	 * Toggled from the menu; when true and an invoice is set, the current_invoice_valid
	 * restriction is left out of the query.
	 */
	public boolean showAll;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Each list row uses the code/description layout, filled by bindItem.
		itemLayoutId = R.layout.code_description;

		// current time used for filtering, adjusted by the zone offset
		currentTime = (int) CommonHelpers.currentTimeDividedBy(1000L) + (int) (Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 1000L);

		// The article_code extra only decides whether the article button appears; its value is put
		// into no filter here.
		String articleCode = null;

		if (getIntent() != null) {
			articleCode = getIntent().getStringExtra("article_code");
			invoiceId = getIntent().getIntExtra("invoice_id", 0);
		}

		addTopRow();

		addIcon(R.drawable.filter);

		// The filter field starts at a 0.3 share and takes over the 0.35 of each button that is
		// left out, so the row adds up to 1.0 either way: 0.3 + 0.35 + 0.35 with both buttons, or
		// 0.3 + 0.35 + 0.35 all in the field when there is an article code and an invoice.
		float afterFilter = 0.3f;

		if (!ApiClient.isEmpty(articleCode)) {
			afterFilter += 0.35f;
		}

		afterFilter += (invoiceId != 0 ? 0.35f : 0);

		// selectedValue starts as an empty string because onBuildSummary compares it with "" to
		// decide whether to add the code/description clause.
		addFilterField("filter", R.string.filter_ell, afterFilter).selectedValue = "";

		if (ApiClient.isEmpty(articleCode)) {
			addButton("article", getString(R.string.article), 0.35f, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(PromosActivity.this, ArticlesActivity.class).putExtra("search",
							true), RQ_FILTER_ARTICLE);
				}
			});
		}

		if (invoiceId == 0) {
			addButton("customer", getString(R.string.customer), 0.35f, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(PromosActivity.this, CustomersActivity.class).putExtra("select",
							true), RQ_FILTER_CUSTOMER);
				}
			});
		}

		addListTo(middleLayout);

		// For an invoice, current_invoice_valid is rewritten so that only the promos that
		// Promo.loadPromos returns for it carry 1.
		if (invoiceId != 0) {
			StringBuilder allValues = new StringBuilder();

			ArrayList<Promo> promos = new ArrayList<Promo>();
			Promo.loadPromos(this, promos, invoiceId, (int) CommonHelpers.currentTimeDividedBy(1000L), new int[] { 0, 1 }, true, null);

			promos.size();

			// The row ids are joined into a comma list for the IN clause below; rows 4, 9 and 12
			// give "4,9,12".
			for (Promo promo : promos) {
				if (allValues.length() > 0) {
					allValues.append(",");
				}
				allValues.append(promo.rowId);
			}

			// Clearing and setting run in one transaction, so the flags are never seen half reset.
			// If an execSQL throws, setTransactionSuccessful is skipped and endTransaction rolls
			// both statements back.
			ApiClient.database.beginTransaction();
			try {
				ApiClient.database.execSQL("update promos set current_invoice_valid=0 where current_invoice_valid!=0");

				// With no applicable promos the list is empty and the IN clause is skipped, which
				// leaves every flag at 0.
				if (allValues.length() > 0) {
					ApiClient.database.execSQL("update promos set current_invoice_valid=1"
							+ " where _id in ("
							+ allValues.toString()
							+ ")");
				}

				ApiClient.database.setTransactionSuccessful();
			} finally {
				ApiClient.database.endTransaction();
			}
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are used only with RESULT_OK, so a cancelled picker leaves the filter unchanged.
		// The matching filter entry exists whenever one of these codes returns, because only its
		// own button starts the picker.
		if (requestCode == RQ_FILTER_ARTICLE && resultCode == Activity.RESULT_OK) {
			FilterOption articleOption = filters.get("article");
			articleOption.selectedValue = data.getStringExtra("code");
			articleOption.setDisplayText(data.getStringExtra("description"));

			// The list is requeried with the new value, and the menu is rebuilt so the clear
			// item's visibility follows it.
			refreshList();
			supportInvalidateOptionsMenu();
		} else if (requestCode == RQ_FILTER_CUSTOMER && resultCode == Activity.RESULT_OK) {
			FilterOption customerOption = filters.get("customer");
			customerOption.selectedValue = data.getStringExtra("code");
			customerOption.setDisplayText(data.getStringExtra("name"));

			refreshList();
			supportInvalidateOptionsMenu();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_ITEM_CLEAR, 0, R.string.clear_filter).setShowAsAction(8);

		// Added only for an invoice; onPrepareOptionsMenu looks it up under the same condition,
		// because findItem returns null for an item that was never added.
		if (invoiceId != 0) {
			menu.add(0, MENU_ITEM_SHOW_ALL, 0, R.string.show_all_promos).setShowAsAction(8);
		}

		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Clear is shown only when an article or a customer is picked; text in the filter field
		// does not count. A filter is null when its button was not added.
		boolean hasData = false;

		FilterOption articleFilter = filters.get("article");
		if (articleFilter != null && !ApiClient.isEmpty(articleFilter.getSelectedValue())) {
			hasData = true;
		}
		FilterOption customerFilter = filters.get("customer");
		if (customerFilter != null && !ApiClient.isEmpty(customerFilter.getSelectedValue())) {
			hasData = true;
		}

		menu.findItem(MENU_ITEM_CLEAR).setVisible(hasData);

		if (invoiceId != 0) {
			// The title carries the current state, so after one toggle it reads as the show-all
			// label followed by ": " and the yes string.
			menu.findItem(MENU_ITEM_SHOW_ALL).setTitle(
					getString(R.string.show_all_promos) + ": " + (showAll ? getString(R.string.yes) : getString(R.string.no)));
		}

		return true;
	}

	@Override
	public final void onBuildSummary(StringBuilder queryBuilder, ArrayList queryParams) {
		// Parameters are added in the same order as the placeholders they fill, so any new clause
		// must append its values right after its text. end_date is compared with currentTime -
		// 86400, which keeps a promo listed for one day after it ends: with currentTime 1000000,
		// an end of 920000 still passes (920000 > 913600), but an end of 913600 does not.
		queryBuilder.append("select * from promos");
		queryBuilder.append(" where status=1 and start_date<=? and end_date>?");
		if (invoiceId != 0 && !showAll) {
			// only those that are valid for the current invoice
			queryBuilder.append(" and current_invoice_valid=1");
		}
		queryParams.add(String.valueOf(currentTime));
		queryParams.add(String.valueOf(currentTime - 86400));

		FilterOption codeDescriptionOption = filters.get("filter");
		// The text filter matches code or description as a substring, with the same %text% bound
		// to both placeholders.
		if (!"".equals(codeDescriptionOption.getSelectedValue())) {
			String s = codeDescriptionOption.getSelectedValue();
			queryBuilder.append(" and (code like ? or description like ?)");
			queryParams.add("%" + s + "%");
			queryParams.add("%" + s + "%");
		}

		FilterOption articleOption = filters.get("article");
		// A picked article keeps promos that have an articles condition whose list contains the
		// code, or an action whose articles contain it. LIKE matches substrings, so code 12 also
		// matches a list holding 120.
		if (articleOption != null && !ApiClient.isEmpty(articleOption.getSelectedValue())) {
			queryBuilder.append(" and (exists(select * from promo_conditions where promo_code=promos.code and object=? and list like ?)");
			queryBuilder.append(" or exists(select * from promo_actions where promo_code=promos.code and articles like ?)");
			queryBuilder.append(")");
			queryParams.add("articles");
			queryParams.add("%" + articleOption.getSelectedValue() + "%");
			queryParams.add("%" + articleOption.getSelectedValue() + "%");
		}

		FilterOption customerOption = filters.get("customer");
		// A picked customer keeps promos whose customers condition lists the code, and also every
		// promo that has no customers condition at all.
		if (customerOption != null && !ApiClient.isEmpty(customerOption.getSelectedValue())) {
			queryBuilder.append(" and (exists(select * from promo_conditions where promo_code=promos.code and object=? and list like ?)");
			queryBuilder.append(" or not exists(select * from promo_conditions where promo_code=promos.code and object=?)");
			queryBuilder.append(")");
			queryParams.add("customers");
			queryParams.add("%" + customerOption.getSelectedValue() + "%");
			queryParams.add("customers");
		}

		// Lower priority values come first; ties go to the earlier start.
		queryBuilder.append(" order by priority asc,start_date asc");
	}

	/**
	 * numberView is set to empty because this list has nothing to show in the layout's third
	 * field.
	 */
	@Override
	public final void bindItem(View convertView, Cursor item) {
		((TextView) convertView.findViewById(R.id.codeView)).setText(item.getString(item.getColumnIndex("code")));
		((TextView) convertView.findViewById(R.id.descriptionView)).setText(item.getString(item.getColumnIndex("description")));
		((TextView) convertView.findViewById(R.id.numberView)).setText("");
	}

	@Override
	public final void onDataLoaded(Cursor list) {
		// The title shows the number of rows in the freshly loaded cursor.
		ApiClient.setTitleWithCount(this, R.string.promotions, list.getCount());
	}

	@Override
	public final void onItemSelected(int index) {
		// index is not used; onPrepareDialog reads the row from selectedId.
		showDialog(DIALOG_PROMO);
	}

	@Override
	public final void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_PROMO) {
			// fillPromoView returns the promo code, which becomes the dialog title; if no row has
			// that id, the title is the empty string.
			dialog.setTitle(fillPromoView(this, dialog.findViewById(R.id.promoLayout), selectedId));
		}

		super.onPrepareDialog(id, dialog);
	}

	@Override
	public final Dialog onCreateDialog(int id) {
		if (id == DIALOG_PROMO) {
			// Inflated without a parent, since the AlertDialog provides the container through
			// setView.
			View promoView = LayoutInflater.from(this).inflate(R.layout.promo_dlg, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.promotion);
			builder.setView(promoView);
			builder.setNegativeButton(R.string.close, null);

			return builder.create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ITEM_SHOW_ALL:
				// Flipping the flag changes the query, and invalidating the menu lets
				// onPrepareOptionsMenu rewrite the item title.
				showAll = !showAll;
				refreshList();
				supportInvalidateOptionsMenu();
				break;
			case MENU_ITEM_CLEAR:
				// Clear sets the text field's label to empty and returns article and customer to
				// their button labels with empty values. Those two are touched only when their
				// buttons were added.
				FilterOption codeDescriptionOption = filters.get("filter");
				codeDescriptionOption.setDisplayText("");

				if (filters.get("article") != null) {
					FilterOption countriesOption = filters.get("article");
					countriesOption.setDisplayText(getString(R.string.article));
					countriesOption.selectedValue = "";
				}
				if (filters.get("customer") != null) {
					FilterOption cityOption = filters.get("customer");
					cityOption.setDisplayText(getString(R.string.customer));
					cityOption.selectedValue = "";
				}

				refreshList();
				supportInvalidateOptionsMenu();
				break;
		}

		// The superclass is called for every item, including the two handled here, and its result
		// is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the promo_dlg views for the promo with _id promoId and returns its code, or "" when no
	 * row exists. Conditions and actions are looked up by that code and are read only when the
	 * promo row exists. Each cursor is closed after use.
	 */
	public static String fillPromoView(Context ctx, View v, int promoId) {
		String promoCode = "";

		Cursor promo = ApiClient.database.rawQuery("select * from promos where _id=?", new String[] { String.valueOf(promoId) });

		if (promo.moveToNext()) {
			promoCode = promo.getString(promo.getColumnIndex("code"));

			int type = promo.getInt(promo.getColumnIndex("type"));

			UiUtils.setTextOrHideView((TextView) v.findViewById(R.id.descriptionView),
					promo.getString(promo.getColumnIndex("description")));

			TextView typeView = (TextView) v.findViewById(R.id.typeView);
			String typeString = "?";
			// Any type outside 0-2 shows "?".
			switch (promo.getInt(promo.getColumnIndex("type"))) {
				case 0:
					typeString = ctx.getString(R.string.regular);
					break;
				case 1:
					typeString = ctx.getString(R.string.accumulated);
					break;
				case 2:
					typeString = ctx.getString(R.string.reward);
					break;
			}
			UiUtils.setTextOrHide(typeView, typeString);

			// Type 2 promos are given empty text for both dates instead of formatted start and end
			// timestamps.
			if (type == 2) {
				UiUtils.setTextOrHide((TextView) v.findViewById(R.id.startDateView), "");
				UiUtils.setTextOrHide((TextView) v.findViewById(R.id.endDateView), "");
			} else {
				Date startDate = ApiClient.dateFromTimestamp(promo.getInt(promo.getColumnIndex("start_date")));
				Date endDate = ApiClient.dateFromTimestamp(promo.getInt(promo.getColumnIndex("end_date")));

				// fill start and end dates
				UiUtils.setTextOrHide((TextView) v.findViewById(R.id.startDateView), ApiClient.dateFormatDayMonthYear.format(startDate));
				UiUtils.setTextOrHide((TextView) v.findViewById(R.id.endDateView), ApiClient.dateFormatDayMonthYear.format(endDate));
			}

			// fill payment method
			String paymentMethodString;
			// Code 1 shows cash and 2 shows credit; anything else, including 0, shows the any
			// label.
			switch (promo.getInt(promo.getColumnIndex("payment_method"))) {
				case 1:
					paymentMethodString = ctx.getString(R.string.cash);
					break;
				case 2:
					paymentMethodString = ctx.getString(R.string.credit);
					break;
				default:
					paymentMethodString = ctx.getString(R.string.any);
					break;
			}

			UiUtils.setTextFromCursor(R.id.priorityView, promo, v, "priority");
			UiUtils.setTextFromCursor(R.id.minSaleView, promo, v, "min_sale");
			UiUtils.setTextFromCursor(R.id.maxSaleView, promo, v, "max_sale");
			((TextView) v.findViewById(R.id.paymentMethodView)).setText(paymentMethodString);

			TextView applyForView = (TextView) v.findViewById(R.id.applyActionsView);
			// 0 applies all actions and 1 a single choice; other values show "?".
			switch (promo.getInt(promo.getColumnIndex("actions_apply"))) {
				case 0:
					applyForView.setText(ctx.getString(R.string.all_actions));
					break;
				case 1:
					applyForView.setText(ctx.getString(R.string.single_choice));
					break;
				default:
					applyForView.setText("?");
					break;
			}

			TextView documentTypeView = (TextView) v.findViewById(R.id.documentTypeView);
			// document_type is a comma list of numeric codes. Codes 0-3 become their names joined
			// by ", ", other numbers are dropped, and entries that fail parseInt are skipped by
			// the catch. For example, "1,3,x,9" yields the invoice and quote names, and " 3" with
			// a leading space is skipped because parseInt does not trim.
			String docsString = promo.getString(promo.getColumnIndex("document_type"));
			StringBuilder docsStringBuilder = new StringBuilder();
			if (!ApiClient.isEmpty(docsString)) {
				String[] docs = docsString.split(",");
				for (String doc : docs) {
					try {
						int docType = Integer.parseInt(doc);
						String docName = null;
						switch (docType) {
							case 1:
								docName = ctx.getString(R.string.invoice);
								break;
							case 2:
								docName = ctx.getString(R.string.order);
								break;
							case 3:
								docName = ctx.getString(R.string.quote);
								break;
							case 0:
								docName = ctx.getString(R.string.any);
								break;
						}

						if (docName != null) {
							if (docsStringBuilder.length() > 0) {
								docsStringBuilder.append(", ");
							}
							docsStringBuilder.append(docName);
						}
					} catch (Exception ex) {
						// entries that are not numbers are skipped
					}
				}
			}
			documentTypeView.setText(docsStringBuilder.toString());

			TextView conditionsView = (TextView) v.findViewById(R.id.conditionsView);
			StringBuilder c = new StringBuilder();
			int index = 1;
			// Condition columns are read by position in this select list: 0 condition, 1 object, 2
			// list, 3-5 quantity operator and bounds, 6-8 amount operator and bounds.
			Cursor conditions = ApiClient.database.rawQuery("select"
					+ " condition,object,list,quantity_condition,quantity1,quantity2,amount_condition,amount1,amount2"
					+ " from promo_conditions where promo_code=?", new String[] { promoCode });
			while (conditions.moveToNext()) {
				// Each condition becomes a numbered line ending in <br>, such as "1. " followed by
				// label, relation and values.
				c.append(index++).append(". ");

				// Known object codes become localized labels; any other code is shown as stored.
				String objectString = conditions.getString(1);
				if ("categories".equals(objectString)) {
					objectString = ctx.getString(R.string.category);
				} else if ("subcategories".equals(objectString)) {
					objectString = ctx.getString(R.string.subcategory);
				} else if ("brands".equals(objectString)) {
					objectString = ctx.getString(R.string.brand);
				} else if ("families".equals(objectString)) {
					objectString = ctx.getString(R.string.family);
				} else if ("inv_types".equals(objectString)) {
					objectString = ctx.getString(R.string.inv_type);
				} else if ("articles".equals(objectString)) {
					objectString = ctx.getString(R.string.article);
				} else if ("article_priorities".equals(objectString)) {
					objectString = ctx.getString(R.string.article_priorities);
				} else if ("payment_methods".equals(objectString)) {
					objectString = ctx.getString(R.string.payment_term);
				} else if ("payment_methods_2".equals(objectString)) {
					objectString = ctx.getString(R.string.payment_method);
				} else if ("price_lists".equals(objectString)) {
					objectString = ctx.getString(R.string.price_list);
				} else if ("business_types".equals(objectString)) {
					objectString = ctx.getString(R.string.business_type);
				} else if ("subchannels".equals(objectString)) {
					objectString = ctx.getString(R.string.subchannel);
				} else if ("customer_groups".equals(objectString)) {
					objectString = ctx.getString(R.string.customer_group);
				} else if ("areas".equals(objectString)) {
					objectString = ctx.getString(R.string.areas);
				} else if ("geo_areas".equals(objectString)) {
					objectString = ctx.getString(R.string.geo_areas);
				} else if ("countries".equals(objectString)) {
					objectString = ctx.getString(R.string.countries);
				} else if ("provinces".equals(objectString)) {
					objectString = ctx.getString(R.string.provinces);
				} else if ("cities".equals(objectString)) {
					objectString = ctx.getString(R.string.cities);
				} else if ("cantons".equals(objectString)) {
					objectString = ctx.getString(R.string.cantons);
				} else if ("districts".equals(objectString)) {
					objectString = ctx.getString(R.string.districts);
				} else if ("customers".equals(objectString)) {
					objectString = ctx.getString(R.string.customer);
				} else if ("customer_addresses".equals(objectString)) {
					objectString = ctx.getString(R.string.customer_address);
				} else if ("storages".equals(objectString)) {
					objectString = ctx.getString(R.string.storage);
				} else if ("users".equals(objectString)) {
					objectString = ctx.getString(R.string.user);
				} else if ("user_groups".equals(objectString)) {
					objectString = ctx.getString(R.string.user_group);
				} else if ("roles".equals(objectString)) {
					objectString = ctx.getString(R.string.roles);
				} else if ("sales_departments".equals(objectString)) {
					objectString = ctx.getString(R.string.sales_department);
				} else if ("sale_channels".equals(objectString)) {
					objectString = ctx.getString(R.string.sale_channel);
				} else if ("day_of_week".equals(objectString)) {
					objectString = ctx.getString(R.string.day_of_week);
				}
				c.append(objectString).append(" ");

				// Codes 0-3 give the relation word; any other code gives "?".
				switch (conditions.getInt(0)) {
					case 0:
						c.append(ctx.getString(R.string.in));
						break;
					case 1:
						c.append(ctx.getString(R.string.all_in));
						break;
					case 2:
						c.append(ctx.getString(R.string.not_in));
						break;
					case 3:
						c.append(ctx.getString(R.string.exclude));
						break;
					default:
						c.append("?");
				}

				// describeValues gets the raw object code from column 1, not the translated label,
				// together with the stored list.
				c.append(" (").append(Promo.describeValues(ctx, conditions.getString(1), conditions.getString(2)))
						.append(")");

				// 0 means no quantity condition. Operator codes 6 and above also print the second
				// bound after the word "and". The symbol is XML-escaped because the whole text is
				// passed to fromHtml.
				int quantityCondition = conditions.getInt(3);
				if (quantityCondition != 0) {
					c.append(" ").append(ctx.getString(R.string.quantity));
					c.append(" ").append(ApiClient.escapeXml(Promo.operatorSymbol(quantityCondition)));
					c.append(" ").append(ApiClient.threeDecimalFormat.format(conditions.getDouble(4)));

					if (quantityCondition >= 6) {
						// range conditions also show the second value
						c.append(" ").append(ctx.getString(R.string.and));
						c.append(" ").append(ApiClient.threeDecimalFormat.format(conditions.getDouble(5)));
					}
				}

				// Same rules as the quantity part, but the bounds use the currency format.
				int amountCondition = conditions.getInt(6);
				if (amountCondition != 0) {
					c.append(" ").append(ctx.getString(R.string.amount));
					c.append(" ").append(ApiClient.escapeXml(Promo.operatorSymbol(amountCondition)));
					c.append(" ").append(ApiClient.currencyFormat.format(conditions.getDouble(7)));

					if (amountCondition >= 6) {
						// range conditions also show the second value
						c.append(" ").append(ctx.getString(R.string.and));
						c.append(" ").append(ApiClient.currencyFormat.format(conditions.getDouble(8)));
					}
				}

				c.append("<br>");
			}
			conditions.close();
			// A promo with no conditions shows a dash.
			conditionsView.setText(ApiClient.fromHtml(c.length() == 0 ? "&mdash;" : c.toString()));

			TextView actionsView = (TextView) v.findViewById(R.id.actionsView);
			c = new StringBuilder();
			index = 1;
			// Action columns are read by name through getColumnIndex, unlike the positional reads
			// above.
			Cursor actions = ApiClient.database.rawQuery("select"
					+ " action,categories,brands,families,articles,discount,gift,gift_base,gift_from,inventory,inventory_used"
					+ " from promo_actions where promo_code=?", new String[] { promoCode });
			while (actions.moveToNext()) {
				c.append(index++).append(". ");

				// Codes 1 and 2 are both labelled as a gift. Every code other than 0, including
				// unknown ones labelled "?", takes the gift branch below.
				int actionType = actions.getInt(0);
				switch (actionType) {
					case 0:
						c.append(ctx.getString(R.string.discount));
						break;
					case 1:
					case 2:
						c.append(ctx.getString(R.string.gift));
						break;
					default:
						c.append("?");
				}

				c.append(" ");
				if (actionType == 0) {
					c.append(ApiClient.percentFormat.format(actions.getDouble(actions.getColumnIndex("discount"))));
				} else {
					// gift
					double gift = actions.getDouble(actions.getColumnIndex("gift"));
					double giftBase = actions.getDouble(actions.getColumnIndex("gift_base"));
					double giftFrom = actions.getDouble(actions.getColumnIndex("gift_from"));

					// The gift quantity comes first. "every" plus the base follows only when the
					// base is above 0, and "from" plus the start follows only when both the base
					// and the start are above 0. The discount percent is always appended.
					c.append(ApiClient.threeDecimalFormat.format(gift));
					if (giftBase > 0) {
						c.append(" ").append(ctx.getString(R.string.every)).append(" ").append(ApiClient.threeDecimalFormat.format(giftBase));
						if (giftFrom > 0) {
							c.append(" ").append(ctx.getString(R.string.from)).append(" ").append(ApiClient.threeDecimalFormat.format(giftFrom));
						}
					}
					c.append(" ").append(ctx.getString(R.string.with_discount)).append(" ")
							.append(ApiClient.percentFormat.format(actions.getDouble(actions.getColumnIndex("discount"))));
				}

				String aCategories = actions.getString(actions.getColumnIndex("categories"));
				String aBrands = actions.getString(actions.getColumnIndex("brands"));
				String aFamilies = actions.getString(actions.getColumnIndex("families"));
				String aArticles = actions.getString(actions.getColumnIndex("articles"));
				// With no category, brand, family or article list, the action covers every article
				// matching the conditions. Otherwise each non-empty list is written as a clause,
				// and the clauses are joined with "and".
				if (ApiClient.isEmpty(aCategories) && ApiClient.isEmpty(aBrands) && ApiClient.isEmpty(aFamilies)
						&& ApiClient.isEmpty(aArticles)) {
					c.append(" ").append(ctx.getString(R.string.for_every_matching_article_in_conditions));
				} else {
					boolean any = false;
					c.append(" ").append(ctx.getString(R.string.for_articles_in_filter));
					c.append(" (");

					if (!ApiClient.isEmpty(aCategories)) {
						c.append(ctx.getString(R.string.category));
						c.append(" " + ctx.getString(R.string.in) + " (");
						c.append(Promo.describeValues(ctx, "categories", aCategories));
						c.append(")");

						any = true;
					}

					if (!ApiClient.isEmpty(aBrands)) {
						if (any) {
							c.append(" ").append(ctx.getString(R.string.and)).append(" ");
						}
						c.append(ctx.getString(R.string.brand));
						c.append(" " + ctx.getString(R.string.in) + " (");
						c.append(Promo.describeValues(ctx, "brands", aBrands));
						c.append(")");

						any = true;
					}

					if (!ApiClient.isEmpty(aFamilies)) {
						if (any) {
							c.append(" ").append(ctx.getString(R.string.and)).append(" ");
						}
						c.append(ctx.getString(R.string.family));
						c.append(" " + ctx.getString(R.string.in) + " (");
						c.append(Promo.describeValues(ctx, "families", aFamilies));
						c.append(")");

						any = true;
					}

					if (!ApiClient.isEmpty(aArticles)) {
						if (any) {
							c.append(" ").append(ctx.getString(R.string.and)).append(" ");
						}
						c.append(ctx.getString(R.string.article));
						c.append(" " + ctx.getString(R.string.in) + " (");
						c.append(Promo.describeValues(ctx, "articles", aArticles));
						c.append(")");
					}

					c.append(" )");
				}

				// Inventory values are shown only when the column is not NULL, so a stored 0 still
				// appears; the value is wrapped in <strong> for bold HTML.
				if (!actions.isNull(actions.getColumnIndex("inventory"))) {
					c.append(" ").append(ctx.getString(R.string.inventory))
							.append(": <strong>")
							.append(ApiClient.currencyFormat.format(actions.getDouble(actions.getColumnIndex("inventory"))))
							.append("</strong>");
				}
				if (!actions.isNull(actions.getColumnIndex("inventory_used"))) {
					c.append(" ").append(ctx.getString(R.string.inventory_used))
							.append(": <strong>")
							.append(ApiClient.currencyFormat.format(actions.getDouble(actions.getColumnIndex("inventory_used"))))
							.append("</strong>");
				}

				c.append("<br>");
			}
			actions.close();
			// A promo with no actions shows a dash.
			actionsView.setText(c.length() == 0 ? ApiClient.fromHtml("&mdash;") : ApiClient.fromHtml(c.toString()));
		}

		// Closed whether or not a row was found.
		promo.close();

		return promoCode;
	}
}
