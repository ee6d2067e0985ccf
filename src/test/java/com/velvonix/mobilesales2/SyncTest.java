package com.velvonix.mobilesales2;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The first full sync after login fills the local database with the server's tables; a sync that cannot go on says why. */
public class SyncTest extends AppTestBase {

	@Test
	public void firstSyncFillsTheLocalDatabase() {
		serverAdd("customer_policies", "{code:'C003',sales_department_code:'F1',max_protested_checks:3,protested_checks:1,status:'A'}");
		loginAndSync("V01", "1234");
		assertEquals(3, count("select max_protested_checks from customer_policies where code='C003'"));
		assertTrue(count("select count(*) from customers") > 0);
		assertTrue(count("select count(*) from articles") > 0);
		assertTrue(count("select count(*) from route_details") > 0);
	}

	/** A record that cannot be put into its request (a card payment answer without its callback) stops the sync with the error shown. */
	@Test
	public void aRecordThatCannotBeSentStopsTheSyncWithItsError() {
		serverAdd("config", "{code:'datamovil.installed',value_i:1}");
		MainActivity main = loginAndSync("V01", "1234");
		app.db.ApiClient.database.execSQL("insert into data_extras1 (_id,user_code,type,txt1,txt2) values (92,'V01',125,'{}','{}')");
		openMenuEntry(main, 7);
		SyncActivity sync = next(main, SyncActivity.class);
		assertTrue("no error shown", waitFor(() -> sync.errorDescView.getVisibility() == android.view.View.VISIBLE, 30000));
		assertTrue(sync.errorDescView.getText().toString(), sync.errorDescView.getText().toString().contains("p3"));
		assertTrue(!sync.isFinishing());
	}
}
