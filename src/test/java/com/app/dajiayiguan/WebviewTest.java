/*
 * Tests WebviewActivity: which URL it loads, when and where the session id is added, and what the
 * share button sends. The survey test goes from the survey list to a page, shares it, and then
 * reads the server tables to see the share counted. The other test opens pages directly with
 * extras and compares the loaded and shared URLs.
 */
package com.app.dajiayiguan;

import static com.app.dajiayiguan.TrainsTest.HOST;
import static com.app.dajiayiguan.TrainsTest.loadedUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Web pages and share, and where the session id goes into a page's URL. */
public class WebviewTest extends AppTestBase {

	/**
	 * Returns -1 when no survey has that number, which keeps waitFor polling rather than matching
	 * 0.
	 */
	static int surveyLoadTimes(String no) throws Exception {
		for (JSONObject s : table("surveys"))
			if (s.optString("surveyNo").equals(no)) return s.optInt("loadTimes");
		return -1;
	}

	/**
	 * Reports whether the server recorded a share of the given survey by the given user.
	 */
	static boolean shared(int uid, String no) throws Exception {
		for (JSONObject s : table("shares"))
			if (s.optInt("uid") == uid && s.optString("surveyNo").equals(no)) return true;
		return false;
	}

	@Test
	public void surveyPageSharedAndCounted() throws Exception {
		signIn("13800000001", "123456");
		String sid = UserDataManager.getInstance().getSessionID();
		SurveyActivity list = Robolectric.buildActivity(SurveyActivity.class).setup().get();
		ListView lv = DatumSurveyTest.surveyList(list);
		waitFor(() -> adapter(lv).getCount() == 4);
		// Row 2 of the four surveys is S003, whose page is checked below.
		row(lv, 2).performClick();
		WebviewActivity w = Robolectric.buildActivity(WebviewActivity.class, nextStarted(list)).setup().get();

		String page = HOST + "/medical/phone/survey/S003.html";
		// With no query in the URL, the session goes at the end of the path.
		assertEquals(page + ";jsessionid=" + sid, loadedUrl(w));
		assertEquals("调查问卷", ((TextView) w.findViewById(R.id.textView1)).getText().toString());

		View share = w.findViewById(R.id.relativeLayout1);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		Intent chooser = nextStarted(w);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text carries the page without the session id.
		assertEquals("调查问卷链接：" + page, send.getStringExtra(Intent.EXTRA_TEXT));

		// the server counts the share and lists it under "my surveys"
		waitFor(() -> surveyLoadTimes("S003") == 1);
		// uid 1 is the user signed in above, and the "my surveys" list then holds two entries.
		assertEquals(true, shared(1, "S003"));
		SurveyActivity mine = Robolectric.buildActivity(SurveyActivity.class, new Intent().putExtra("mySurveyFlag", true)).setup().get();
		waitFor(() -> adapter(DatumSurveyTest.surveyList(mine)).getCount() == 2);
	}

	/**
	 * Extras are given as key, value pairs after the URL; each pair is put on the intent as
	 * strings.
	 */
	static WebviewActivity open(String url, String... extras) {
		Intent i = new Intent().putExtra("url", url).putExtra("title", "页面");
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return Robolectric.buildActivity(WebviewActivity.class, i).setup().get();
	}

	/** The session id goes before the query, or at the end; "nosession" and mode "0" load the URL as given. */
	@Test
	public void sessionIdPlacedInPageUrl() {
		signIn("13800000001", "123456");
		String s = ";jsessionid=" + UserDataManager.getInstance().getSessionID();
		String page = HOST + "/medical/phone/ad/1.html";

		// With a query, the session id is inserted between the path and the '?'.
		assertEquals(page + s + "?from=app&x=1", loadedUrl(open(page + "?from=app&x=1")));
		assertEquals(page + s, loadedUrl(open(page)));
		// A "nosession" extra loads the URL unchanged.
		assertEquals(HOST + "/medical/upload/intro.mp4", loadedUrl(open(HOST + "/medical/upload/intro.mp4", "nosession", "yes")));

		// a training page from the "new" tab arrives with the session already in it (mode "0");
		// the shared link leaves the session out but keeps the query, and no share button without "share"
		String train = HOST + "/medical/phone/train/detail.html" + s + "?train_no=N1";
		// Mode "0" loads the URL as given because it already carries the session.
		WebviewActivity w = open(train, "mode", "0", "share", "1");
		assertEquals(train, loadedUrl(w));
		w.findViewById(R.id.relativeLayout1).performClick();
		Intent send = nextStarted(w).getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text drops the ;jsessionid= part but keeps ?train_no=N1.
		assertEquals("页面链接：" + HOST + "/medical/phone/train/detail.html?train_no=N1", send.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(open(page).findViewById(R.id.relativeLayout1).getVisibility() == View.VISIBLE);
	}
}
