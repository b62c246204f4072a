/*
 * Robolectric tests that drive the account screens against a StubServer on port 8080. They cover
 * the launch route through splash, guide and login; the guide's last-page button; login errors and
 * the saved user file; refused auto-login; the department retry and overlapping requests;
 * registration with a code; and finding and resetting a password. The helpers type into fields,
 * click and run the main looper, and read the class of the next started activity. Tests that
 * change what the server replies do so inside try-with-resources blocks.
 */
package com.app.dajiayiguan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Launch, guide, login, register, find and reset the password. */
public class AccountFlowTest extends AppTestBase {

	/**
	 * setText fires text watchers at once, so a screen that reacts to typing, such as the code
	 * check, updates without idling.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Idling runs everything already posted to the main looper, so results that need no network
	 * reply can be asserted right after the click.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String startedClass(Activity a) {
		// Waits because the next screen is often started from a network reply; the intent is then
		// read through nextStarted.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return nextStarted(a).getComponent().getClassName();
	}

	static void setFirstOpenFlag(int value) {
		// Writes kFirstOpenFlag directly into the APP_dajiayiguan preferences; commit is
		// synchronous, so the next launch in the same test sees it.
		RuntimeEnvironment.getApplication().getSharedPreferences("APP_dajiayiguan", Context.MODE_PRIVATE).edit()
				.putInt("kFirstOpenFlag", value).commit();
	}

	private static Activity splashAfterTwoSeconds() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Runs two seconds of main-looper time, after which the splash screen has started its next
		// activity in these tests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return splash;
	}

	@Test
	public void launchOpensGuideThenLoginThenMainScreen() {
		// first launch: the guide
		assertEquals(StartActivity.class.getName(), startedClass(splashAfterTwoSeconds()));
		// guide seen, nobody saved: the login screen
		setFirstOpenFlag(1);
		assertEquals(LoginActivity.class.getName(), startedClass(splashAfterTwoSeconds()));
		// a saved user logs in again and reaches the main screen
		signIn("13800000002", "123456");
		// Saved before relaunching, to show that the splash logs in again and receives a new
		// session instead of reusing the saved one.
		String oldSession = UserDataManager.getInstance().getSessionID();
		assertEquals(MainActivity.class.getName(), startedClass(splashAfterTwoSeconds()));
		assertTrue(!UserDataManager.getInstance().getSessionID().equals(oldSession));
		assertEquals("李医生", UserDataManager.getInstance().getRealName());
	}

	@Test
	public void guideButtonOnLastPageSetsFlagAndOpensLogin() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// One dot per guide image, three in all.
		assertEquals(3, ((ViewGroup) start.findViewById(R.id.viewGroup)).getChildCount());
		Button button = (Button) start.findViewById(R.id.button1);
		assertEquals(View.GONE, button.getVisibility());
		((ViewPager) start.findViewById(R.id.viewPager)).setCurrentItem(2);
		// setCurrentItem(2) calls onPageSelected synchronously, and that call is what makes the
		// button visible.
		assertEquals(View.VISIBLE, button.getVisibility());
		click(start, R.id.button1);
		assertEquals(1, ActivityToolkit.getInstance().getNSDefaultInt("kFirstOpenFlag"));
		assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void loginShowsServerErrorThenSavesUserAndOpensMain() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// TextView01 and TextView02 are the links to registration and password recovery.
		click(login, R.id.TextView01);
		assertEquals(RegistActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		click(login, R.id.TextView02);
		assertEquals(FindPwdActivity.class.getName(), nextStarted(login).getComponent().getClassName());

		type(login, R.id.EditText01, "13800000001");
		// An empty password is rejected locally, so the dialog is already there right after the
		// click.
		click(login, R.id.Button01);
		assertEquals("请输入密码", dialogText());

		type(login, R.id.EditText02, "654321");
		click(login, R.id.Button01);
		// With the wrong password the server's message is shown and no activity starts.
		waitFor(() -> dialogText().equals("用户名或密码错误"));
		assertEquals(null, shadowOf(login).peekNextStartedActivity());

		type(login, R.id.EditText02, "123456");
		click(login, R.id.Button01);
		assertEquals(MainActivity.class.getName(), startedClass(login));
		UserDataManager udm = UserDataManager.getInstance();
		assertEquals("13800000001", udm.getUserName_login());
		assertEquals("123456", udm.getPassWord_login());
		assertTrue(udm.getSessionID().length() > 0);
		assertTrue(udm.readUserInfoFromLocalFile().contains("\"realname\":\"张医生\""));

		// the saved password stays in the app's private folder; a copy an older version left on shared storage moves there
		File shared = new File(udm.getSDCardStoragePath(), "userinfo.dat");
		// The login wrote userinfo.dat only to filesDir, never to shared storage.
		assertFalse(shared.exists());
		assertTrue(new File(login.getFilesDir(), "userinfo.dat").exists());
		// A copy with a different user name placed on shared storage; loadUserData must read it
		// and then delete it.
		PBFileUtil.writeTextToFile(shared.getPath(), "{\"success\":true,\"data\":[{\"username_login\":\"13800000002\"}]}");
		udm.loadUserData();
		assertEquals("13800000002", udm.getUserName_login());
		assertFalse(shared.exists());
	}

	/** A refused auto-login without a message still leaves for the login screen (at launch and on a renewal). */
	@Test
	public void refusedAutoLoginWithoutMessageOpensLogin() throws Exception {
		setFirstOpenFlag(1);
		signIn("13800000002", "123456");
		// For the whole block, user/login is answered with success false and no errorMsg.
		try (AutoCloseable refused = replyWith("user/login", "{\"success\":false}")) {
			assertEquals(LoginActivity.class.getName(), startedClass(splashAfterTwoSeconds()));
			// A plain Activity as host shows that autoLogin starts LoginActivity from whichever
			// context is registered.
			Activity host = Robolectric.buildActivity(Activity.class).create().get();
			ActivityToolkit.getInstance().setContext(host);
			ActivityToolkit.getInstance().autoLogin();
			assertEquals(LoginActivity.class.getName(), startedClass(host));
		}
	}

