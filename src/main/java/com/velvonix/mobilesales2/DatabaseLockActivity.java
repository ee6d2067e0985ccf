/*
 * Base activity that opens the shared database when created and closes it when destroyed. It also
 * sets the fallback login request from the user session whenever none is set, except in the login
 * screen. The action bar's home button acts as Back.
 */
package com.velvonix.mobilesales2;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import app.db.ApiClient;
import app.invoice.UserSession;

public class DatabaseLockActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApiClient.openDatabase(getApplicationContext());
		// The check runs again in onResume, so a fallback request that was cleared while the
		// activity was in the background is rebuilt.
		if (!(this instanceof LoginActivity) && ApiClient.fallbackRequest == null)
			ApiClient.fallbackRequest = UserSession.buildLoginRequest(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onResume() {
		if (!(this instanceof LoginActivity) && ApiClient.fallbackRequest == null)
			ApiClient.fallbackRequest = UserSession.buildLoginRequest(this);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Paired with the openDatabase call in onCreate, so each activity that opens the database
		// also closes it.
		ApiClient.closeDatabase();
		super.onDestroy();
	}

	@Override
	public final void onLowMemory() {
		getClass().toString();
		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate behaves like the Back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
