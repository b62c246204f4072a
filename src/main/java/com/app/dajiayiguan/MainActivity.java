/*
 * Main screen. Four hidden LeftMainFragment instances, one per tab layout, are added to
 * fragments_parent in a single transaction. showTab switches which one is visible and updates the
 * title and the tab icons and colours. Clicks on the tab buttons go to onTabClicked. Clicks on
 * menu rows inside the tab layouts go to onMenuItemClicked, which opens the matching screen. The
 * static activity field holds the most recently created instance.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 主界面：底部四个标签（教育、调查、会诊、我的），每个标签是一个LeftMainFragment
 */
public class MainActivity extends BaseActivity {
	public static MainActivity activity;

	/**
	 * Parallel arrays indexed by tab position; they must all keep the same length and order as
	 * fragments.
	 */
	private final int[] tabIds = { R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04 };
	private final int[] tabIcons = { R.drawable.icon_education, R.drawable.icon_survey_main, R.drawable.icon_consultation, R.drawable.icon_personal };
	private final int[] tabIconsSelected = { R.drawable.icon_education_1, R.drawable.icon_survey_main_1, R.drawable.icon_consultation_1, R.drawable.icon_personal_1 };
	private final int[] tabLayouts = { R.layout.layout_tab1, R.layout.layout_tab2, R.layout.layout_tab3, R.layout.layout_tab4 };
	private final String[] tabTitles = { "教育", "调查", "会诊", "我的" };
	private LeftMainFragment[] fragments = new LeftMainFragment[4];
	/**
	 * -1 means no tab has been shown yet, so the first showTab hides nothing.
	 */
	private int currentTabIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		View v = View.inflate(this, R.layout.activity_main, null);
		mContentLayout.addView(v, params);
		// 主界面没有返回按钮
		findViewById(R.id.imageView1).setVisibility(View.GONE);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			fragments[i] = new LeftMainFragment();
			fragments[i].setContentResId(tabLayouts[i]);
			transaction.add(R.id.fragments_parent, fragments[i]);
			transaction.hide(fragments[i]);
		}
		transaction.commit();
		showTab(0);
	}

	private void showTab(int index) {
		// Selecting the tab that is already visible does nothing.
		if (index == currentTabIndex) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (currentTabIndex >= 0) {
			transaction.hide(fragments[currentTabIndex]);
		}
		transaction.show(fragments[index]);
		transaction.commit();
		currentTabIndex = index;

		mTitleView.setText(tabTitles[index]);
		for (int i = 0; i < tabIds.length; i++) {
			TextView tab = (TextView) mContentLayout.findViewById(tabIds[i]);
			// Only the top drawable is set. The selected tab gets its highlighted icon and colour;
			// the others get the plain ones.
			tab.setCompoundDrawablesWithIntrinsicBounds(0, i == index ? tabIconsSelected[i] : tabIcons[i], 0, 0);
			tab.setTextColor(i == index ? 0xFF2E7DBF : 0xFF888888);
		}
	}

	/** 底部标签 */
	public void onTabClicked(View v) {
		for (int i = 0; i < tabIds.length; i++) {
			if (v.getId() == tabIds[i]) {
				showTab(i);
			}
		}
	}

	/** 各标签页中的菜单项 */
	public void onMenuItemClicked(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.RelativeLayout01:
			intent = new Intent(this, TrainsActivity.class);
			break;
		case R.id.RelativeLayout02:
			intent = new Intent(this, DatumActivity.class);
			break;
		case R.id.RelativeLayout03:
			intent = new Intent(this, SurveyActivity.class);
			break;
		// Opens the same screen as RelativeLayout03, but with mySurveyFlag set.
		case R.id.RelativeLayout04:
			intent = new Intent(this, SurveyActivity.class);
			intent.putExtra("mySurveyFlag", true);
			break;
		case R.id.RelativeLayout05:
			intent = new Intent(this, ConsultationsActivity.class);
			break;
		case R.id.RelativeLayout06:
			intent = new Intent(this, ConsultationDoctorActivity.class);
			break;
		case R.id.RelativeLayout07:
			intent = new Intent(this, ModifyUserInfoActivity.class);
			break;
		case R.id.RelativeLayout08:
			intent = new Intent(this, MyScoreActivity.class);
			break;
		case R.id.RelativeLayout09:
			intent = new Intent(this, FeedBackActivity.class);
			break;
		case R.id.RelativeLayout10:
			intent = new Intent(this, SettingActivity.class);
			break;
		}
		// An unmatched id opens nothing.
		if (intent != null) {
			startActivity(intent);
		}
	}
}
