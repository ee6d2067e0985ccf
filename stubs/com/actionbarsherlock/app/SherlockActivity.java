/*
 * Stand-in for ActionBarSherlock 4.4.0 com.actionbarsherlock.app.SherlockActivity, on the platform
 * Activity: the platform options menu handed to the Sherlock-typed onCreateOptionsMenu/
 * onPrepareOptionsMenu/onOptionsItemSelected, getSupportActionBar() over the platform action bar.
 */
package com.actionbarsherlock.app;

import android.app.Activity;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SherlockActivity extends Activity {
	private MenuWrapper menuWrapper;

	public ActionBar getSupportActionBar() {
		// Returns a new wrapper on every call, holding null when the window has no action bar;
		// ActionBarSherlock keeps and returns one bar object.
		return new ActionBar(getActionBar());
	}

	private MenuWrapper wrap(android.view.Menu menu) {
		if (menuWrapper == null || menuWrapper.unwrap() != menu)
			menuWrapper = new MenuWrapper(menu);
		return menuWrapper;
	}

	@Override
	public final boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(wrap(menu));
	}

	@Override
	public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return onPrepareOptionsMenu(wrap(menu));
	}

	@Override
	public final boolean onOptionsItemSelected(android.view.MenuItem item) {
		MenuItem wrapped = menuWrapper != null ? menuWrapper.wrap(item) : new MenuItemWrapper(item);
		return onOptionsItemSelected(wrapped);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
