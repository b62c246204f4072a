/*
 * Exercises the feedback screen, its question details and the credits screen against the stub
 * server. It also checks that an expired session leads to a fresh login with empty screens and no
 * message. Two helpers find views that have no usable id: one searches the view tree for a given
 * text, the other takes the list a screen adds into a holder layout.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Feedback and credits. */
public class FeedbackTest extends AppTestBase {

	/** The view showing the given text under root (for controls the code binds by android:onClick only). */
	static View withText(View root, String s) {
		// Depth-first search: a TextView with exactly that text is returned, otherwise the
		// children are searched in order and the first match wins. Returns null when nothing
		// matches.
		if (root instanceof TextView && s.equals(((TextView) root).getText().toString())) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = withText(((ViewGroup) root).getChildAt(i), s);
				if (v != null) return v;
			}
		return null;
	}

	/** The list a screen adds into the given holder. */
	static ListView listIn(Activity a, int holderId) {
		// These screens add their ListView at runtime as the holder's first child, so it is
		// reached by position.
		return (ListView) ((ViewGroup) a.findViewById(holderId)).getChildAt(0);
	}

	@Test
	public void commonQuestionsListedAndOpened() {
		signIn("13800000001", "123456");
		FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		ListView list = listIn(a, R.id.relativeLayout2);
		waitFor(() -> list.getAdapter().getCount() == 3);

		// getView with no convertView builds row 1 afresh. Its own click listener, not the
		// ListView's, starts the details screen.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("2. 如何签到？", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
		row.performClick();
		Intent next = nextStarted(a);
		FeedBackDetailsActivity d = Robolectric.buildActivity(FeedBackDetailsActivity.class, next).setup().get();
		assertEquals("2. 如何签到？", text(d, R.id.textView1));
		assertTrue(text(d, R.id.textView2).startsWith("报名审核通过后，在培训详情中点“签到”"));

		// "my feedback" in the title bar: the server's page, with the session
		a.findViewById(R.id.relativeLayout1).performClick();
		next = nextStarted(a);
		assertEquals("我的反馈", next.getStringExtra("title"));
		WebviewActivity w = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
		// The page URL carries the session as a ";jsessionid=" path parameter after the server
		// path.
		assertEquals(UserDataManager.SERVER_PATH + "medical/phone/sug/sg;jsessionid="
				+ UserDataManager.getInstance().getSessionID(),
				shadowOf((WebView) w.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void feedbackSentAndEmptyTextRefused() throws Exception {
		signIn("13800000001", "123456");
		FeedBackActivity a = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		View submit = withText(a.findViewById(R.id.content_layout), "提交");

		// An empty text is refused with a dialog before any request is made; Button01 dismisses
		// it.
		submit.performClick();
		assertEquals("内容不能为空", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();

		EditText edit = (EditText) a.findViewById(R.id.editText1);
		edit.setText("希望增加更多儿科培训");
		submit.performClick();
		waitFor(() -> dialogText().equals("我们已经收到您的反馈，感谢您的使用"));
		// A successful send clears the input. The server stores exactly one suggestion, with uid
		// 1, the signed-in account.
		assertEquals("", edit.getText().toString());
		List<JSONObject> stored = table("suggestions");
		assertEquals(1, stored.size());
		assertEquals("希望增加更多儿科培训", stored.get(0).getString("content"));
		assertEquals(1, stored.get(0).getInt("uid"));
	}

	@Test
	public void creditsShowTotalsAndRows() {
		signIn("13800000001", "123456");
		MyScoreActivity a = Robolectric.buildActivity(MyScoreActivity.class).setup().get();
		ListView list = listIn(a, R.id.RelativeLayout_score_view);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("10", text(a, R.id.TextView01));
		assertEquals("I 类学分: 5  II 类学分: 5", text(a, R.id.TextView02));

		// The expected times are formatted with the JVM's default time zone. Rows come newest
		// first, since the millisecond values fall from row to row.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String[][] rows = { { "[II类]儿科常见病诊疗培训", "3", f.format(new Date(1738368000000L)) },
				{ "[II类]医学人文讲座", "2", f.format(new Date(1737158400000L)) },
				{ "[I类]急诊急救技能培训", "5", f.format(new Date(1735689600000L)) } };
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.TextView02)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.TextView03)).getText().toString());
			assertEquals(rows[i][2], ((TextView) row.findViewById(R.id.textView4)).getText().toString());
		}
	}

	/** success=true with errorCode=1 (the server forgot the session): the screens log in again, showing nothing. */
	@Test
	public void expiredSessionLogsInAgain() {
		signIn("13800000001", "123456");
		String old = UserDataManager.getInstance().getSessionID();
		server.reset();
		MyScoreActivity a = Robolectric.buildActivity(MyScoreActivity.class).setup().get();
		waitFor(() -> !UserDataManager.getInstance().getSessionID().equals(old));
		// After the silent relogin, the screen shows 0 and no rows instead of the reply's data.
		assertEquals("0", text(a, R.id.TextView01));
		assertEquals(0, listIn(a, R.id.RelativeLayout_score_view).getAdapter().getCount());

		String second = UserDataManager.getInstance().getSessionID();
		// The second reset checks the feedback screen the same way: it shows no rows, and the
		// latest dialog text stays empty.
		server.reset();
		FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		waitFor(() -> !UserDataManager.getInstance().getSessionID().equals(second));
		assertEquals(0, listIn(f, R.id.relativeLayout2).getAdapter().getCount());
		assertEquals("", dialogText());
	}
}
