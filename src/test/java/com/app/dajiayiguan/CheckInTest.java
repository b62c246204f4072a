/*
 * Tests check-in on a training's details screen, both by the device's GPS position measured
 * against the training site and by scanning a QR code through the camera scanner screen. Each test
 * signs in, builds the details screen for training T002 from intent extras, taps its sign-in
 * action, and builds the check-in screen from the intent that tap started. The position is set
 * through the shadow LocationManager, with a custom shadow keeping the GpsStatus listener calls
 * working. The QR test feeds synthetic NV21 frames to the shadow camera's preview callback.
 * Outcomes are checked in the server's registration rows, in alert dialogs, and in the details
 * screen's icons.
 */
package com.app.dajiayiguan;

import static com.app.dajiayiguan.TrainsTest.clickDialogOk;
import static com.app.dajiayiguan.TrainsTest.imageRes;
import static com.app.dajiayiguan.TrainsTest.registration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import net.sourceforge.zbar.android.CameraTest.CameraTestActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Check-in by location and by a scanned QR code. */
public class CheckInTest extends AppTestBase {

	/** The approved training T002 (at 39.909 N, 116.397 E) as the "mine" tab opens its details. */
	static ActivityController<MyTrainsDetailsActivity> approvedDetails() {
		// The X extra carries the longitude and the Y extra the latitude, placing the site at
		// 39.909 N, 116.397 E. A user_status of 2 is the registration state that the check-in
		// tests later see become 4.
		Intent i = new Intent().putExtra("title", "糖尿病规范化管理培训").putExtra("user_status", 2).putExtra("status", 1)
				.putExtra("trainNo", "T002").putExtra("baiduCoordinateX", "116.397").putExtra("baiduCoordinateY", "39.909");
		// setup() runs create, start, resume and visible, so the screen is laid out before its
		// views are clicked.
		return Robolectric.buildActivity(MyTrainsDetailsActivity.class, i).setup();
	}

	/** Taps the details screen's sign-in action and opens the check-in screen it starts. */
	static SignUpActivity openSignUp(MyTrainsDetailsActivity d) {
		content(d).findViewById(R.id.imageView1).performClick();
		// nextStarted takes the intent off the queue, so the check-in screen is built from exactly
		// what the details screen sent, including trainNo.
		Intent next = nextStarted(d);
		assertEquals("T002", next.getStringExtra("trainNo"));
		return Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
	}

	static void placeDevice(Context c, double lat, double lon) {
		// The fix becomes the GPS provider's last known location with the provider enabled, so the
		// app can read a position without waiting for an update. Each call replaces the previous
		// fix.
		LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/**
	 * Robolectric refuses the GpsStatus listener above API 30 whatever the target; a device keeps it for
	 * apps targeting 30 or lower, as this one does (19). ActivityToolkit.getLocation adds and removes one.
	 */
	@Implements(LocationManager.class)
	public static class LegacyGpsStatusShadow extends ShadowLocationManager {
		/**
		 * Reports success without keeping the listener, so no GPS status event ever reaches the
		 * app and the removal below has nothing to undo.
		 */
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		}
	}

	@Test
	@Config(shadows = LegacyGpsStatusShadow.class)
	public void checkInByLocationNearAndFar() throws Exception {
		signIn("13800000001", "123456");
		ActivityController<MyTrainsDetailsActivity> details = approvedDetails();
		SignUpActivity s = openSignUp(details.get());

		// about 4.5 km north of the site: refused on the device, nothing sent
		placeDevice(s, 39.95, 116.397);
		s.findViewById(R.id.button1).performClick();
		// The refusal is decided on the device, so the server's registration row is still at 2
		// afterwards.
		waitFor(() -> dialogText().equals("位置不正确，签到失败"));
		assertEquals(2, registration(1, "T002").optInt("user_status"));
		// Closing the dialog makes dialogText return "" until the next alert appears.
		clickDialogOk();

		// about 550 m away: checked in
		placeDevice(s, 39.914, 116.397);
		s.findViewById(R.id.button1).performClick();
		// 0.005 degrees of latitude is about 556 m. That distance is accepted, so the server moves
		// the registration from 2 to 4.
		waitFor(() -> dialogText().equals("签到成功"));
		assertEquals(4, registration(1, "T002").optInt("user_status"));
		clickDialogOk();
		// Confirming the success dialog finishes the check-in screen.
		assertTrue(s.isFinishing());

		// back on the details screen: now in training
		details.pause().resume();
		MyTrainsDetailsActivity d = details.get();
		assertEquals(R.drawable.icon_sign_up, imageRes(d, R.id.imageView5));
		assertFalse(content(d).findViewById(R.id.imageView1).isEnabled());
		assertTrue(content(d).findViewById(R.id.ImageView01).isEnabled());

		// checking in again is refused with the server's message
		s.findViewById(R.id.button1).performClick();
		// The finishing screen's button still responds under Robolectric. The device is still
		// placed near the site, so this second check-in reaches the server, and the server's
		// refusal text is what the dialog shows.
		waitFor(() -> dialogText().equals("您已签到"));
	}

