/*
 * Opens the article list from the home menu, taps article A001 and follows its picture into the
 * full-screen image screen, waiting for the bitmap to arrive. The row is found by reading each
 * adapter cursor's code column rather than by a fixed position.
 */
package com.velvonix.mobilesales2;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An article's picture opens full screen, downloaded from the server. */
@Config(shadows = ManagedDialogsShadow.class, instrumentedPackages = ThTestBase.OWN_SANDBOX)
public class ImageTest extends ThTestBase {

	@Test
	public void articlePictureOpensFullScreen() {
		MainActivity main = loginAndSync("V01", "1234");
		openMenuEntry(main, 2);
		ArticlesActivity articles = next(main, ArticlesActivity.class);
		assertTrue(waitFor(() -> articles.listAdapter.getCount() > 0, 10000));
		int a001 = -1;
		// The a001 < 0 condition stops the scan at the first match.
		for (int i = 0; i < articles.listAdapter.getCount() && a001 < 0; i++) {
			android.database.Cursor row = (android.database.Cursor) articles.listAdapter.getItem(i);
			if ("A001".equals(row.getString(row.getColumnIndex("code"))))
				a001 = i;
		}
		assertTrue(a001 >= 0);
		articles.listView.performItemClick(null, a001, articles.listAdapter.getItemId(a001));
		settle(200);
		View picture = latestAlert().findViewById(R.id.imageView);
		// The picture view's tag is expected to end with the A001.png file name.
		assertTrue(String.valueOf(picture.getTag()).endsWith("A001.png"));
		click(picture);
		ImageActivity image = next(articles, ImageActivity.class);
		assertTrue("the picture never came", waitFor(() -> image.imageView.getDrawable() instanceof BitmapDrawable, 10000));
		// The bitmap finally shown must be 16 pixels wide.
		assertEquals(16, ((BitmapDrawable) image.imageView.getDrawable()).getBitmap().getWidth());
	}
}
