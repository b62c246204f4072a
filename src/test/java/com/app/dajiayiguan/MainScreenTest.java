/*
 * Checks the main screen's tabs and banners, profile editing, session renewal and the department
 * tree, each against the stub server. The banner tests find the ViewPager inside a tab fragment
 * and read its pages' bitmaps. Some of them first seed the picture cache, whose file name is the
 * MD5 of the picture URL, so that pictures arrive in a chosen order. The session tests reset the
 * server so it forgets the session, then watch the app log in again with the saved account or fall
 * back to the login screen.
 */
package com.app.dajiayiguan;

import static com.app.dajiayiguan.AccountFlowTest.click;
import static com.app.dajiayiguan.AccountFlowTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen, profile editing and the rules they rest on: session renewal, department tree. */
public class MainScreenTest extends AppTestBase {

	/** The banner page on screen in a tab, once the ads have replaced the placeholders. */
	private static ImageView loadedBanner(MainActivity main, int tab) {
		// Tab fragments sit under fragments_parent in tab order. The wait holds until the first
		// page has a drawable, meaning the ads have replaced the placeholders.
		View tabView = ((ViewGroup) main.findViewById(R.id.fragments_parent)).getChildAt(tab);
		ViewPager pager = (ViewPager) tabView.findViewById(R.id.viewPager);
		waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The pager also keeps neighbouring pages as children. The one whose left edge equals
			// the scroll offset is the page on screen.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (ImageView) pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page on screen");
	}

