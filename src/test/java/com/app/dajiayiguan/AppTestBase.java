/*
 * Gives the test classes one shared stub server, fresh app singletons, and helpers that pump the
 * Robolectric main looper, which is where the app's HTTP replies are handled. The server starts
 * once per class. Before each test, its state is reset and the singletons the app keeps in static
 * fields are cleared by reflection. After each test, the looper is pumped briefly so late replies
 * are handled within that test. Other helpers reach private static fields of PBHttpHelper and
 * StubServer to swap or delay replies, to wait for outstanding requests, and to read or seed
 * server tables in place.
 */
package com.app.dajiayiguan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** Shared set-up for the tests: the server stand-in on port 8080, fresh singletons, a looper pump. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Every test of a subclass shares this server. It is started once per class and only reset
	 * between tests.
	 */
	protected static StubServer server;

	@BeforeClass
	public static void startServer() {
		// Port 8080 is also the port that the picture and expert links checked in the tests below
		// carry.
		server = StubServer.start(8080);
	}

	@Before
	public void resetState() throws Exception {
		// The server is reset first so that this test's sign-in finds fresh server state. External
		// storage is reported as mounted so that the app can keep its files there.
		server.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Nulling the static instance means the previous test's toolkit and user data objects
		// cannot reach this test; getInstance then has to build new ones.
		setStatic(ActivityToolkit.class, "instance", null);
		setStatic(UserDataManager.class, "instance", null);
		MainActivity.activity = null;
	}

	@After
	public void drain() {
		// Pumps the looper for 200 ms of wall time, so replies still in flight are handled before
		// the test ends.
		idle(200);
	}

	/**
	 * Sets a static field by name, whether or not it is private; null clears it. getDeclaredField
	 * only sees fields declared by cls itself, so an inherited field throws NoSuchFieldException.
	 */
	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds (HTTP replies arrive on it), or fails after 10 s. */
	protected static void waitFor(Callable<Boolean> condition) {
		// The deadline uses wall-clock time because replies come from real worker threads and the
		// stub server, not from Robolectric's paused clock.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				// Each round runs every task queued on the main looper, then sleeps 20 ms so that
				// background threads can post more.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// One last pump after the condition holds runs tasks queued together with the reply that
		// made it true, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for the given wall-clock time. */
	protected static void idle(long millis) {
		// Unlike waitFor, there is no condition: the full time is always spent unless the sleep is
		// interrupted. In that case the method returns early with the interrupt flag already
		// cleared by the sleep.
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
		// A bare activity is enough to serve as the context ActivityToolkit is given before it
		// logs in.
		Activity host = Robolectric.buildActivity(Activity.class).create().get();
		ActivityToolkit.getInstance().setContext(host);
		// The JSON has the shape of a login reply whose data holds the credentials. Account and
		// password are concatenated unescaped, so they must not contain a quote or a backslash.
		UserDataManager.getInstance().saveUserInfoToLocalFile("{\"success\":true,\"data\":[{\"username_login\":\""
				+ account + "\",\"password_login\":\"" + password + "\"}]}");
		UserDataManager.getInstance().loadUserData();
		ActivityToolkit.getInstance().autoLogin();
		// Login counts as finished once a reply sets a non-empty session ID. If getSessionID
		// returned null here, the check would throw and waitFor would wrap the exception.
		waitFor(() -> UserDataManager.getInstance().getSessionID().length() > 0);
	}

	/** The app's HTTP client (PBHttpHelper's). */
	protected static DefaultHttpClient httpClient() throws Exception {
		// Reads the private static AsyncHttpClient that PBHttpHelper sends through, then unwraps
		// its Apache client, which is where interceptors can be added.
		Field f = PBHttpHelper.class.getDeclaredField("client");
		f.setAccessible(true);
		return (DefaultHttpClient) ((AsyncHttpClient) f.get(null)).getHttpClient();
	}

	/** Until the returned handle is closed, the app's requests to the endpoint get this body instead of the server's. */
	protected static AutoCloseable replyWith(String endpoint, String body) throws Exception {
		DefaultHttpClient http = httpClient();
		// Runs for every response. The endpoint match is a substring test, so an endpoint
		// contained in another path affects both paths.
		HttpResponseInterceptor swap = (response, context) -> {
			HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
			if (!request.getRequestLine().getUri().contains(endpoint)) return;
			EntityUtils.consume(response.getEntity()); // the connection goes back to the pool
			response.setEntity(new StringEntity(body, "UTF-8"));
		};
		http.addResponseInterceptor(swap);
		// The handle removes interceptors by the interceptor's class rather than by instance.
		return () -> http.removeResponseInterceptorByClass(swap.getClass());
	}

	/** Until the returned handle is closed, the app's requests to the endpoint wait this long before they are sent. */
	protected static AutoCloseable holdRequests(String endpoint, long millis) throws Exception {
		DefaultHttpClient http = httpClient();
		// Runs on the client's worker thread before the request is sent, so the main looper keeps
		// running while the request waits. parkNanos may return before the full time has passed.
		HttpRequestInterceptor hold = (request, context) -> {
			if (request.getRequestLine().getUri().contains(endpoint)) LockSupport.parkNanos(millis * 1_000_000L);
		};
		// Index 0 puts this interceptor ahead of those the client already has, so the delay comes
		// before any of them run.
		http.addRequestInterceptor(hold, 0);
		return () -> http.removeRequestInterceptorByClass(hold.getClass());
	}

	/** Runs the main looper until every request the app sent has been answered and its reply handled. */
	protected static void waitForReplies() throws Exception {
		// PBHttpHelper's private static set of outstanding requests. It is read once and then
		// polled, so it must be the same set object that the helper adds to and removes from.
		Field f = PBHttpHelper.class.getDeclaredField("pending");
		f.setAccessible(true);
		Set<?> pending = (Set<?>) f.get(null);
		waitFor(pending::isEmpty);
	}

	/** The activity the given one started last, or null. */
	protected static Intent nextStarted(Activity activity) {
		// Each call takes one intent off the shadow's queue of started activities, so two calls
		// return different intents, and the call gives null once the queue is empty.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The rows of a server table (the stand-in's "tables", read in place). */
	@SuppressWarnings("unchecked")
	protected static List<JSONObject> table(String name) throws Exception {
		// The list is the server's own, not a copy. Tests add or clear rows in it to shape what
		// the app receives, and size checks see the server's writes at once. An unknown table name
		// gives null.
		Field f = StubServer.class.getDeclaredField("tables");
		f.setAccessible(true);
		return ((Map<String, List<JSONObject>>) f.get(server)).get(name);
	}

	/** The message (textView2 of alert_dialog.xml) of the latest dialog if it is an alert dialog still showing, else "". */
	protected static String dialogText() {
		// getLatestDialog is null when no dialog has been shown. The instanceof test then fails
		// and the result is the empty string, just as for a dismissed or non-alert dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		TextView tv = d instanceof AlertDialog && d.isShowing() ? (TextView) d.findViewById(R.id.textView2) : null;
		return tv == null ? "" : tv.getText().toString();
	}

	/** The screen's content below the title bar (its ids may repeat the title bar's). */
	protected static View content(Activity a) {
		return a.findViewById(R.id.content_layout);
	}

	protected static String text(View root, int id) {
		// The cast requires the id to name a TextView, or a subclass such as Button or EditText,
		// under root. An id that is not found fails with a NullPointerException.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The text of a view in the screen's content. */
	protected static String text(Activity a, int id) {
		return text(content(a), id);
	}

	/** The list adapter of a list view, without the pull-to-refresh header/footer wrapper. */
	protected static ListAdapter adapter(ListView list) {
		ListAdapter a = list.getAdapter();
		// Unwrapping means getCount and positions count only the adapter's own rows, including its
		// "more" row, and not the list's header or footer views.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	protected static View row(ListView list, int i) {
		// Builds a fresh view for the position with no recycled view. It is not the view on
		// screen, but clicking it runs the listeners the adapter attached while building it.
		return adapter(list).getView(i, null, list);
	}
}
