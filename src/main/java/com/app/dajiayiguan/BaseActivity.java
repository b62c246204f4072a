/*
 * Base class for the app's titled screens. onCreate installs a shared frame with a back button, a
 * title and an optional right button, so subclasses must call super.onCreate first and then
 * inflate their own layout into mContentLayout. It also offers an optional department filter menu
 * built from UserDataManager data, a one-second click guard, and cached image loading on a
 * background thread. A main-thread verification-code countdown sends its ticks to
 * setAuthCodeCountDown. The empty hook methods for the right button, submenu choices and countdown
 * are for subclasses to override.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 所有带标题栏页面的基类：标题栏（返回、标题、右侧按钮）、内容区、科室筛选子菜单、验证码倒计时、图片下载
 */
public class BaseActivity extends FragmentActivity {

	protected ViewGroup mContentLayout;
	protected TextView mTitleView;
	protected ImageView mRightImageView;
	protected TextView mTextRightView;
	private View mRightButton;
	protected Activity currentActivity;

	/**
	 * view_subMenu is inflated once and then reused. btn_pressed is the submenu row currently
	 * highlighted, and its tag is its label TextView.
	 */
	protected View view_subMenu;
	protected View btn_pressed;

	protected String authCode;

	/**
	 * Keeps the last resized bitmap that setDownloadPic showed in each ImageView.
	 */
	protected HashMap<ImageView, Bitmap> bitmapPool = new HashMap<ImageView, Bitmap>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		// The shared ActivityToolkit is given this activity here and again in onResume, so it
		// refers to whichever titled screen came to the front most recently.
		ActivityToolkit.getInstance().setContext(this);

		setContentView(R.layout.activity_base);
		mContentLayout = (ViewGroup) findViewById(R.id.content_layout);
		mTitleView = (TextView) findViewById(R.id.textView1);
		mRightButton = findViewById(R.id.relativeLayout1);
		mRightImageView = (ImageView) findViewById(R.id.imageView2);
		mTextRightView = (TextView) findViewById(R.id.textView2);

		findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightButtonClicked();
			}
		});
		// The right button stays hidden until a subclass or initSubMenuView shows it.
		setRightButtonVisible(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
		ActivityToolkit.getInstance().setContext(this);
	}

	public void setRightButtonVisible(boolean visible) {
		mRightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setRightButtonIcon(int resId) {
		mRightImageView.setImageResource(resId);
	}

	public void onRightButtonClicked() {
	}

	/** 科室筛选子菜单：“全部”一行，每个一级科室一行 */
	protected void initSubMenuView() {
		// The view is inflated only on the first call and starts hidden; later calls just rebuild
		// the rows inside the existing view.
		if (view_subMenu == null) {
			view_subMenu = LayoutInflater.from(this).inflate(R.layout.layout_submenu, null, false);
			view_subMenu.setVisibility(View.GONE);
			mContentLayout.addView(view_subMenu);
		}
		// 右侧按钮打开/关闭科室筛选
		setRightButtonVisible(true);
		mTextRightView.setText("科室");
		mTextRightView.setVisibility(View.VISIBLE);
		LinearLayout linearlayout = (LinearLayout) view_subMenu.findViewById(R.id.linearLayout3);
		linearlayout.removeAllViews();

		addSubMenuRow(linearlayout, "全部", -1);
		// If the department info has no "children" array, the menu holds only the "全部" row.
		JSONArray departments = UserDataManager.getInstance().getDepartmentInfo().optJSONArray("children");
		for (int i = 0; departments != null && i < departments.length(); i++) {
			JSONObject obj = departments.optJSONObject(i);
			addSubMenuRow(linearlayout, obj.optString("name"), obj.optInt("id"));
		}
	}

	/**
	 * Each row is 40 dp high, e.g. 80 px at density 2, while the label margins are raw pixels. An
	 * officeId below zero marks the "全部" row and sends clicks to onClickSubMenuAllButton; other
	 * rows send their id to onClickSubMenuOfficeButton. In both cases the menu then closes.
	 */
	private void addSubMenuRow(LinearLayout parent, String name, final int officeId) {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		LinearLayout row = new LinearLayout(this);
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * dm.density)));
		row.setBackgroundResource(R.drawable.normal_bk_4);
		row.setGravity(Gravity.CENTER_VERTICAL);

		TextView label = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(20, 5, 5, 5);
		label.setLayoutParams(lp);
		label.setText(name);
		label.setTextColor(0xFF444444);
		row.addView(label);
		row.setTag(label);

		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restores the previous row's label colour before highlighting the clicked one, so
				// at most one row is highlighted at a time.
				if (btn_pressed != null) {
					((TextView) btn_pressed.getTag()).setTextColor(0xFF444444);
				}
				btn_pressed = v;
				((TextView) v.getTag()).setTextColor(0xFF3CC8FC);
				if (officeId < 0) {
					onClickSubMenuAllButton();
				} else {
					onClickSubMenuOfficeButton(officeId);
				}
				closeSubMenu();
			}
		});
		parent.addView(row);
	}

	protected void closeSubMenu() {
		if (view_subMenu != null) {
			view_subMenu.setVisibility(View.GONE);
		}
	}

	protected void onClickSubMenuAllButton() {
	}

	protected void onClickSubMenuOfficeButton(int officeId) {
	}

	private long lastClickTime = 0;

	/** 防止重复点击：距上次点击不足1秒的点击被忽略 */
	public boolean canClick() {
		long now = SystemClock.uptimeMillis();
		// Rejected clicks do not move lastClickTime. With clicks at 5000, 5600 and 6000 ms, the
		// second is ignored and the third passes because it comes 1000 ms after the first.
		if (lastClickTime != 0 && now - lastClickTime < 1000) {
			return false;
		}
		lastClickTime = now;
		return true;
	}

	private HashSet<String> picLoading = new HashSet<String>();

	/** 显示缓存中的图片；没有缓存时下载到缓存，完成后在UI线程执行onLoaded */
	public void setDownloadPic(final String url, ImageView imageView, int width, int height, final Runnable onLoaded) {
		// A null or empty URL leaves the view unchanged.
		if (url == null || url.length() == 0) {
			return;
		}
		Bitmap bitmap = ActivityToolkit.getInstance().getLocalCacheBitmap(url);
		if (bitmap != null) {
			bitmap = ActivityToolkit.resizeBitmap(bitmap, width, height);
			imageView.setImageBitmap(bitmap);
			bitmapPool.put(imageView, bitmap);
			return;
		}
		// A request for a URL that is already downloading returns at once, so only the first
		// caller's onLoaded runs. Callers that want the picture call setDownloadPic again from
		// onLoaded to read it from the cache.
		if (!picLoading.add(url)) {
			return;
		}
		new Thread() {
			public void run() {
				final String path = ActivityToolkit.requestRemoteBitMap(url);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clears the in-flight mark on the UI thread, the same thread that checks
						// it. onLoaded runs only when the download returned a path.
						picLoading.remove(url);
						if (path != null && onLoaded != null) {
							onLoaded.run();
						}
					}
				});
			}
		}.start();
	}

	private Handler countDownHandler = new Handler(Looper.getMainLooper());
	private int countDownLeft = 0;
	private boolean stopCountDown = false;

	/**
	 * Ticks once a second, decrementing and reporting the count, and stops re-posting after it
	 * reports 0.
	 */
	private Runnable countDownTick = new Runnable() {
		@Override
		public void run() {
			if (stopCountDown) {
				return;
			}
			countDownLeft--;
			setAuthCodeCountDown(countDownLeft);
			if (countDownLeft > 0) {
				countDownHandler.postDelayed(this, 1000);
			}
		}
	};

	/** 验证码倒计时，每秒回调一次setAuthCodeCountDown */
	public void startCountDown(int seconds) {
		// Removing any pending tick first keeps a restart from running two chains at once. For
		// example, startCountDown(60) reports 60 immediately and then 59 down to 0, one second
		// apart.
		countDownHandler.removeCallbacks(countDownTick);
		stopCountDown = false;
		countDownLeft = seconds;
		setAuthCodeCountDown(countDownLeft);
		countDownHandler.postDelayed(countDownTick, 1000);
	}

	/**
	 * Passing false only clears the flag. It does not resume a stopped countdown; that needs
	 * startCountDown.
	 */
	public void setStopCountDown(boolean stop) {
		stopCountDown = stop;
		if (stop) {
			countDownHandler.removeCallbacks(countDownTick);
		}
	}

	protected void setAuthCodeCountDown(int count) {
	}

	@Override
	protected void onDestroy() {
		// Drops the pending tick so setAuthCodeCountDown is not called after the activity is
		// destroyed.
		countDownHandler.removeCallbacks(countDownTick);
		super.onDestroy();
	}
}