	@Test
	public void tabsOpenEveryScreenAndBannersShowTheAds() {
		signIn("13800000001", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity keeps a static reference to its live instance.
		assertEquals(main, MainActivity.activity);
		assertEquals("教育", ((TextView) main.findViewById(R.id.textView1)).getText().toString());

		// tab 1 banner: ads of type 1; a tap opens the ad's page
		loadedBanner(main, 0).performClick();
		// Either ad may be on screen, so the URL check accepts ad 1 or ad 2.
		Intent ad = AppTestBase.nextStarted(main);
		assertEquals(WebviewActivity.class.getName(), ad.getComponent().getClassName());
		// (the banner scrolls on by itself every 5 s)
		assertTrue(ad.getStringExtra("url").matches(".*/medical/phone/ad/[12]\\.html"));

		// Each row holds a bottom tab button, an entry on that tab and the screen it must start.
		// RelativeLayout03 and 04 both open SurveyActivity, and only 04 passes mySurveyFlag true.
		Object[][] items = {
				{ R.id.Button01, R.id.RelativeLayout01, TrainsActivity.class },
				{ R.id.Button01, R.id.RelativeLayout02, DatumActivity.class },
				{ R.id.Button02, R.id.RelativeLayout03, SurveyActivity.class },
				{ R.id.Button02, R.id.RelativeLayout04, SurveyActivity.class },
				{ R.id.Button03, R.id.RelativeLayout05, ConsultationsActivity.class },
				{ R.id.Button03, R.id.RelativeLayout06, ConsultationDoctorActivity.class },
				{ R.id.Button04, R.id.RelativeLayout07, ModifyUserInfoActivity.class },
				{ R.id.Button04, R.id.RelativeLayout08, MyScoreActivity.class },
				{ R.id.Button04, R.id.RelativeLayout09, FeedBackActivity.class },
				{ R.id.Button04, R.id.RelativeLayout10, SettingActivity.class } };
		for (Object[] item : items) {
			click(main, (Integer) item[0]);
			View entry = main.findViewById((Integer) item[1]);
			// isShown proves the tab click really brought that entry on screen before it is
			// tapped.
			assertTrue(entry.isShown());
			entry.performClick();
			Intent started = AppTestBase.nextStarted(main);
			assertEquals(((Class<?>) item[2]).getName(), started.getComponent().getClassName());
			assertEquals(item[1].equals(R.id.RelativeLayout04), started.getBooleanExtra("mySurveyFlag", false));
		}

		// tab 3 banner: ads of type 2
		click(main, R.id.Button03);
		assertEquals("会诊", ((TextView) main.findViewById(R.id.textView1)).getText().toString());
		loadedBanner(main, 2).performClick();
		assertTrue(AppTestBase.nextStarted(main).getStringExtra("url").matches(".*/medical/phone/ad/[34]\\.html"));
	}

	private static Bitmap picture(ImageView iv) {
		// Returns null for any drawable that is not a BitmapDrawable.
		return iv.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) iv.getDrawable()).getBitmap() : null;
	}

	/** A banner page opens the ad whose picture it shows, even when the pictures arrive out of order (here one is cached). */
	@Test
	public void bannerPageOpensTheAdItShows() throws Exception {
		signIn("13800000001", "123456");
		String[] local = new String[2];
		for (int i = 0; i < 2; i++) {
			String url = PicturesTest.FILES + "ad" + (i + 1) + ".png";
			// Both cached copies are deleted first. Then only ad 2 is copied in, so ad 2's picture
			// is available before ad 1's.
			local[i] = UserDataManager.getInstance().getLocalFileFullPath(ActivityToolkit.getInstance().new MD5().getMD5(url));
			new File(local[i]).delete();
		}
		ActivityToolkit.getInstance().copyFile(ActivityToolkit.requestRemoteBitMap(PicturesTest.FILES + "ad2.png"), local[1]);
		// Pixel (0, 0) of the cached picture is the fingerprint used to find the page that shows
		// ad 2.
		int ad2 = BitmapFactory.decodeFile(local[1]).getPixel(0, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View tabView = ((ViewGroup) main.findViewById(R.id.fragments_parent)).getChildAt(0);
		ViewPager pager = (ViewPager) tabView.findViewById(R.id.viewPager);
		ImageView[] shown = new ImageView[1];
		// Every page is asked for through instantiateItem, not only the visible one, so the page
		// with ad 2 is found wherever it sits.
		waitFor(() -> {
			for (int p = 0; p < pager.getAdapter().getCount(); p++) {
				ImageView iv = (ImageView) pager.getAdapter().instantiateItem(pager, p);
				if (picture(iv) != null && picture(iv).getPixel(0, 0) == ad2) shown[0] = iv;
			}
			return shown[0] != null;
		});
		// Clicking that page must open ad 2's page, whatever position it ended up in.
		shown[0].performClick();
		assertTrue(AppTestBase.nextStarted(main).getStringExtra("url").endsWith("/medical/phone/ad/2.html"));
	}

	/** The first ad's picture is cached, the second's still to load: the banner ends up with both. */
	@Test
	public void bannerShowsEveryAdWhenSomeAreCached() throws Exception {
		signIn("13800000001", "123456");
		for (int i = 1; i <= 2; i++) {
			String url = PicturesTest.FILES + "ad" + i + ".png";
			String local = UserDataManager.getInstance().getLocalFileFullPath(ActivityToolkit.getInstance().new MD5().getMD5(url));
			new File(local).delete();
			// Only ad 1 is cached this time. The wait holds until the adapter has two pages and
			// page 1 has a bitmap, so the late download still reaches the banner.
			if (i == 1) ActivityToolkit.getInstance().copyFile(ActivityToolkit.requestRemoteBitMap(url), local);
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.fragments_parent)).getChildAt(0).findViewById(R.id.viewPager);
		waitFor(() -> pager.getAdapter().getCount() == 2 && picture((ImageView) pager.getAdapter().instantiateItem(pager, 1)) != null);
	}

	/** The banner's auto-scroll timer ends with the main screen. */
	@Test
	public void bannerTimerStopsWithTheScreen() throws Exception {
		signIn("13800000001", "123456");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The fragments array is private, so it is read by reflection; the first fragment owns the
		// banner timer.
		Field f = MainActivity.class.getDeclaredField("fragments");
		f.setAccessible(true);
		Timer timer = ((LeftMainFragment[]) f.get(c.get()))[0].timer;
		c.pause().stop().destroy();
		// java.util.Timer.schedule throws IllegalStateException once the timer is cancelled or its
		// thread has ended. This shows that destroying the screen stopped the timer.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {}
		}, 1000));
	}

	@Test
	public void modifyUserInfoReachesServerAndKeepsPassword() {
		signIn("13800000001", "123456");
		// The department spinners are filled from the department array, so the screen is built
		// only after the array has arrived.
		waitFor(() -> UserDataManager.getInstance().getDepartmentArray().length() > 0);
		ModifyUserInfoActivity modify = Robolectric.buildActivity(ModifyUserInfoActivity.class).setup().get();
		assertEquals("张医生", ((EditText) modify.findViewById(R.id.EditText06)).getText().toString());
		assertEquals("北京协和医院", ((EditText) modify.findViewById(R.id.EditText07)).getText().toString());
		Spinner office = (Spinner) modify.findViewById(R.id.spinner_office);
		waitFor(() -> office.getAdapter() != null);
		assertEquals("主治医师", office.getSelectedItem());
		assertEquals(4, ((Spinner) modify.findViewById(R.id.spinner_mark)).getCount());

		// Differing passwords are refused with a dialog before any request is made.
		type(modify, R.id.EditText01, "abc");
		type(modify, R.id.EditText02, "abd");
		click(modify, R.id.Button01);
		assertEquals("两次输入密码不一致，请重新输入", dialogText());

		// Empty password fields keep the password as it is. Spinner rows sex 1, department 1 and
		// title 0 are later stored as 2, 2 and 1.
		type(modify, R.id.EditText01, "");
		type(modify, R.id.EditText02, "");
		type(modify, R.id.EditText07, "北京医院");
		((Spinner) modify.findViewById(R.id.spinner_sex)).setSelection(1);
		((Spinner) modify.findViewById(R.id.spinner_mark)).setSelection(1);
		office.setSelection(0);
		// Idling lets the spinners' selection callbacks run before the save reads them.
		shadowOf(Looper.getMainLooper()).idle();
		click(modify, R.id.Button01);
		waitFor(() -> dialogText().equals("提交成功"));
		// The locally saved password is unchanged, and the stored login data already carries the
		// new hospital.
		assertEquals("123456", UserDataManager.getInstance().getPassWord_login());
		assertEquals("北京医院", UserDataManager.getInstance().getLoginData().optString("hospital"));
		// Button01 in the success dialog closes the screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
		assertTrue(modify.isFinishing());

		// the server keeps the edit, and the old password still logs in
		signIn("13800000001", "123456");
		JSONObject user = UserDataManager.getInstance().getLoginData();
		assertEquals("北京医院", user.optString("hospital"));
		assertEquals(2, user.optInt("sex"));
		assertEquals(2, user.optInt("deparment"));
		assertEquals(1, user.optInt("title"));
	}

	/** A sub-department shows as its top-level department; a save that picks no other row keeps it and the title. */
	@Test
	public void modifyUserInfoKeepsUntouchedSubDepartment() throws Exception {
		signIn("13800000002", "123456");
		waitFor(() -> UserDataManager.getInstance().getDepartmentArray().length() > 0);
		ModifyUserInfoActivity modify = Robolectric.buildActivity(ModifyUserInfoActivity.class).setup().get();
		Spinner office = (Spinner) modify.findViewById(R.id.spinner_office);
		waitFor(() -> office.getAdapter() != null);
		// This account's department is a sub-department, shown as its top-level 外科. Saving with
		// only the qq field changed must keep the stored 21 and title 4.
		assertEquals("外科", ((Spinner) modify.findViewById(R.id.spinner_mark)).getSelectedItem());
		type(modify, R.id.EditText15, "10002");
		click(modify, R.id.Button01);
		waitFor(() -> dialogText().equals("提交成功"));
		// Index 1 of the users table is this second account.
		JSONObject user = table("users").get(1);
		assertEquals("10002", user.optString("qq"));
		assertEquals(21, user.optInt("deparment"));
		assertEquals(4, user.optInt("title"));
	}

	@Test
	public void unknownSessionLogsInAgainOrFallsBackToLogin() {
		// the server forgets the session: the next request logs in again with the saved account
		signIn("13800000001", "123456");
		String oldSession = UserDataManager.getInstance().getSessionID();
		server.reset();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !UserDataManager.getInstance().getSessionID().equals(oldSession));
		idle(1000); // both banner tabs asked and both log in again: let the second login land too
		assertTrue(UserDataManager.getInstance().getSessionID().length() > 0);
		// No screen may start, because the renewal is silent.
		assertNull(shadowOf(main).peekNextStartedActivity());

		// the saved password no longer works: the server's message, then the login screen
		server.reset();
		// With a wrong saved password the relogin fails and the server's message is shown.
		// Dismissing it opens the login screen.
		UserDataManager.getInstance().savePwd("wrong");
		MainActivity main2 = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> dialogText().equals("用户名或密码错误"));
		ShadowDialog.getLatestDialog().findViewById(R.id.Button01).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), AppTestBase.nextStarted(main2).getComponent().getClassName());

		// nothing saved at all: straight to the login screen
		UserDataManager.getInstance().onExitForSafe();
		ActivityToolkit.getInstance().autoLogin();
		assertEquals(LoginActivity.class.getName(), AppTestBase.nextStarted(main2).getComponent().getClassName());
	}

	@Test
	public void departmentTreeIsBuiltFromTheFlatListByPid() {
		// Calling getInstance alone is enough for the department tree to arrive here, with no
		// screen and no sign-in.
		ActivityToolkit.getInstance();
		waitFor(() -> UserDataManager.getInstance().getDepartmentInfo().has("children"));
		JSONArray top = UserDataManager.getInstance().getDepartmentInfo().optJSONArray("children");
		// The flat list of 8 becomes 4 top-level rows. 内科 and 外科 take 2 children each (4 + 2 + 2 =
		// 8), so the other two have none.
		assertEquals(4, top.length());
		assertEquals("内科", top.optJSONObject(0).optString("name"));
		JSONArray internal = top.optJSONObject(0).optJSONArray("children");
		assertEquals(2, internal.length());
		assertEquals("心血管内科", internal.optJSONObject(0).optString("name"));
		assertEquals("消化内科", internal.optJSONObject(1).optString("name"));
		JSONArray surgery = top.optJSONObject(1).optJSONArray("children");
		assertEquals("骨科", surgery.optJSONObject(0).optString("name"));
		assertEquals("神经外科", surgery.optJSONObject(1).optString("name"));
		// Nodes without children carry no "children" entry. The leaf check uses has() to show that
		// the key is absent, not an empty array.
		assertNull(top.optJSONObject(2).optJSONArray("children"));
		assertFalse(internal.optJSONObject(0).has("children"));
		assertEquals(8, UserDataManager.getInstance().getDepartmentArray().length());
	}
}
