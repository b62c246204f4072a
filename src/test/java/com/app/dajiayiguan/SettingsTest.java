/*
 * Exercises SettingActivity and ServiceActivity from a signed-in state. Each test taps a button
 * and then inspects either the latest dialog or the next intent started by the activity. The
 * version check is run twice, once against an older installed versionCode and once with it raised
 * to 2. The logout test shares MainActivity.activity with the code under test, so it sets that
 * field before logging out and expects it cleared.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, service contacts, rating, version check, about, logout. */
public class SettingsTest extends AppTestBase {

	/**
	 * Every settings test needs a session, so sign-in always happens before the activity is built.
	 */
	private SettingActivity settings() {
		signIn("13800000001", "123456");
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Only the most recently shown dialog is searched, so this must follow the click that opened
	 * it.
	 */
	private static void clickInDialog(int id) {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	@Test
	public void versionCheckBothWays() throws Exception {
		SettingActivity s = settings();
		s.findViewById(R.id.Button03).performClick();
		waitFor(() -> dialogText().equals("发现新版本，是否升级"));
		clickInDialog(R.id.Button01);
		Intent browser = nextStarted(s);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The URL is SERVER_URL followed by the first version row's softHref minus its first
		// character. For example, "/app.apk" becomes SERVER_URL + "app.apk".
		assertEquals(UserDataManager.SERVER_URL + table("versions").get(0).getString("softHref").substring(1),
				browser.getDataString());

		// the installed release is the newest: the server's message, nothing opened
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(s.getPackageName()).versionCode = 2;
		// Raising the package's versionCode to 2 makes the installed build count as current, so
		// the server answers with its own message instead of an upgrade offer.
		s.findViewById(R.id.Button03).performClick();
		waitFor(() -> dialogText().equals("已是最新版本"));
		// In the no-upgrade dialog the second button is hidden, leaving only OK, and OK starts
		// nothing.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.imageButton03).getVisibility());
		clickInDialog(R.id.Button01);
		assertNull(nextStarted(s));
	}

	@Test
	public void ratingDialogOpensEachStore() {
		SettingActivity s = settings();
		int[] ids = { R.id.ImageButton03, R.id.ImageButton02, R.id.ImageButton01, R.id.imageButton1 };
		String[] urls = { "http://www.wandoujia.com/apps/com.app.dajiayiguan",
				"http://zhushou.360.cn/detail/index/soft_id/3056933", "http://www.baidu.com",
				"http://android.myapp.com/myapp/detail.htm?apkName=com.app.dajiayiguan" };
		// The rating dialog closes after each store tap, so it is reopened on every pass; ids[i]
		// must line up with urls[i].
		for (int i = 0; i < ids.length; i++) {
			s.findViewById(R.id.Button01).performClick();
			clickInDialog(ids[i]);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			Intent browser = nextStarted(s);
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(urls[i], browser.getDataString());
		}
	}

	@Test
	public void serviceCallAndMail() {
		SettingActivity s = settings();
		s.findViewById(R.id.button1).performClick();
		ServiceActivity svc = Robolectric.buildActivity(ServiceActivity.class, nextStarted(s)).setup().get();
		assertEquals("客服电话: 400-800-1234", text(svc, R.id.textView4));
		assertEquals("联系邮箱: service@sample-service.example", text(svc, R.id.TextView06));

		svc.findViewById(R.id.button1).performClick();
		assertEquals("即将拨打:400-800-1234", dialogText());
		clickInDialog(R.id.Button01);
		Intent call = nextStarted(svc);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-800-1234", call.getDataString());

		// no mail app: the chooser offers a plain ACTION_SEND to the service address
		svc.findViewById(R.id.Button01).performClick();
		// With no activity registered for ACTION_SENDTO in the shadow package manager, the screen
		// falls back to a chooser around ACTION_SEND.
		Intent chooser = nextStarted(svc);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "service@sample-service.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	/** The call dialog's cancel places no call; with a mail app installed the chooser holds a mailto: ACTION_SENDTO. */
	@Test
	public void callCancelledAndMailAppUsed() {
		signIn("13800000001", "123456");
		ServiceActivity svc = Robolectric.buildActivity(ServiceActivity.class).setup().get();
		svc.findViewById(R.id.button1).performClick();
		// imageButton03 is the call dialog's cancel, so no ACTION_CALL intent may follow.
		clickInDialog(R.id.imageButton03);
		assertNull(nextStarted(svc));

		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "mail.app";
		mailApp.activityInfo.name = "mail.app.Compose";
		// The registration uses the same action and encoded mailto URI the screen builds, with an
		// empty subject and body and '@' written as %40, so the lookup finds a mail app.
		shadowOf(svc.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:service%40sample-service.example?subject=&body=")), mailApp);
		svc.findViewById(R.id.Button01).performClick();
		Intent mail = nextStarted(svc).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:service%40sample-service.example?"));
	}

	@Test
	public void helpAndAbout() {
		SettingActivity s = settings();
		s.findViewById(R.id.button5).performClick();
		Intent help = nextStarted(s);
		assertEquals(WebviewActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("http://help.example:8080/medical/phone/instruction/guid.html", help.getStringExtra("url"));

		s.findViewById(R.id.Button02).performClick();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStarted(s)).setup().get();
		assertEquals("关于", ((TextView) about.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void logoutClearsSavedLogin() {
		signIn("13800000001", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Logout finishes the main screen through this static field, so the field must point at
		// the live instance first.
		MainActivity.activity = main;
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.button2).performClick();

		assertEquals(LoginActivity.class.getName(), nextStarted(s).getComponent().getClassName());
		assertTrue(s.isFinishing());
		assertTrue(main.isFinishing());
		assertNull(MainActivity.activity);
		// Reading the saved login file back shows that logout rewrote it without the remembered
		// credentials, and the in-memory password is gone too.
		String saved = UserDataManager.getInstance().readUserInfoFromLocalFile();
		assertFalse(saved.contains("username_login"));
		assertFalse(saved.contains("password_login"));
		assertNull(UserDataManager.getInstance().getPassWord_login());
	}
}
