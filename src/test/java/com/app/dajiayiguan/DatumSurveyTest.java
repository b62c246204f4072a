/*
 * Drives the materials screen (DatumActivity), the download screen and the survey list against the
 * stub server through Robolectric. Each test signs in, builds a screen, then waits on the list's
 * row count before touching rows, because the lists fill asynchronously. Helpers here set the
 * network type, open the department sub-menu from the title bar and read the server's stored
 * materials. Static state on DatumActivity and downloaded files outlive a test, so clearLocalState
 * empties them first. The upvote test stops the shared server and restarts it before it ends.
 */
package com.app.dajiayiguan;

import static com.app.dajiayiguan.TrainsTest.HOST;
import static com.app.dajiayiguan.TrainsTest.count;
import static com.app.dajiayiguan.TrainsTest.imageRes;
import static com.app.dajiayiguan.TrainsTest.tabList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Materials, download and surveys, and the upvote undone on a failed request. */
public class DatumSurveyTest extends AppTestBase {

	@Before
	public void clearLocalState() {
		// The upvote record and the in-progress download map are static. Without clearing them, an
		// item upvoted or a file queued in an earlier test would change what the rows show here.
		DatumActivity._priceArray.clear();
		DatumActivity.fileDownloadingMap.clear();
		// Deleting the local copies makes a tap on a document row download the file again instead
		// of opening one left by an earlier test.
		for (String name : new String[] { "manual.pdf", "guide.doc" })
			new File(UserDataManager.getInstance().getLocalDownloadFullPath(name)).delete();
	}

	/**
	 * The sub-menu rows come from the department tree, so this waits until the tree has its
	 * top-level "children" array before any screen that filters is built.
	 */
	static void signInWithDepartments() {
		signIn("13800000001", "123456");
		waitFor(() -> UserDataManager.getInstance().getDepartmentInfo().optJSONArray("children") != null);
	}

