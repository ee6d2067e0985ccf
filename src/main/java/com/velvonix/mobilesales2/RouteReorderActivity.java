/*
 * Lets the user drag the customers of one route day into a new order and save it. Route detail
 * rows for the given route, week and day are loaded, joined with their customers and addresses;
 * inactive rows and codes starting with "MIR" are left out, and rows are sorted by stored
 * sequence, then name. Each row becomes a RouteItem that keeps its load position. Dragging only
 * reorders the adapter. The confirm menu item writes each item's list index into the database in
 * one transaction and finishes with RESULT_OK.
 */
package com.velvonix.mobilesales2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import app.db.ApiClient;
import app.invoice.CustomerUtil;
import app.invoice.UserSession;

public class RouteReorderActivity extends DatabaseLockActivity {

	public DragSortController touchController;
	public DragSortListView listView;
	public RouteAdapter adapter;
	public String routeCode, week, day;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		adapter = new RouteAdapter(this);
		
		Intent intent = getIntent();
		routeCode = intent.getStringExtra("route_code");
		week = intent.getStringExtra("week");
		day = intent.getStringExtra("day");
		// The select ends at "b.", so appendCustomerNameColumn chooses the customer name column
		// from the session settings and adds the rest of the query. Its returned text is run as
		// the SQL.
		StringBuilder builder = new StringBuilder("select a.code,a.customer_code,a.customer_address_code,b.");
		Cursor cursor = ApiClient.database.rawQuery(
				androidx.fragment.app.CommonHelpers.appendCustomerNameColumn(UserSession.getInstance(this).settings, builder,
				" as name,c.street1,c.street2,c.block" +
				" from route_details a" +
				" inner join customers b on b.code=a.customer_code" +
				" inner join customer_addresses c on c.code=a.customer_address_code and c.customer_code=a.customer_code" +
				" where a.route_code=? and a.week=? and a.day=? and a.status=1 and b.status=1 and a.code not like ?" +
				" order by a.sequence,b.name"),
				new String[] { routeCode, week, day, "MIR%" }
		);
		// i is the 0-based load position stored in each item and shown in its row.
		int i = 0;
		while (cursor.moveToNext()) {
			adapter.add(new RouteItem(this, cursor, i++));
		}
		cursor.close();
		
		listView = new DragSortListView(this, null);
		listView.setAdapter(adapter);
		
		touchController = new DragSortController(listView, 0, 0, 1, 0, 0);
		touchController.setDragHandleId(R.id.drag_handle);
		touchController.setRemoveEnabled(false);
		touchController.setSortEnabled(true);
		touchController.setDragInitMode(0);
		touchController.setBackgroundColor(Color.LTGRAY);

		listView.setFloatViewManager(touchController);
		listView.setOnTouchListener(touchController);
		listView.setDragEnabled(true);
		
		listView.setDropListener(new DragSortListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// A drop onto the same position changes nothing. Otherwise the item is removed and
				// inserted at the target: from 0 to 2 in [A,B,C] gives [B,C,A].
				if (from != to) {
					RouteItem item = adapter.getItem(from);
					adapter.remove(item);
					adapter.insert(item, to);
				}
			}
		});
		
		listView.setRemoveListener(new DragSortListView.RemoveListener() {
			@Override
			public void remove(int which) {
				adapter.remove(adapter.getItem(which));
			}
		});
		
		setContentView(listView);
	}
	
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Id 301 is the one handled in onOptionsItemSelected.
		menu.add(Menu.NONE, 301, Menu.NONE, R.string.confirm).setShowAsAction(8);
		return true;
	}

	/**
	 * One route stop, with values copied from the cursor row. sequence is the load position, not
	 * the saved sequence value.
	 */
	public final class RouteItem {
		public final String code, customerCode, name, address;
		public final int sequence;
		
		public RouteItem(Context context, Cursor cursor, int sequence) {
			this.code = cursor.getString(cursor.getColumnIndex("code"));
			this.name = cursor.getString(cursor.getColumnIndex("name"));
			this.customerCode = cursor.getString(cursor.getColumnIndex("customer_code"));
			// The address is formatted from the street and block columns of the current cursor
			// row.
			this.address = CustomerUtil.formatAddress(context, cursor);
			this.sequence = sequence;
		}
		
		@Override
		public final String toString() {
			// Returns the customer name as the text form of the item.
			return name;
		}
	}
	
	@Override
	public final void onResume() {
		super.onResume();
	}
	
	public final class RouteAdapter extends ArrayAdapter<RouteItem> {

		public RouteAdapter(Context context) {
			super(context, R.layout.reorder_route);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			RouteItem item = getItem(position);
			RouteViewHolder holder = null;
			// Views are inflated once and their child views cached in a holder tag, so recycled
			// rows skip the lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.reorder_route, null);
				holder = new RouteViewHolder();
				holder.codeView = (TextView) convertView.findViewById(R.id.codeView);
				holder.nameView = (TextView) convertView.findViewById(R.id.nameView);
				holder.addressView = (TextView) convertView.findViewById(R.id.addressView);
				holder.sequenceView = (TextView) convertView.findViewById(R.id.sequenceView);
				convertView.setTag(holder);
			} else {
				holder = (RouteViewHolder) convertView.getTag();
			}
			holder.codeView.setText(item.customerCode);
			holder.nameView.setText(item.name);
			holder.addressView.setText(item.address);
			// Shows the original load position, so a moved row keeps its old number until the
			// order is saved and reloaded.
			holder.sequenceView.setText(String.valueOf(item.sequence));
			return convertView;
		}
		
		public final class RouteViewHolder {
			public TextView codeView, nameView, addressView, sequenceView;
		}
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 301:
			ApiClient.database.beginTransaction();
			try {
				// The new sequence is the 0-based list index, written to both sequence and
				// custom_sequence: the item now at the top gets 0.
				for (int i = 0; i < adapter.getCount(); i++) {
					RouteItem route = adapter.getItem(i);
					ApiClient.database.execSQL("update route_details set sequence=?, custom_sequence=? where code=?", new Object[] { i, i, route.code });
				}
				ApiClient.database.setTransactionSuccessful();
			} finally {
				ApiClient.database.endTransaction();
			}
			setResult(Activity.RESULT_OK);
			finish();
		}
		// There is no break after the case, so confirm also passes through to super, like every
		// other item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

}
