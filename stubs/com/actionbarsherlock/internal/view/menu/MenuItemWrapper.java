/*
 * Stand-in for ActionBarSherlock 4.4.0 com.actionbarsherlock.internal.view.menu.MenuItemWrapper: the
 * Sherlock MenuItem over the platform android.view.MenuItem.
 */
package com.actionbarsherlock.internal.view.menu;

import com.actionbarsherlock.view.MenuItem;

/**
 * Each call goes straight to the platform item; most setters return this wrapper for chaining.
 */
public class MenuItemWrapper implements MenuItem {
	private final android.view.MenuItem item;

	public MenuItemWrapper(android.view.MenuItem item) {
		this.item = item;
	}

	@Override
	public int getItemId() {
		return item.getItemId();
	}

	@Override
	public MenuItem setIcon(int iconRes) {
		item.setIcon(iconRes);
		return this;
	}

	@Override
	public MenuItem setTitle(int title) {
		item.setTitle(title);
		return this;
	}

	@Override
	public MenuItem setTitle(CharSequence title) {
		item.setTitle(title);
		return this;
	}

	@Override
	public MenuItem setVisible(boolean visible) {
		item.setVisible(visible);
		return this;
	}

	@Override
	public void setShowAsAction(int actionEnum) {
		item.setShowAsAction(actionEnum);
	}
}