	/**
	 * Downloads ask for confirmation when not on Wi-Fi. Tests choose that branch by making the
	 * shadowed connectivity service report a connected Wi-Fi or mobile network.
	 */
	static void setWifi(Context c, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Opens the department sub-menu with the title bar's right button and taps the named row. */
	static void filter(BaseActivity a, String department) {
		View right = a.findViewById(R.id.relativeLayout1);
		assertEquals(View.VISIBLE, right.getVisibility());
		right.performClick();
		assertEquals(View.VISIBLE, a.view_subMenu.getVisibility());
		ViewGroup rows = (ViewGroup) a.view_subMenu.findViewById(R.id.linearLayout3);
		// Each row's tag holds the TextView with its department name. The first exact match is
		// tapped, and the sub-menu must close once a row is chosen.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (((TextView) rows.getChildAt(i).getTag()).getText().toString().equals(department)) {
				rows.getChildAt(i).performClick();
				assertEquals(View.GONE, a.view_subMenu.getVisibility());
				return;
			}
		}
		// Reached only when no row's text matched, so a misspelled name fails loudly instead of
		// leaving the list unfiltered.
		throw new AssertionError("no sub-menu row " + department);
	}

	/**
	 * Reads the stub server's stored materials, so assertions see what the server counted and not
	 * what the row shows. Returns null when no entry has that datumNo.
	 */
	static JSONObject material(String no) throws Exception {
		for (JSONObject d : table("materials"))
			if (d.optString("datumNo").equals(no)) return d;
		return null;
	}

	static void tab(DatumActivity a, int buttonId) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // taps closer than 1 s are ignored
		a.findViewById(buttonId).performClick();
	}

	@Test
	public void materialsTabsFilterUpvoteAndOpen() throws Exception {
		signInWithDepartments();
		ActivityController<DatumActivity> datum = Robolectric.buildActivity(DatumActivity.class).setup();
		DatumActivity a = datum.get();
		setWifi(a, true);

		// tab 1: 23 items, 20 and "more"; each file type its icon
		waitFor(() -> count(tabList(a)) == 21);
		ListView list = tabList(a);
		// Expected icons for rows 0 to 6 of the first page, in order; the two video rows share one
		// icon.
		int[] icons = { R.drawable.icon_docx, R.drawable.icon_excel, R.drawable.icon_ppt, R.drawable.icon_pdf,
				R.drawable.icon_video, R.drawable.icon_video, R.drawable.icon_ie };
		for (int i = 0; i < icons.length; i++)
			assertEquals(icons[i], imageRes(row(list, i), R.id.imageView1));
		// Row 20 is the "more" row that follows the first 20 items. Tapping it loads the rest, and
		// the count reaching 23 matches the 23 items.
		row(list, 20).performClick();
		waitFor(() -> count(tabList(a)) == 23);

		// upvote: shown at once, counted by the server, only once
		View first = row(list, 0);
		assertEquals("心血管诊疗指南", text(first, R.id.textView1));
		assertEquals("3", text(first, R.id.textView10));
		// Tapping the upvote area changes the row at once, before any reply: the count goes from 3
		// to 4 and imageView112 replaces imageView111.
		first.findViewById(R.id.relativeLayout2).performClick();
		assertEquals("4", text(first, R.id.textView10));
		assertEquals(View.VISIBLE, first.findViewById(R.id.imageView112).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.imageView111).getVisibility());
		// The server's priceNum reaching 4 shows that the request went out. The second tap must
		// send nothing, so after 300 ms the stored count is still 4 and the row keeps its upvoted
		// icon.
		waitFor(() -> material("D101").optInt("priceNum") == 4);
		first.findViewById(R.id.relativeLayout2).performClick();
		idle(300);
		assertEquals(4, material("D101").optInt("priceNum"));
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.imageView112).getVisibility());

		// a video opens in the web page screen, without the session
		row(list, 4).performClick();
		// Row 4 is a video, so it goes to WebviewActivity with nosession "yes" rather than to a
		// download.
		Intent video = nextStarted(a);
		assertEquals(WebviewActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("视频", video.getStringExtra("title"));
		assertEquals("yes", video.getStringExtra("nosession"));

		// a document is downloaded
		row(list, 3).performClick();
		// Row 3 is the PDF. The download screen gets the file's URL on the stub host and fileType
		// "4".
		Intent download = nextStarted(a);
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		assertEquals(HOST + "/medical/upload/manual.pdf", download.getStringExtra("url"));
		assertEquals("4", download.getStringExtra("fileType"));

		// the other tabs: the third button shows type 3, the second type 2
		tab(a, R.id.Button04);
		// Each tab switch goes through tab(), whose one-second idle keeps the tap from being
		// dropped as too close to the previous one.
		waitFor(() -> count(tabList(a)) == 2);
		assertEquals("病历书写规范", text(row(tabList(a), 0), R.id.textView1));
		tab(a, R.id.Button03);
		// This tab also has 2 rows, so the count alone would already hold for the previous tab.
		// The first title shows that the new list has arrived.
		waitFor(() -> count(tabList(a)) == 2 && text(row(tabList(a), 0), R.id.textView1).equals("高血压患者教育手册"));

		// department filter: 外科 (with its sub-departments), then all again
		filter(a, "外科");
		waitFor(() -> count(tabList(a)) == 1);
		assertEquals("康复训练视频", text(row(tabList(a), 0), R.id.textView1));

		// The 外科 filter stays on after switching back to the first tab. That is why this tab shows
		// 17 rows until "全部" brings back 21.
		tab(a, R.id.Button02);
		waitFor(() -> count(tabList(a)) == 17);
		filter(a, "全部");
		waitFor(() -> count(tabList(a)) == 21);

		// recreate() replaces the activity, so the wait reads the list through datum.get() and not
		// through the old reference a.
		datum.recreate(); // the screen comes back after the system recreates it
		waitFor(() -> count(tabList(datum.get())) == 21);
	}

	@Test
	public void documentDownloadedAndOpenedByType() throws Exception {
		signIn("13800000001", "123456");
		ActivityController<DatumActivity> datum = Robolectric.buildActivity(DatumActivity.class).setup();
		DatumActivity a = datum.get();
		// On a mobile network, the first tap on the PDF must ask before downloading.
		setWifi(a, false);
		waitFor(() -> count(tabList(a)) == 21);
		ListView list = tabList(a);

		// no Wi-Fi: asked first; "否" does nothing, "是" downloads
		row(list, 3).performClick();
		assertEquals("设备没有连接wifi，您确定要继续下载吗？", dialogText());
		// imageButton03 is the "否" button, and no screen may start after it.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imageButton03).performClick();
		assertNull(nextStarted(a));
		row(list, 3).performClick();
		// Button01 is "是". Its started intent is then used to build the real DownloadActivity.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.Button01).performClick();
		DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, nextStarted(a)).setup().get();

		// the file arrives, the percent shows, it is renamed and opened as a PDF
		waitFor(d::isFinishing);
		idle(100);
		assertEquals("下载中 100%", text(d, R.id.textView1));
		String local = UserDataManager.getInstance().getLocalDownloadFullPath("manual.pdf");
		// Only the final name may exist: no "~" copy is left behind after the rename.
		assertTrue(new File(local).exists());
		assertTrue(!new File(local + "~").exists());
		// The open intent comes from the download screen. It points at the local path, with the
		// PDF MIME type.
		Intent view = nextStarted(d);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(local, view.getData().getPath());

		// back on the list: the local copy opens at once, by its type
		datum.pause().resume();
		row(list, 3).performClick();
		Intent again = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, again.getAction());
		assertEquals("application/pdf", again.getType());
	}

	/** The upvote is shown before the reply; a failed request takes it back (the count and the icon). */
	@Test
	public void upvoteUndoneWhenRequestFails() throws Exception {
		signIn("13800000001", "123456");
		DatumActivity a = Robolectric.buildActivity(DatumActivity.class).setup().get();
		waitFor(() -> count(tabList(a)) == 21);
		ListView list = tabList(a);
		View d101 = row(list, 0);
		View d102 = row(list, 1);
		// D102 starts with no upvotes, shown as an empty count rather than "0", so the undo must
		// restore the empty text too.
		assertEquals("", text(d102, R.id.textView10));

		// With the server down, both upvotes still show at once (3 to 4, and empty to 1). The
		// failed requests must bring back 3 and empty, the grey icon and a network toast.
		server.stop();
		try {
			d101.findViewById(R.id.relativeLayout2).performClick();
			d102.findViewById(R.id.relativeLayout2).performClick();
			assertEquals("4", text(d101, R.id.textView10));
			assertEquals("1", text(d102, R.id.textView10));
			waitFor(() -> text(d101, R.id.textView10).equals("3") && text(d102, R.id.textView10).equals(""));
			assertEquals(View.VISIBLE, d101.findViewById(R.id.imageView111).getVisibility());
			assertEquals(View.GONE, d101.findViewById(R.id.imageView112).getVisibility());
			assertEquals("网络异常，请检查网络", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restarted in finally, so later tests get a server even if an assertion above fails.
			server = StubServer.start(8080);
		}
		signIn("13800000001", "123456"); // the new server knows no session

		// taken back, so it can be upvoted again
		d101.findViewById(R.id.relativeLayout2).performClick();
		waitFor(() -> material("D101").optInt("priceNum") == 4);

		// the server forgets the session: logged in again, and the loading dialog goes away
		String old = UserDataManager.getInstance().getSessionID();
		// reset() makes the server forget the session. The new screen's request must log in again,
		// change the session id and then close its loading dialog.
		server.reset();
		Robolectric.buildActivity(DatumActivity.class).setup();
		waitFor(() -> !UserDataManager.getInstance().getSessionID().equals(old));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals("加载中", text(loading.getWindow().getDecorView(), R.id.dialog_tipTextView));
		assertFalse(loading.isShowing());
	}

	/** A recycled row of an upvoted item shows the grey icon for an item not upvoted. */
	@Test
	public void recycledRowShowsItsOwnUpvote() {
		signIn("13800000001", "123456");
		DatumActivity a = Robolectric.buildActivity(DatumActivity.class).setup().get();
		waitFor(() -> count(tabList(a)) == 21);
		ListView list = tabList(a);
		View upvoted = row(list, 0);
		upvoted.findViewById(R.id.relativeLayout2).performClick();
		// Passing the upvoted row as convertView makes the adapter reuse it for row 1 (D102),
		// which is not upvoted. Both icons must therefore be set again rather than left over from
		// row 0.
		View recycled = adapter(list).getView(1, upvoted, list);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.imageView111).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.imageView112).getVisibility());
	}

	/** A file past 21 MB (where loaded * 100 passes an int): the percent ends at 100. */
	@Test
	public void largeDownloadPercentEndsAt100() throws Exception {
		Path large = Paths.get("stubs/server/files/large.pdf");
		// 25 << 20 is 26,214,400 zero bytes. Times 100 that is 2,621,440,000, above
		// Integer.MAX_VALUE of 2,147,483,647, yet the percent shown must still end at 100. The
		// file goes into the stub server's files directory.
		Files.write(large, new byte[25 << 20]);
		try {
			Intent i = new Intent().putExtra("url", HOST + "/medical/upload/large.pdf").putExtra("fileType", "4")
					.putExtra("fileName", "large.pdf");
			DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, i).setup().get();
			waitFor(d::isFinishing);
			idle(100);
			assertEquals("下载中 100%", text(d, R.id.textView1));
		} finally {
			// Both the served file and the downloaded copy are removed even when the assertion
			// fails, so no 25 MB file stays on disk.
			Files.delete(large);
			new File(UserDataManager.getInstance().getLocalDownloadFullPath("large.pdf")).delete();
		}
	}

	/** A download that fails says so and closes its screen. */
	@Test
	public void failedDownloadToldAndClosed() {
		// The stub server serves no missing.pdf, so this download fails.
		Intent i = new Intent().putExtra("url", HOST + "/medical/upload/missing.pdf").putExtra("fileType", "4")
				.putExtra("fileName", "missing.pdf");
		DownloadActivity d = Robolectric.buildActivity(DownloadActivity.class, i).setup().get();
		waitFor(d::isFinishing);
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
	}

	static ListView surveyList(Activity a) {
		// The survey screen adds its list at runtime as the first child of content_layout.
		return (ListView) ((ViewGroup) a.findViewById(R.id.content_layout)).getChildAt(0);
	}

	@Test
	public void surveysAllMineAndFiltered() throws Exception {
		signInWithDepartments();
		SurveyActivity a = Robolectric.buildActivity(SurveyActivity.class).setup().get();
		assertEquals("调查问卷", ((TextView) a.findViewById(R.id.textView1)).getText().toString());
		ListView list = surveyList(a);
		// There are four surveys in all. Each row shows the department, title, audience, share
		// count and an icon chosen by audience: icon_doc_red for patients and icon_doc_green for
		// doctors.
		waitFor(() -> adapter(list).getCount() == 4);
		View s001 = row(list, 0);
		assertEquals("心血管内科", text(s001, R.id.textView1));
		assertEquals("心血管患者随访调查", text(s001, R.id.textView2));
		assertEquals("面向患者", text(s001, R.id.TextView01));
		assertEquals("转发次数: 3", text(s001, R.id.TextView02));
		assertEquals(R.drawable.icon_doc_red, imageRes(s001, R.id.imageView1));
		View s002 = row(list, 1);
		assertEquals("面向医生", text(s002, R.id.TextView01));
		assertEquals(R.drawable.icon_doc_green, imageRes(s002, R.id.imageView1));

		// A survey opens its page in WebviewActivity with its number and share "1".
		s002.performClick();
		Intent web = nextStarted(a);
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(HOST + "/medical/phone/survey/S002.html", web.getStringExtra("url"));
		assertEquals("S002", web.getStringExtra("surveyNo"));
		assertEquals("1", web.getStringExtra("share"));

		// filter() accepts any BaseActivity, so the same title-bar sub-menu helper drives the
		// survey screen.
		filter(a, "内科");
		waitFor(() -> adapter(list).getCount() == 2);
		assertEquals("医生继续教育需求调查", text(row(list, 1), R.id.textView2));

		// "my surveys": the ones this user shared
		Intent mine = new Intent().putExtra("mySurveyFlag", true);
		// The mySurveyFlag extra switches the same activity to the surveys this user shared, with
		// its own title.
		SurveyActivity m = Robolectric.buildActivity(SurveyActivity.class, mine).setup().get();
		assertEquals("我的问卷", ((TextView) m.findViewById(R.id.textView1)).getText().toString());
		waitFor(() -> adapter(surveyList(m)).getCount() == 1);
		assertEquals("医生继续教育需求调查", text(row(surveyList(m), 0), R.id.textView2));
	}
}
