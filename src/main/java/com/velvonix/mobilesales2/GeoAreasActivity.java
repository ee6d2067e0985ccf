/*
 * Lets the user pick a geographic area by drilling down the parent-child hierarchy in geo_areas.
 * onBuildSummary builds the list query from the current parentCode, an optional status restriction
 * and the filter text. Selecting an area with children lists those children, while selecting a
 * leaf returns its code, the slash-joined path of names and the caller's tag as the result. Back
 * returns to the top level, not one level up.
 */
package com.velvonix.mobilesales2;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.db.ApiClient;
import app.db.DatabaseHelper;
import app.invoice.UserSession;

import java.util.ArrayList;
import java.util.HashMap;

public class GeoAreasActivity extends DatabaseListActivity
{
	/**
	 * Code whose children are listed; null or empty means top-level areas.
	 */
	public String parentCode;
	/**
	 * Names of the chosen areas joined by "/", e.g. "North/Coast/Port"; reset on back.
	 */
	public String pathDescription;
	/**
	 * Copied from the starting intent and handed back unchanged in the result.
	 */
	public String tag;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		itemLayoutId= R.layout.code_description;

		if (getIntent()!=null)
		{
			tag= getIntent().getStringExtra("tag");
		}

		addTopRow();
		addIcon(R.drawable.filter);

		FilterOption filterOption= addFilterField("filter",R.string.filter_ell,1.0F);
		// Starts empty so the first query adds no text condition.
		filterOption.selectedValue="";

		addListTo(middleLayout);
	}

	@Override
	public void onBuildSummary(StringBuilder summaryText, ArrayList parameters)
	{
		UserSession userSession= UserSession.getInstance(this);

		summaryText.append("select a._id,a.code,a.description from geo_areas a where ");

		if (userSession.settings.getBoolean("GEO_AREAS_STATUS_0",false))
		{
			summaryText.append("status=0 and ");
		}

		if (ApiClient.isEmpty(parentCode))
		{
			// A null parent needs "is null"; comparing with a bound null would match nothing.
			summaryText.append("parent_code is null");
		}
		else
		{
			summaryText.append("parent_code=?");
			parameters.add(parentCode);
		}

		HashMap<String,FilterOption> filterOptions= filters;
		String searchText= filterOptions.get("filter").getSelectedValue();

		if (!ApiClient.isEmpty(searchText))
		{
			summaryText.append(" and (a.code like ? or a.description like ?)");
			// The same pattern is bound twice, once per placeholder, e.g. "ab" becomes "%ab%" for
			// both code and description.
			parameters.add("%"+filterOptions.get("filter").getSelectedValue()+"%");
			parameters.add("%"+filterOptions.get("filter").getSelectedValue()+"%");
		}

		summaryText.append(" order by description");
	}

	@Override
	public void bindItem(View view, Cursor currentRow)
	{
		((TextView)view.findViewById(R.id.codeView)).setText(currentRow.getString(currentRow.getColumnIndex("code")));
		((TextView)view.findViewById(R.id.descriptionView)).setText(currentRow.getString(currentRow.getColumnIndex("description")));
		((TextView)view.findViewById(R.id.numberView)).setText("");
	}

	@Override
	public void onDataLoaded(Cursor cursor)
	{
		ApiClient.setTitleWithCount(this,R.string.geo_areas,cursor.getCount());
	}

	@Override
	public void onItemSelected(int position)
	{
		Cursor currentRow= (Cursor)listAdapter.getCursor();
		String code= (String)currentRow.getString(currentRow.getColumnIndex("code"));
		String text= (String)currentRow.getString(currentRow.getColumnIndex("description"));

		pathDescription= (pathDescription!=null) ? (pathDescription+"/"+text) : text;

		// a leaf area is returned, otherwise its children are listed
		if (DatabaseHelper.queryInt("select count(_id) from geo_areas where parent_code=?",new String[] { code })==0)
		{
			setResult(RESULT_OK,new Intent().putExtra("code",code).putExtra("description",pathDescription).putExtra("tag",tag));
			finish();
		}
		else
		{
			parentCode= code;

			String searchText= ((FilterOption)filters.get("filter")).getSelectedValue();

			// With no search text the children are listed at once; otherwise the search text is
			// cleared instead of calling refreshList here.
			if (ApiClient.isEmpty(searchText))
			{
				refreshList();
			}
			else
			{
				((FilterOption)filters.get("filter")).setDisplayText("");
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// At top level back closes the activity; deeper down it resets to the top level and clears
		// the path.
		if (ApiClient.isEmpty(parentCode))
		{
			super.onBackPressed();
		}
		else
		{
			parentCode= null;
			pathDescription= null;

			String searchText= ((FilterOption)filters.get("filter")).getSelectedValue();

			if (ApiClient.isEmpty(searchText))
			{
				refreshList();
			}
			else
			{
				((FilterOption)filters.get("filter")).setDisplayText("");
			}
		}
	}
}
