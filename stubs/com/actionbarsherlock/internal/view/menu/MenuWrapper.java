/*
 * Stand-in for ActionBarSherlock 4.4.0 com.actionbarsherlock.internal.view.menu.MenuWrapper: the
 * Sherlock Menu over the platform android.view.Menu, keeping one item wrapper per platform item.
 */
package com.actionbarsherlock.internal.view.menu;

import java.util.WeakHashMap;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * Wrappers are cached weakly per platform item, so repeated lookups return the same wrapper; null
 * items give null.
 */
public class MenuWrapper implements Menu {
	private final android.view.Menu menu;
	private final WeakHashMap<android.view.MenuItem, MenuItemWrapper> items = new WeakHashMap<android.view.MenuItem, MenuItemWrapper>();

	public MenuWrapper(android.view.Menu menu) {
		this.menu = menu;
	}

	public android.view.Menu unwrap() {
		return menu;
	}

	public MenuItem wrap(android.view.MenuItem item) {
		if (item == null)
			return null;
		MenuItemWrapper w = items.get(item);
		if (w == null) {
			w = new MenuItemWrapper(item);
			items.put(item, w);
		}
		return w;
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return wrap(menu.add(groupId, itemId, order, titleRes));
	}

	@Override
	public MenuItem findItem(int id) {
		return wrap(menu.findItem(id));
	}
}
