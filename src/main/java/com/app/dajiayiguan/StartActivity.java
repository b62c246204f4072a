/*
 * Guide screen that shows imgIdArray as swipeable full-screen pages, with one indicator dot per
 * image. onPageSelected highlights the dot of the current page and shows btnStart only on the last
 * page. The button stores kFirstOpenFlag = 1 through ActivityToolkit and opens LoginActivity. All
 * page views are created once in onCreate and handed to the pager by position, so the image array,
 * the dots and the pages always share the same length and order.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 首次启动的引导页：左右滑动浏览，最后一页显示“立即体验”按钮
 */
public class StartActivity extends Activity implements ViewPager.OnPageChangeListener {
	private Button btnStart;
	private ImageView[] tips;
	private ImageView[] mImageViews;
	private ViewPager viewPager;
	/**
	 * Drives the page count, the dot count and the last-page index, so adding an image needs no
	 * other change.
	 */
	private int[] imgIdArray = new int[] { R.drawable.start1, R.drawable.start2, R.drawable.start3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏显示
		final int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window myWindow = getWindow();
		myWindow.setFlags(flag, flag);
		setContentView(R.layout.activity_start);

		// Registered again in onResume, so the toolkit points back at this screen after another
		// screen has been in front.
		ActivityToolkit.getInstance().setContext(this);

		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		// 页面指示点
		tips = new ImageView[imgIdArray.length];
		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(this);
			// addView below replaces these 10x10 params with WRAP_CONTENT and 5 px side margins,
			// so each dot is sized by its drawable.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			tips[i] = imageView;
			// Page 0 starts focused here because onPageSelected restyles the dots only when a page
			// is selected later.
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			group.addView(imageView, layoutParams);
		}

		// 引导图片
		mImageViews = new ImageView[imgIdArray.length];
		for (int i = 0; i < mImageViews.length; i++) {
			ImageView imageView = new ImageView(this);
			mImageViews[i] = imageView;
			imageView.setBackgroundResource(imgIdArray[i]);
		}

		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(0);

		btnStart = (Button) findViewById(R.id.button1);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stored before leaving, so on the next launch the guide is no longer the first
				// screen.
				ActivityToolkit.getInstance().setNSDefaultInt("kFirstOpenFlag", 1);
				Intent intent = new Intent(StartActivity.this, LoginActivity.class);
				startActivity(intent);
				// Finishing removes the guide from the back stack, so pressing back on the login
				// screen does not return to it.
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		ActivityToolkit.getInstance().setContext(this);
	}

	/**
	 * Serves the prebuilt mImageViews by position instead of creating views, using the
	 * View-container overloads of PagerAdapter.
	 */
	public class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mImageViews.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return arg0 == arg1;
		}

		/**
		 * The removed view stays in mImageViews, and the same ImageView is added again when its
		 * page comes back.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mImageViews[position]);
		}

		/**
		 * Index 0 only places the view first among the pager's children; the pager, not child
		 * order, decides where each page is drawn.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mImageViews[position], 0);
			return mImageViews[position];
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// With three images, selecting index 2 focuses the third dot and, because 2 == length - 1,
		// shows the button. Moving back to index 1 hides it again.
		for (int i = 0; i < tips.length; i++) {
			tips[i].setBackgroundResource(i == arg0 ? R.drawable.page_indicator_focused : R.drawable.page_indicator_unfocused);
		}
		// 最后一页显示开始按钮
		btnStart.setVisibility(arg0 == mImageViews.length - 1 ? View.VISIBLE : View.GONE);
	}
}
