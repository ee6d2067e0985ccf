/*
 * Stand-in for ActionBarSherlock 4.4.0 com.actionbarsherlock.view.MenuItem. Only the members the app
 * calls; MenuItemWrapper passes them to the platform android.view.MenuItem.
 */
package com.actionbarsherlock.view;

public interface MenuItem {
	int SHOW_AS_ACTION_NEVER = 0;
	int SHOW_AS_ACTION_ALWAYS = 2;
	int SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW = 8;

	int getItemId();

	MenuItem setIcon(int iconRes);

	MenuItem setTitle(int title);

	MenuItem setTitle(CharSequence title);

	MenuItem setVisible(boolean visible);

	void setShowAsAction(int actionEnum);
}
