package com.velvonix.mobilesales2;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** J10: the first full sync after login fills the local database with the server's tables. */
public class SyncTest extends AppTestBase {

	@Test
	public void firstSyncFillsTheLocalDatabase() {
		loginAndSync("V01", "1234");
		assertTrue(count("select count(*) from customers") > 0);
		assertTrue(count("select count(*) from articles") > 0);
		assertTrue(count("select count(*) from route_details") > 0);
	}
}
