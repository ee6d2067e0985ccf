/*
 * Stand-in for ActionBarSherlock 4.4.0 com.actionbarsherlock.view.Menu (the apklib is built on the old
 * support library). Only the members the app calls; MenuWrapper joins it to the platform options menu.
 */
package com.actionbarsherlock.view;

public interface Menu {
	int NONE = 0;

	MenuItem add(int groupId, int itemId, int order, int titleRes);

	MenuItem findItem(int id);
}