	/** A failed department request is asked again after 5 s without holding up the main thread. */
	@Test
	public void departmentRetryKeepsMainThreadFree() throws Exception {
		// With the server stopped, the department request fails and schedules its retry.
		server.stop();
		try {
			UserDataManager.getInstance().requestForDepartmentInfo();
			waitForReplies();
			long start = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			// Five seconds of looper time must pass in under two real seconds, so the retry never
			// blocks the main thread while it waits.
			assertTrue(System.currentTimeMillis() - start < 2000);
		} finally {
			// Restarted in finally so that later tests still have a server.
			server = StubServer.start(8080);
		}
	}

	/** A login keeps its own connection while another request starts and ends (at start the department list goes with it). */
	@Test
	public void loginAnsweredWhileAnotherRequestEnds() throws Exception {
		signIn("13800000001", "123456");
		// While user/login is held, the department request starts 100 ms later and gets a second
		// to finish. No toast shows that neither request reported a network error.
		try (AutoCloseable slowLogin = holdRequests("user/login", 500)) {
			ActivityToolkit.getInstance().autoLogin();
			idle(100);
			UserDataManager.getInstance().requestForDepartmentInfo();
			idle(1000);
		}
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void registerWithAuthCodeCreatesUserAndLogsIn() throws Exception {
		// The department list must arrive before RegistActivity is built, because its department
		// spinner is filled from that list.
		ActivityToolkit.getInstance(); // asks for the departments
		waitFor(() -> UserDataManager.getInstance().getDepartmentArray().length() > 0);
		RegistActivity reg = Robolectric.buildActivity(RegistActivity.class).setup().get();
		click(reg, R.id.button2);
		Intent agreement = nextStarted(reg);
		assertEquals(WebviewActivity.class.getName(), agreement.getComponent().getClassName());
		assertTrue(agreement.getStringExtra("url").endsWith("medical/phone/protocol/protocol.html"));
		// a registered mobile gets no code
		type(reg, R.id.EditText05, "13800000001");
		click(reg, R.id.Button01);
		waitFor(() -> dialogText().equals("该手机号已经注册"));

		type(reg, R.id.EditText05, "13700000009");
		click(reg, R.id.Button01);
		waitFor(() -> reg.authCode != null);
		// The countdown starts at 60 and drops by one for each second of looper time.
		assertEquals("(60)秒", ((Button) reg.findViewById(R.id.Button01)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("(59)秒", ((Button) reg.findViewById(R.id.Button01)).getText().toString());
		type(reg, R.id.EditText08, reg.authCode);
		// The typed code is checked at once, without a server round trip.
		assertEquals("验证成功", ((Button) reg.findViewById(R.id.Button01)).getText().toString());

		type(reg, R.id.EditText02, "abc123");
		type(reg, R.id.EditText09, "abc123");
		type(reg, R.id.EditText06, "赵医生");
		type(reg, R.id.EditText07, "小赵");
		type(reg, R.id.EditText04, "110101199001010022");
		((Spinner) reg.findViewById(R.id.spinner_sex)).setSelection(1);
		((Spinner) reg.findViewById(R.id.spinner_mark)).setSelection(1); // 外科
		Spinner title = (Spinner) reg.findViewById(R.id.spinner_office);
		waitFor(() -> title.getAdapter() != null);
		title.setSelection(2); // 主治医师
		click(reg, R.id.Button02);
		// Every field is valid except the agreement box, so this is the only failing check left.
		assertEquals("必须同意《用户协议》才能注册.", dialogText());

		((CheckBox) reg.findViewById(R.id.checkBox1)).setChecked(true);
		click(reg, R.id.Button02);
		waitFor(() -> dialogText().startsWith("注册成功"));
		// Three more seconds let the success dialog's delayed step open the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(MainActivity.class.getName(), startedClass(reg));
		assertEquals("13700000009", UserDataManager.getInstance().getUserName_login());
		assertEquals("赵医生", UserDataManager.getInstance().getRealName());
		assertTrue(UserDataManager.getInstance().getSessionID().length() > 0);
		// The newest row in the users table holds this registration. Position 1 of the sex and
		// department spinners is stored as 2, and title position 2 is stored as 3.
		JSONObject user = table("users").get(table("users").size() - 1);
		assertEquals("小赵", user.getString("nickname"));
		assertEquals("110101199001010022", user.getString("cardId"));
		assertEquals(2, user.getInt("sex"));
		assertEquals(2, user.getInt("deparment"));
		assertEquals(3, user.getInt("title"));
	}

	/** A title list that is not JSON (an error page) leaves the registration screen running. */
	@Test
	public void registerSurvivesTitleReplyThatIsNotJson() throws Exception {
		try (AutoCloseable page = replyWith("user/get_title", "<html>502 Bad Gateway</html>")) {
			RegistActivity reg = Robolectric.buildActivity(RegistActivity.class).setup().get();
			waitForReplies();
			// No adapter means the non-JSON title reply was dropped without crashing the screen.
			assertNull(((Spinner) reg.findViewById(R.id.spinner_office)).getAdapter());
		}
	}

	@Test
	public void findAndResetPasswordThenLoginWithNewOne() {
		FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		type(find, R.id.editText1, "13800000002");
		click(find, R.id.button1);
		// Submitting without a code is rejected locally.
		assertEquals("请输入验证码", dialogText());
		click(find, R.id.button2);
		waitFor(() -> find.authCode != null);
		type(find, R.id.editText2, find.authCode);
		click(find, R.id.button1);
		Intent next = nextStarted(find);
		assertEquals(ResetPwdActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("13800000002", next.getStringExtra("mobile"));

		// Built from the find screen's intent, so mobile arrives as the extra.
		ResetPwdActivity reset = Robolectric.buildActivity(ResetPwdActivity.class, next).setup().get();
		type(reset, R.id.EditText01, "654321");
		type(reset, R.id.EditText02, "654322");
		click(reset, R.id.Button01);
		// The 654321/654322 mismatch is caught before any request is sent.
		assertEquals("两次输入密码不一致，请重新输入", dialogText());
		type(reset, R.id.EditText02, "654321");
		click(reset, R.id.Button01);
		// A successful reset goes back to LoginActivity.
		assertEquals(LoginActivity.class.getName(), startedClass(reset));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.EditText01, "13800000002");
		type(login, R.id.EditText02, "654321");
		click(login, R.id.Button01);
		// The new password logs in, which shows the reset reached the server.
		assertEquals(MainActivity.class.getName(), startedClass(login));
	}
}