	/** No fix after getLocation's retries: the loading dialog goes, and the toast shows. */
	@Test
	@Config(shadows = LegacyGpsStatusShadow.class)
	public void checkInByLocationWithoutFixHidesLoading() throws Exception {
		signIn("13800000001", "123456");
		// No placeDevice call is made, so the GPS provider has no last known location and
		// getLocation keeps retrying.
		SignUpActivity s = openSignUp(approvedDetails().get());
		s.findViewById(R.id.button1).performClick();
		// Right after the tap, the latest dialog is the loading dialog shown while a position is
		// sought.
		Dialog loading = ShadowDialog.getLatestDialog();
		// Allows at most 250 rounds of about 100 ms, roughly 25 s of wall time, to outlast the
		// retries even if an interrupt misses a wait.
		for (int i = 0; i < 250 && loading.isShowing(); i++) {
			// Nested and anonymous classes of ActivityToolkit have names that start with its name,
			// so only the toolkit's own threads are interrupted.
			for (Thread t : Thread.getAllStackTraces().keySet()) // cuts short the 5 s waits between retries
				if (t.getClass().getName().startsWith(ActivityToolkit.class.getName())) t.interrupt();
			idle(100);
		}
		assertFalse(loading.isShowing());
		assertEquals("连接GPS异常", ShadowToast.getTextOfLatestToast());
		// the GPS is let go: no listener is left waiting for a fix
		assertTrue(shadowOf((LocationManager) s.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	/** A camera frame (NV21: the luminance plane, then neutral chroma) showing the text as a QR code. */
	static byte[] qrFrame(String text, int w, int h) throws Exception {
		// NV21 needs w*h luminance bytes followed by w*h/2 interleaved chroma bytes. For 640x480
		// that is 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		// The whole frame starts white (255). The chroma tail is then set to 128, the neutral
		// value, so the picture is grey-scale.
		Arrays.fill(frame, (byte) 0xff);
		Arrays.fill(frame, w * h, frame.length, (byte) 128);
		if (text != null) {
			// The 300x300 matrix includes the encoder's quiet zone. The frame must be at least 300
			// pixels wide and high, or the placement runs outside the luminance plane.
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			// The code is centred: for 640x480, left = 170 and top = 90.
			int left = (w - 300) / 2, top = (h - 300) / 2;
			// Dark modules become 0 in the luminance plane while light ones stay 255. With null
			// text the frame stays blank and holds no code.
			for (int y = 0; y < 300; y++)
				for (int x = 0; x < 300; x++)
					if (m.get(x, y)) frame[(top + y) * w + left + x] = 0;
		}
		return frame;
	}

	@Test
	public void checkInByScannedQrCode() throws Exception {
		signIn("13800000001", "123456");
		SignUpActivity s = openSignUp(approvedDetails().get());

		// Button01 is the scan action, and it must start the scanner screen from the zbar package.
		s.findViewById(R.id.Button01).performClick();
		Intent scan = nextStarted(s);
		assertEquals(CameraTestActivity.class.getName(), scan.getComponent().getClassName());
		CameraTestActivity cam = Robolectric.buildActivity(CameraTestActivity.class, scan).setup().get();

		// the preview surface comes up: the camera starts its preview with the frame callback
		FrameLayout preview = (FrameLayout) cam.findViewById(net.sourceforge.zbar.android.CameraTest.R.id.cameraPreview);
		// Reporting a 640x480 surface makes the scanner start its preview. Without it the camera
		// is not previewing and no frame can be fed to the callback.
		shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		Camera camera = ReflectionHelpers.getField(cam, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		// Frames are built at the preview size the camera reports, so their byte length matches
		// what the callback's decoder reads.
		Camera.Size size = camera.getParameters().getPreviewSize();

		// a frame without a code: still scanning
		shadowOf(camera).invokePreviewCallback(qrFrame(null, size.width, size.height));
		// A frame without a code must not end the scan.
		assertFalse(cam.isFinishing());

		// The code holds the check-in URL carrying the training number. The app posts it exactly
		// as scanned.
		String url = TrainsTest.HOST + "/medical/api/1.0/train/checkin?train_no=T002";
		shadowOf(camera).invokePreviewCallback(qrFrame(url, size.width, size.height));
		// Decoding a code finishes the scanner immediately, shows the result text, and stops the
		// preview.
		assertTrue(cam.isFinishing());
		TextView scanText = (TextView) cam.findViewById(net.sourceforge.zbar.android.CameraTest.R.id.scanText);
		assertTrue(scanText.getText().toString().endsWith(url));
		assertFalse(shadowOf(camera).isPreviewing());

		// the scanned URL is posted with the session: checked in
		waitFor(() -> dialogText().equals("签到成功"));
		assertEquals(4, registration(1, "T002").optInt("user_status"));
		// Besides the server row, MyTrainsDetailsActivity's static user_status is set to 4. Being
		// static, it outlives the scanner and check-in screens.
		assertEquals(4, MyTrainsDetailsActivity.user_status);
	}
}
