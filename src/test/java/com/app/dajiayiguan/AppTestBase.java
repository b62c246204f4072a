package com.app.dajiayiguan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** Shared set-up for the job tests: the server stand-in on port 8080, fresh singletons, a looper pump. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		server = StubServer.start(8080);
	}

	@Before
	public void resetState() throws Exception {
		server.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		setStatic(ActivityToolkit.class, "instance", null);
		setStatic(UserDataManager.class, "instance", null);
		MainActivity.activity = null;
	}

	@After
	public void drain() {
		idle(200);
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds (HTTP replies arrive on it), or fails after 10 s. */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for the given wall-clock time. */
	protected static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Saves an account as the app keeps it and logs in through ActivityToolkit.autoLogin, as a returning user. */
	protected static void signIn(String account, String password) {
		Activity host = Robolectric.buildActivity(Activity.class).create().get();
		ActivityToolkit.getInstance().setContext(host);
		UserDataManager.getInstance().saveUserInfoToLocalFile("{\"success\":true,\"data\":[{\"username_login\":\""
				+ account + "\",\"password_login\":\"" + password + "\"}]}");
		UserDataManager.getInstance().loadUserData();
		ActivityToolkit.getInstance().autoLogin();
		waitFor(() -> UserDataManager.getInstance().getSessionID().length() > 0);
	}

	/** The activity the given one started last, or null. */
	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
