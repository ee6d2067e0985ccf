/*
 * Shows the current user's sales as a list summed by article, category, family, brand or inventory
 * type, narrowed by four filter buttons for sale type, payment type, dimension and period.
 * onCreate builds the filters and a footer row, and onBuildSummary writes the grouped SQL with its
 * bind arguments from the current filter values. bindItem draws each grouped row, and onDataLoaded
 * sums the whole cursor into the footer. The print menu calls onBuildSummary itself, so a local
 * printout lists the same rows as the screen, while a remote printer receives only the filter
 * values. loadOptions supplies the choices for each filter key.
 */
package com.velvonix.mobilesales2;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import app.db.ApiClient;
import app.db.UiUtils;
import app.invoice.IntPair;
import app.invoice.OptionItem;
import app.invoice.UserSession;
import app.print.BasePrinter;
import app.print.RemotePrinter;
import app.util.SoundPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class StatsActivity extends DatabaseListActivity
{
	/**
	 * Footer text holding the summed total, plus the summed kg when the alternate unit is used; it
	 * is set once in onCreate and rewritten by every onDataLoaded call.
	 */
	public TextView amountView;
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Rows use chart_item, whose descriptionView, codeView, totalView and quantityView are the
		// views bindItem looks up.
		itemLayoutId = R.layout.chart_item;
		
		addTopRow();
		
		UserSession session = UserSession.getInstance(this);
		
		// default sale type from the user's rights
		int defaultSaleType = 1;
		// The first right found picks the default: CreateInvoice gives 1, otherwise CreateOrder 2,
		// CreateTransfer 3, CreateRefund 6. A user with none of these still gets 1, although
		// loadOptions would then offer no option with that value.
		if (!session.hasRight("CreateInvoice"))
		{
			if (session.hasRight("CreateOrder"))
				defaultSaleType = 2;
			else
				if (session.hasRight("CreateTransfer"))
					defaultSaleType = 3;
				else
					if (session.hasRight("CreateRefund"))
						defaultSaleType = 6;
		}
		
		FilterOption saleOption = addFilterButton("sale", getString(R.string.sale), 0.25f);
		// The value is kept as a string because onBuildSummary binds it straight into
		// invoices.type=?.
		saleOption.selectedValue = String.valueOf(defaultSaleType);
		saleOption.setDisplayText(SoundPlayer.getDocumentTypeName(this, defaultSaleType));
		
		FilterOption typeOption = addFilterButton("type", getString(R.string.type), 0.25f);
		// "all" matches none of the cash, credit or promo branches in onBuildSummary, so no
		// payment filter is added.
		typeOption.selectedValue = "all";
		typeOption.setDisplayText(getString(R.string.all));
		
		FilterOption dimensionOption = addFilterButton("dimension", getString(R.string.dimension), 0.25f);
		dimensionOption.selectedValue = "article";
		dimensionOption.setDisplayText(getString(R.string.article));
		
		FilterOption periodOption = addFilterButton("period", getString(R.string.period), 0.25f);
		// The period value is turned into a start and end time by ApiClient.getDateRange, both in
		// the query and in the remote print parameters.
		periodOption.selectedValue = "today";
		periodOption.setDisplayText(getString(R.string.today));
		
		addListTo(middleLayout);
		
		// Three density-independent pixels are converted to device pixels, so the footer padding
		// looks the same on every screen density.
		int padding = ApiClient.dpToPx(this, 3.0f);
		addBottomRow().setPadding(padding, padding, padding, padding);
		
		TextView totalTextView = new TextView(this);
		totalTextView.setText(R.string.total);
		UiUtils.setTextStyle(totalTextView, this, android.R.style.TextAppearance_Small);
		// The label is added with weight 1 and the amount with weight 0, so the label takes the
		// spare width and the bold amount stays right-aligned at the end.
		addViewWithWeight(totalTextView, 1);
		
		amountView = new TextView(this);
		amountView.setText(R.string.amount);
		UiUtils.setTextStyle(amountView, this, android.R.style.TextAppearance_Small);
		amountView.setTypeface(null, Typeface.BOLD);
		UiUtils.alignRight(amountView);
		addViewWithWeight(amountView, 0);
	}
	
	@Override
	public final void onBuildSummary(StringBuilder query, ArrayList whereArgs)
	{
		// Each of the four keys must be in filters, or get returns null and the call fails. The
		// where arguments are added in the order of the placeholders: user code, start, end, 3, 5,
		// sale type. Changing the order of the appends shifts every binding.
		HashMap<String, FilterOption> filters = this.filters;
		
		String selectedSale = filters.get("sale").getSelectedValue();
		String selectedType = filters.get("type").getSelectedValue();
		String selectedDimension = filters.get("dimension").getSelectedValue();
		String selectedPeriod = filters.get("period").getSelectedValue();
		
		// The aliases total, quantity, quantity_alt and kg are read by name in onDataLoaded,
		// bindItem and the print loop, so renaming one here breaks those readers.
		query.append("select SUM(invoice_details.total) as total,SUM(invoice_details.quantity) as quantity,SUM(invoice_details.quantity_alt) as quantity_alt,SUM(invoice_details.kg) as kg,");
		
		// Any dimension other than article, category, family or brand, including the
		// "inventory_type" option from loadOptions, falls through to the inv_types columns.
		if ("article".equals(selectedDimension))
			query.append("articles._id,articles.description,articles.code");
		else if ("category".equals(selectedDimension))
			query.append("categories._id,categories.description,categories.code");
		else if ("family".equals(selectedDimension))
			query.append("families._id,families.description,families.code");
		else if ("brand".equals(selectedDimension))
			query.append("brands._id,brands.description,brands.code");
		else
			query.append("inv_types._id,inv_types.description,inv_types.code");
		
		// The where clause tests invoices columns, so detail rows without an invoice drop out.
		// Rows whose article has no category, family, brand or type still count, grouped under
		// null id, description and code.
		query.append(" from invoice_details");
		query.append(" left join invoices on invoices._id=invoice_details.invoice_id");
		query.append(" left join articles on articles.code=invoice_details.article_code");
		query.append(" left join categories on categories.code=articles.category_code");
		query.append(" left join families on families.code=articles.family_code");
		query.append(" left join brands on brands.code=articles.brand_code");
		query.append(" left join inv_types on inv_types.code=articles.inv_type_code");
		
		// Only invoices with a nonzero confirm_date that belong to the logged-in user are summed.
		query.append(" where invoices.confirm_date!=0 and invoices.user_code=?");
		
		whereArgs.add(UserSession.getInstance(this).userCode);
		
		// The range is half-open: first is compared with >= and second with <, so a row stamped
		// exactly at second falls into the next period.
		IntPair startEnd = ApiClient.getDateRange(selectedPeriod);
		
		query.append(" and invoices.create_date>=? and invoices.create_date<? and invoices.status not in (?,?) and invoices.type=?");
		whereArgs.add(String.valueOf(startEnd.first));
		whereArgs.add(String.valueOf(startEnd.second));
		
		// Invoices whose status is 3 or 5 are left out of every sum.
		whereArgs.add(String.valueOf(3));
		whereArgs.add(String.valueOf(5));
		whereArgs.add(selectedSale);
		
		// cash and credit filter on invoices.concept. promo keeps only detail lines whose
		// discount_p is nonzero, with coalesce counting a null as zero.
		if ("cash".equals(selectedType))
			query.append(" and invoices.concept=1");
		else if ("credit".equals(selectedType))
			query.append(" and invoices.concept=2");
		else if ("promo".equals(selectedType))
			query.append(" and coalesce(invoice_details.discount_p, 0.0)!=0.0");
		
		// The grouped columns repeat the selected ones. Articles are sorted by the column named in
		// the "general.articles_sort_column" setting, default description, and that name is pasted
		// into the SQL text, not bound.
		query.append( " group by ");
		
		if ("article".equals(selectedDimension))
			query.append("articles._id,articles.description,articles.code order by articles." + UserSession.getInstance(this).settings.getString("general.articles_sort_column", "description"));
		else if ("category".equals(selectedDimension))
			query.append("categories._id,categories.description,categories.code order by categories.description");
		else if ("family".equals(selectedDimension))
			query.append("families._id,families.description,families.code order by families.description");
		else if ("brand".equals(selectedDimension))
			query.append("brands._id,brands.description,brands.code order by brands.description");
		else
			query.append("inv_types._id,inv_types.description,inv_types.code order by inv_types.description");
	}
	
	@Override
	public final void onDataLoaded(Cursor data)
	{
		// Sums total and kg over every row. moveToFirst returning false on an empty cursor skips
		// the loop, so the footer then shows zero. For example, rows with totals 10.5 and 4.5 give
		// 15.
		double total = 0;
		double kg = 0;
		
		if (data.moveToFirst())
		{
			do
			{
				total += data.getDouble(data.getColumnIndex("total"));
				kg += data.getDouble(data.getColumnIndex("kg"));
				data.moveToNext();
			}
			while (!data.isAfterLast());
		}
		
		String text = ApiClient.currencyFormat.format(total);
		
		// With the alternate unit the footer becomes the formatted total, then "$ / ", then kg to
		// three decimals and "KG".
		if (UserSession.getInstance(this).usesAltUnit())
			text += "$ / " + ApiClient.threeDecimalFormat.format(kg) + "KG";
		
		amountView.setText(text);
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		// Item id 101 is the one onOptionsItemSelected checks for printing.
		menu.add(Menu.NONE, 101, 0, R.string.print);
		
		return true;
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem menuItem)
	{
		if (menuItem.getItemId() == 101)
		{
			try
			{
				// The "printer2" setting picks the printer. A RemotePrinter gets only named
				// parameters, any other printer gets a report built line by line here, and both
				// paths finish with start().
				BasePrinter printer = BasePrinter.createPrinter(this, "printer2");
				
				boolean remotePrinter = printer instanceof RemotePrinter;
				
				HashMap<String, FilterOption> filters = this.filters;
				
				if (remotePrinter)
				{
					// The period and the date range computed from it are both sent, using the same
					// getDateRange call as the query. The payment filter goes under the key "tpy".
					String selectedPeriod = filters.get("period").getSelectedValue();
					
					((RemotePrinter)printer).putParam("action", "stats");
					((RemotePrinter)printer).putParam("sale", filters.get("sale").getSelectedValue());
					((RemotePrinter)printer).putParam("tpy", filters.get("type").getSelectedValue());
					((RemotePrinter)printer).putParam("dimension", filters.get("dimension").getSelectedValue());
					((RemotePrinter)printer).putParam("period", selectedPeriod);
					IntPair startEnd = ApiClient.getDateRange(selectedPeriod);
					((RemotePrinter)printer).putParam("startDate", String.valueOf(startEnd.first));
					((RemotePrinter)printer).putParam("endDate", String.valueOf(startEnd.second));
				}
				else
				{
					String[] headerContent;
					String[] lineContent;
					int[] lengths;
					int[] aligns;
					
					printer.setAlignment(2);
					printer.writeText(getString(R.string.sales));
					printer.newLine();
					
					printer.setAlignment(1);
					printer.writeText(UserSession.getInstance(this).userCode + " " + UserSession.getInstance(this).userName);
					printer.newLine();
					printer.writeText("Fecha: " + ApiClient.dateFormatDmy.format(new Date()) + " Hora: " + ApiClient.timeFormat.format(new Date()));
					printer.newLine();
					
					printer.setAlignment(3);
					
					// The article layout adds a price column, so it has four columns and the
					// others have three. lengths and aligns are reused for the header, every line
					// and the total row, so each content array must have the same number of cells.
					boolean isArticleDimension = "article".equals(filters.get("dimension").getSelectedValue());
					
					printer.printContent();
					
					if (isArticleDimension)
					{
						lengths = new int[] {0, 6, 8, 8};
						aligns = new int[] {0, 2, 2, 2};
						headerContent = new String[] {getString(R.string.article), getString(R.string.quantity), getString(R.string.price), getString(R.string.amount)};
					}
					else
					{
						lengths = new int[] {0, 8, 8};
						aligns = new int[] {0, 2, 2};
						headerContent = new String[] {getString(R.string.dimension), getString(R.string.quantity), getString(R.string.amount)};
					}
					
					printer.printColumns(headerContent, lengths, aligns);
					printer.printContent();
					
					StringBuilder query = new StringBuilder();
					ArrayList<String> whereArgs = new ArrayList<String>();
					
					// Building the query here with the same method as the list makes the printout
					// follow the filters currently shown on screen.
					onBuildSummary(query, whereArgs);
					
					Cursor data = ApiClient.database.rawQuery(query.toString(), whereArgs.toArray(new String[whereArgs.size()]));
					
					double itemQuantity, itemQuantityAlt, itemTotal;
					double totalQuantity = 0;
					double totalQuantityAlt = 0;
					double total = 0;
					
					// moveToNext starts before the first row, so an empty result prints only the
					// header and skips the total row.
					while (data.moveToNext())
					{
						String label = data.getString(data.getColumnIndex("code")) + " " + data.getString(data.getColumnIndex("description"));
						itemTotal = data.getDouble(data.getColumnIndex("total"));
						itemQuantity = data.getDouble(data.getColumnIndex("quantity"));
						itemQuantityAlt = data.getDouble(data.getColumnIndex("quantity_alt"));
						
						if (isArticleDimension)
						{
							// The unit price is total divided by quantity, using 1 when quantity
							// is zero. For example, total 12 and quantity 4 give 3, while total 12
							// and quantity 0 print 12.
							double price = itemTotal / (itemQuantity == 0 ? 1 : itemQuantity);
							
							String quantity = ApiClient.threeDecimalFormat.format(itemQuantity);
							
							if (UserSession.getInstance(this).usesAltUnit())
								quantity += " / " + ApiClient.threeDecimalFormat.format(itemQuantityAlt);
							
							lineContent = new String[] {label, quantity, ApiClient.currencyFormat.format(price), ApiClient.currencyFormat.format(itemTotal)};
							
							printer.printColumns(lineContent, lengths, aligns);
						}
						else
						{
							String quantity = ApiClient.threeDecimalFormat.format(itemQuantity);
							
							if (UserSession.getInstance(this).usesAltUnit())
								quantity += " / " + ApiClient.threeDecimalFormat.format(itemQuantityAlt);
							
							lineContent = new String[] {label, quantity, ApiClient.currencyFormat.format(itemTotal)};
							
							printer.printColumns(lineContent, lengths, aligns);
						}
						
						// Running sums are kept for the closing total row.
						totalQuantity += itemQuantity;
						totalQuantityAlt += itemQuantityAlt;
						total += itemTotal;
					}
					
					data.close();
					
					String quantity;
					
					// The total row is printed only when the summed amount is nonzero. In the
					// article layout its price cell is left empty so the amount stays under the
					// amount column.
					if (total != 0)
					{
						quantity = ApiClient.threeDecimalFormat.format(totalQuantity);
						
						if (UserSession.getInstance(this).usesAltUnit())
							quantity += " / " + ApiClient.threeDecimalFormat.format(totalQuantityAlt);
						
						printer.printContent();
						
						if (isArticleDimension)
						{
							lineContent = new String[] {getString(R.string.total), quantity, "", ApiClient.currencyFormat.format(total)};
							printer.printColumns(lineContent, lengths, aligns);
						}
						else
						{
							lineContent = new String[] {getString(R.string.total), quantity, ApiClient.currencyFormat.format(total)};
							printer.printColumns(lineContent, lengths, aligns);
						}
					}
					
					// Ten empty lines follow the report before the job is started.
					for (int i = 0; i < 10; i++)
						printer.newLine();
				}
				
				printer.start();
			}
			catch (Exception ex)
			{
				// An exception from creating the printer, building the report or running the query
				// is shown in an alert dialog with its message.
				ApiClient.buildErrorDialog(this, android.R.drawable.ic_dialog_alert, ex.getMessage()).show();
			}
		}
		
		// super is called for every item, including after a print.
		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public final void bindItem(View itemView, Cursor data)
	{
		// getColumnIndex returns -1 for a column the cursor lacks. The guards below leave the
		// quantity empty, or drop the alternate quantity, instead of failing on such a cursor.
		double itemTotal = data.getDouble(data.getColumnIndex("total"));
		
		((TextView)itemView.findViewById(R.id.descriptionView)).setText(data.getString(data.getColumnIndex("description")));
		((TextView)itemView.findViewById(R.id.codeView)).setText(data.getString(data.getColumnIndex("code")));
		
		((TextView)itemView.findViewById(R.id.totalView)).setText(ApiClient.currencyFormat.format(itemTotal));
		
		int quantityIndex = data.getColumnIndex("quantity");
		
		if (quantityIndex == -1)
			((TextView)itemView.findViewById(R.id.quantityView)).setText("");
		else
		{
			double quantity = data.getDouble(quantityIndex);
			
			StringBuilder quantityText = new StringBuilder();
			
			// The text is the quantity, then the alternate quantity in parentheses, then " x " and
			// the unit price. For example, total 12, quantity 4 and alternate 2 give quantity 4,
			// alternate 2 and price 3.
			quantityText.append(ApiClient.threeDecimalFormat.format(quantity));
			
			if (data.getColumnIndex("quantity_alt") != -1)
			{
				quantityText.append(" (");
				quantityText.append(ApiClient.threeDecimalFormat.format(data.getDouble(data.getColumnIndex("quantity_alt"))));
				quantityText.append(")");
			}
			
			// The divisor is swapped to 1 after the quantity is formatted, so a zero quantity
			// still shows as zero, while the unit price shows the whole total.
			if (quantity == 0)
				quantity = 1;
			
			quantityText.append(" x ");
			quantityText.append(ApiClient.currencyFormat.format(itemTotal / quantity));
			
			((TextView)itemView.findViewById(R.id.quantityView)).setText(quantityText.toString());
		}
	}
	
	@Override
	public final List<OptionItem> loadOptions(String key)
	{
		// Sale options appear only for rights the user holds. Their values 1, 2, 6, 31 and 3 are
		// what onBuildSummary binds as invoices.type. 31 is offered here but is never chosen by
		// the default in onCreate.
		if ("sale".equals(key))
		{
			ArrayList<OptionItem> options = new ArrayList<OptionItem>();
			UserSession session = UserSession.getInstance(this);
			
			if (session.hasRight("CreateInvoice"))
				options.add(new OptionItem(String.valueOf(1), getString(R.string.invoice)));
			
			if (session.hasRight("CreateOrder"))
				options.add(new OptionItem(String.valueOf(2), getString(R.string.order)));
			
			if (session.hasRight("CreateRefund"))
				options.add(new OptionItem(String.valueOf(6), getString(R.string.refund)));
			
			if (session.hasRight("CreateRefundOrder"))
				options.add(new OptionItem(String.valueOf(31), getString(R.string.refund_order)));
			
			if (session.hasRight("CreateTransfer"))
				options.add(new OptionItem(String.valueOf(3), getString(R.string.transfer)));
			
			return options;
		}
		else if ("type".equals(key))
		{
			ArrayList<OptionItem> options = new ArrayList<OptionItem>();
			
			options.add(new OptionItem("all", getString(R.string.all)));
			options.add(new OptionItem("cash", getString(R.string.cash)));
			options.add(new OptionItem("credit", getString(R.string.credit)));
			options.add(new OptionItem("promo", getString(R.string.promotions)));
			
			return options;
		}
		else if ("dimension".equals(key))
		{
			ArrayList<OptionItem> options = new ArrayList<OptionItem>();
			
			options.add(new OptionItem("article", getString(R.string.article)));
			options.add(new OptionItem("category", getString(R.string.category)));
			options.add(new OptionItem("family", getString(R.string.family)));
			options.add(new OptionItem("brand", getString(R.string.brand)));
			options.add(new OptionItem("inventory_type", getString(R.string.inventory_type)));
			
			return options;
		}
		else if ("period".equals(key))
		{
			ArrayList<OptionItem> options = new ArrayList<OptionItem>();
			
			// Each period value must be one that ApiClient.getDateRange understands, because it is
			// passed there unchanged.
			options.add(new OptionItem("today", getString(R.string.today)));
			options.add(new OptionItem("yesterday", getString(R.string.yesterday)));
			options.add(new OptionItem("this_week", getString(R.string.this_week)));
			options.add(new OptionItem("last_week", getString(R.string.last_week)));
			options.add(new OptionItem("this_month", getString(R.string.this_month)));
			options.add(new OptionItem("last_month", getString(R.string.last_month)));
			
			return options;
		}
		else
			return super.loadOptions(key);
	}
	
	@Override
	public final boolean shouldReloadOnChange(String key)
	{
		// Returns true for every key, so any filter change reloads the list and its footer total.
		return true;
	}
}
