package com.velvonix.mobilesales2;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The first full sync after login fills the local database with the server's tables. */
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
}
