/*
 * Drives the picture viewer and the user info screen through Robolectric after signing in. The
 * viewer test opens PageViewActivity on the second of two cached pictures and checks that the page
 * dots follow the pager. It then double-taps a page to start BigScalePicActivity, feeds that
 * screen synthetic touch events for a drag and a pinch, and finally single-taps to close the
 * viewer. The user info test waits for the profile reply and compares the filled text fields.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The picture viewer and user info. */
public class PicturesTest extends AppTestBase {

	static final String FILES = "http://api.sample-service.example:8080/medical/upload/";

	/**
	 * Builds one MotionEvent carrying n = xy.length / 2 pointers from flat x, y pairs, with
	 * pointer ids 0..n-1; an odd trailing value is dropped by the integer division. For example,
	 * touch(ACTION_MOVE, 150, 100, 250, 100) gives two pointers, at (150,100) and (250,100).
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Reads which drawable resource the Robolectric shadow says the dot's background was inflated
	 * from, so the tests can compare dots by resource id.
	 */
	static int dotRes(ImageView dot) {
		return shadowOf(dot.getBackground()).getCreatedFromResId();
	}

	@Test
	public void pictureViewerSwipeDoubleTapAndZoom() {
		signIn("13800000001", "123456");
		String[] urls = {FILES + "case1.png", FILES + "case2.png"};
		for (String u : urls) ActivityToolkit.requestRemoteBitMap(u); // as the details screen caches them
		// The pictures go in as a JSON array string, and "index" 1 makes the viewer open on the
		// second picture.
		Intent intent = new Intent().putExtra("hrefsAry", new JSONArray().put(urls[0]).put(urls[1]).toString()).putExtra("index", 1);
		PageViewActivity a = Robolectric.buildActivity(PageViewActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.viewPager);
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.viewGroup);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, dots.getChildCount());
		assertEquals(R.drawable.dot_blue, dotRes((ImageView) dots.getChildAt(1)));
		assertEquals(R.drawable.page_indicator_unfocused, dotRes((ImageView) dots.getChildAt(0)));

		pager.setCurrentItem(0); // swipe back
		assertEquals(R.drawable.dot_blue, dotRes((ImageView) dots.getChildAt(0)));
		assertEquals(R.drawable.page_indicator_unfocused, dotRes((ImageView) dots.getChildAt(1)));
		// instantiateItem returns the page view for position 0 so its ImageView can be tapped
		// directly.
		ImageView first = (ImageView) ((ViewGroup) pager.getAdapter().instantiateItem(pager, 0)).findViewById(R.id.imageView1);
		assertTrue(first.getDrawable() instanceof BitmapDrawable);
		first.performClick();
		first.performClick(); // double tap
		Intent big = nextStarted(a);
		assertEquals(BigScalePicActivity.class.getName(), big.getComponent().getClassName());
		assertEquals(urls[0], big.getStringExtra("fileUrl"));

		BigScalePicActivity b = Robolectric.buildActivity(BigScalePicActivity.class, big).setup().get();
		ImageControl control = (ImageControl) b.findViewById(R.id.common_imageview_imageControl1);
		assertTrue(control.getDrawable() instanceof BitmapDrawable);
		b.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100)); // drag: stays open
		b.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 140));
		b.onTouchEvent(touch(MotionEvent.ACTION_UP, 160, 140));
		assertFalse(b.isFinishing());
		b.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100)); // pinch in below the first size: closes
		// Pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT, so this event reports a
		// second finger landing at (300,100).
		b.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 300, 100));
		// The fingers close from 200 px apart to 100 px apart, halving the span, which shrinks the
		// picture below its starting size.
		b.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 100, 250, 100));
		b.onTouchEvent(touch(MotionEvent.ACTION_UP, 150, 100));
		assertTrue(b.isFinishing());

		first.performClick(); // single tap closes the viewer
		// Advances the clock so that the delayed handling of a lone tap runs before the finish
		// check.
		idle(600);
		assertTrue(a.isFinishing());
	}

	@Test
	public void userInfoByUid() {
		signIn("13800000001", "123456");
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, new Intent().putExtra("id", 3)).setup().get();
		TextView name = (TextView) a.findViewById(R.id.textView3);
		// The profile arrives asynchronously, so the test polls until the name field has any text.
		waitFor(() -> name.getText().length() > 0);
		assertEquals("姓名：王教授", name.getText().toString());
		assertEquals("医院：北京大学第一医院", ((TextView) a.findViewById(R.id.TextView05)).getText().toString());
		assertEquals("心血管内科", ((TextView) a.findViewById(R.id.textView4)).getText().toString());
		assertEquals("主任医师", ((TextView) a.findViewById(R.id.TextView06)).getText().toString());
		assertEquals(R.drawable.pic_header,
				shadowOf(((ImageView) a.findViewById(R.id.imageView4)).getDrawable()).getCreatedFromResId());
	}
}
