package com.velvonix.mobilesales2;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A downloaded PDF report is handed to the viewer app through the app's file provider. */
public class ShareTest extends ThTestBase {

	@Test
	public void customerReportIsSharedThroughTheFileProvider() throws Exception {
		CustomerVisitActivity visit = Robolectric.buildActivity(CustomerVisitActivity.class, visitFromAgenda()).setup().get();
		menu(visit, 4);
		assertTrue("no report list", waitFor(() -> latestAlert().getListView() != null && latestAlert().getListView().getCount() > 0, 10000));
		clickDialogItem(0);
		Intent[] view = new Intent[1];
		assertTrue("the report was never opened", waitFor(() -> (view[0] = shadowOf(visit).getNextStartedActivity()) != null, 10000));
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		Uri shared = view[0].getData();
		assertEquals("content", shared.getScheme());
		assertEquals("com.velvonix.mobilesales2.fileprovider", shared.getAuthority());
		assertTrue((view[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// what the viewer app reads through the grant (the stream is left open: Robolectric's descriptor close recurses)
		byte[] head = new byte[5];
		InputStream in = visit.getContentResolver().openInputStream(shared);
		assertEquals(5, in.read(head));
		assertEquals("%PDF-", new String(head, "ISO-8859-1"));
	}
}
