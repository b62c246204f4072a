/*
 * Covers the trainings screen and the training details screen against the test server's tables.
 * The helpers find the list inside whichever tab fragment is in fragments_parent, count its rows,
 * and read drawable resource ids through Robolectric shadows. openMine chains the two screens: it
 * waits for the "new" tab, switches to "mine", taps a row by title and builds the details activity
 * from the started intent. The later tests check that late replies fill the tab that asked for
 * them, that each action opens the right screen or URL, and that the details buttons follow a
 * table of user_status and status cases.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Training lists and training details, and the details screen's buttons for each state. */
public class TrainsTest extends AppTestBase {

	static final String HOST = "http://api.sample-service.example:8080";

	/** The list of the tab fragment shown in fragments_parent. */
	static ListView tabList(Activity a) {
		PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.fragments_parent).findViewById(R.id.listview);
		// The fragment may not be attached yet, so a missing list yields null rather than an
		// exception.
		return list == null ? null : list.getRefreshableView();
	}

	static int count(ListView list) {
		// Returns -1 while the list or its adapter is missing, so waitFor keeps polling instead of
		// failing on null.
		return list == null || list.getAdapter() == null ? -1 : adapter(list).getCount();
	}

	static int imageRes(Activity a, int id) {
		return imageRes(content(a), id);
	}

	static int imageRes(View root, int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static void clickDialogOk() {
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Button01).performClick();
	}

	static JSONObject registration(int uid, String trainNo) throws Exception {
		// Scans the server's registrations table for a uid and trainNo pair and returns null when
		// none is left, which is how a cancellation is observed.
		for (JSONObject r : table("registrations"))
			if (r.optInt("uid") == uid && r.optString("trainNo").equals(trainNo)) return r;
		return null;
	}

	static String loadedUrl(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	/** Opens the "mine" tab and taps the row of the given training; returns the started details screen. */
	static MyTrainsDetailsActivity openMine(String trainName) {
		TrainsActivity t = Robolectric.buildActivity(TrainsActivity.class).setup().get();
		// 21 rows means the first page of 20 trainings plus the "more" row, so the "new" tab has
		// answered before the switch.
		waitFor(() -> count(tabList(t)) == 21);
		t.findViewById(R.id.Button03).performClick();
		waitFor(() -> count(tabList(t)) == 6);
		ListView list = tabList(t);
		for (int i = 0; i < 6; i++) {
			View r = row(list, i);
			if (text(r, R.id.textView1).equals(trainName)) {
				r.performClick();
				return Robolectric.buildActivity(MyTrainsDetailsActivity.class, nextStarted(t)).setup().get();
			}
		}
		throw new AssertionError("no row " + trainName);
	}

	@Test
	public void bothTabsAndMorePaging() {
		signIn("13800000001", "123456");
		String sid = UserDataManager.getInstance().getSessionID();
		TrainsActivity a = Robolectric.buildActivity(TrainsActivity.class).setup().get();

		// "new": 26 open trainings, the first page of 20 plus the "more" row
		waitFor(() -> count(tabList(a)) == 21);
		ListView list = tabList(a);
		View first = row(list, 0);
		assertEquals("基层医生继续教育第1期", text(first, R.id.textView1));
		assertEquals("开放报名", text(first, R.id.textView2));
		// Row 20 is the "more" row; tapping it appends the remaining 6 of the 26 trainings, and no
		// "more" row is left afterwards.
		row(list, 20).performClick();
		waitFor(() -> count(tabList(a)) == 26);
		assertEquals("儿科常见病诊疗培训", text(row(list, 25), R.id.textView1));

		first.performClick();
		Intent web = nextStarted(a);
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		// The session id sits in the path as ;jsessionid=, ahead of the query.
		assertEquals(HOST + "/medical/phone/train/detail.html;jsessionid=" + sid + "?train_no=N1", web.getStringExtra("url"));

		// "mine": the user's six registrations, each with its status icon, newest first
		a.findViewById(R.id.Button03).performClick();
		waitFor(() -> count(tabList(a)) == 6);
		ListView mine = tabList(a);
		int[] icons = { R.drawable.icon_refuse, R.drawable.icon_confirm, R.drawable.icon_sign_in,
				R.drawable.icon_sign_up, R.drawable.icon_end, R.drawable.icon_end };
		for (int i = 0; i < 6; i++) {
			assertEquals(icons[i], imageRes(row(mine, i), R.id.ImageView02));
		}
		View t002 = row(mine, 1);
		assertEquals("糖尿病规范化管理培训", text(t002, R.id.textView1));
		t002.performClick();
		Intent details = nextStarted(a);
		assertEquals(MyTrainsDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The tapped row's registration state, training number and map coordinate travel to the
		// details screen as extras.
		assertEquals(2, details.getIntExtra("user_status", 0));
		assertEquals("T002", details.getStringExtra("trainNo"));
		assertEquals("39.909", details.getStringExtra("baiduCoordinateY"));

	}

	/** A page that arrives after the user switched tabs fills the tab it was asked for; the lists come back after a recreation. */
	@Test
	public void tabSwitchedWhileLoadingAndRecreation() throws Exception {
		signIn("13800000001", "123456");
		ActivityController<TrainsActivity> c;
		try (AutoCloseable slowNew = holdRequests("train/newtrainlist", 2000)) {
			c = Robolectric.buildActivity(TrainsActivity.class).setup();
			c.get().findViewById(R.id.Button03).performClick(); // "mine", before "new" has answered
			waitForReplies();
		}
		TrainsActivity a = c.get();
		// Six rows means the late "new" page did not overwrite the "mine" tab that was showing.
		assertEquals(6, count(tabList(a)));
		a.findViewById(R.id.Button02).performClick();
		waitFor(() -> count(tabList(a)) == 21);

		// recreate rebuilds the activity, and the "new" list must load again into the fresh
		// instance.
		c.recreate();
		waitFor(() -> count(tabList(c.get())) == 21);
	}

	@Test
	public void detailsOpensEachActionAndCancels() throws Exception {
		signIn("13800000001", "123456");
		String sid = UserDataManager.getInstance().getSessionID();

		// checked in (4): materials, survey and e-credit open for this training; the title opens its page
		MyTrainsDetailsActivity d = openMine("儿科常见病诊疗培训");
		assertEquals("儿科常见病诊疗培训", text(d, R.id.textView4));
		d.findViewById(R.id.ImageView01).performClick();
		assertEquals("T004", nextStarted(d).getStringExtra("trainNo"));
		d.findViewById(R.id.ImageView02).performClick();
		Intent survey = nextStarted(d);
		assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
		assertEquals("T004", survey.getStringExtra("trainNo"));
		d.findViewById(R.id.ImageView03).performClick();
		Activity cert = Robolectric.buildActivity(CertificationActivity.class, nextStarted(d)).setup().get();
		assertEquals(HOST + "/medical/phone/train/certificate.html;jsessionid=" + sid + "?train_no=T004", loadedUrl(cert));
		content(d).findViewById(R.id.textView4).performClick();
		Activity intro = Robolectric.buildActivity(TrainsIntroduceActivity.class, nextStarted(d)).setup().get();
		assertEquals(HOST + "/medical/phone/train/detail.html;jsessionid=" + sid + "?train_no=T004", loadedUrl(intro));

		// under review (1): cancel the registration
		MyTrainsDetailsActivity review = openMine("心血管疾病诊疗进展培训");
		View cancel = review.findViewById(R.id.button2);
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		waitFor(() -> dialogText().equals("取消报名成功"));
		// The server deletes the row for uid 1 and T001, so the lookup returns null before OK is
		// pressed.
		assertNull(registration(1, "T001"));
		clickDialogOk();
		assertTrue(review.isFinishing());

		// a second cancel of the same training is refused by the server
		cancel.performClick();
		waitFor(() -> dialogText().equals("取消报名失败,请重试"));
	}

	/** The status icon, the four actions and the cancel button for each user_status and training status. */
	@Test
	public void detailsButtonsFollowUserStatusAndStatus() {
		// user_status, status, status icon, enabled sign-in/materials/survey/score, cancel shown
		Object[][] cases = {
				{ 1, 1, R.drawable.icon_sign_in, "0000", true },
				{ 2, 1, R.drawable.icon_confirm, "1000", false },
				{ 2, 3, R.drawable.icon_end, "0000", false },
				{ 3, 1, R.drawable.icon_refuse, "0000", false },
				{ 4, 2, R.drawable.icon_sign_up, "0111", false },
				{ 5, 3, R.drawable.icon_end, "0111", false },
				{ 4, 3, R.drawable.icon_end, "0111", false } };
		int[] actions = { R.id.imageView1, R.id.ImageView01, R.id.ImageView02, R.id.ImageView03 };
		int[][] art = { { R.drawable.btn_train_sign_up_1, R.drawable.btn_train_sign_up },
				{ R.drawable.btn_train_source_1, R.drawable.btn_train_source },
				{ R.drawable.btn_train_survey_1, R.drawable.btn_train_survey },
				{ R.drawable.btn_my_score_1, R.drawable.btn_my_score } };
		// Each case builds a fresh details screen. The flag string c[3] gives one character per
		// action, in the order of actions, and '1' means enabled. For example, {2, 1,
		// icon_confirm, "1000", false} expects only sign-in enabled, drawn with btn_train_sign_up,
		// while the other three actions use their "_1" art and no cancel button is shown.
		for (Object[] c : cases) {
			Intent i = new Intent().putExtra("title", "培训").putExtra("user_status", (Integer) c[0])
					.putExtra("status", (Integer) c[1]).putExtra("trainNo", "T1");
			MyTrainsDetailsActivity d = Robolectric.buildActivity(MyTrainsDetailsActivity.class, i).setup().get();
			String where = "user_status " + c[0] + " status " + c[1];
			assertEquals(where, (int) (Integer) c[2], imageRes(d, R.id.imageView5));
			for (int k = 0; k < 4; k++) {
				boolean on = ((String) c[3]).charAt(k) == '1';
				assertEquals(where + " action " + k, on, content(d).findViewById(actions[k]).isEnabled());
				// art[k][1] is the enabled artwork and art[k][0] the disabled one, picked by the
				// same flag.
				assertEquals(where + " art " + k, art[k][on ? 1 : 0], imageRes(d, actions[k]));
			}
			assertEquals(where, (Boolean) c[4], d.findViewById(R.id.button2).getVisibility() == View.VISIBLE);
		}
	}
}
