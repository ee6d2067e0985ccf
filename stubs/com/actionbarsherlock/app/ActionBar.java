/*
 * Stand-in for ActionBarSherlock 4.4.0 com.actionbarsherlock.app.ActionBar: the calls the app makes,
 * passed to the platform android.app.ActionBar (ignored when the window has none).
 */
package com.actionbarsherlock.app;

public class ActionBar {
	private final android.app.ActionBar bar;

	public ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		if (bar != null)
			bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public int getTabCount() {
		return bar != null ? bar.getTabCount() : 0;
	}

	public void setNavigationMode(int mode) {
		if (bar != null)
			bar.setNavigationMode(mode);
	}
}
