/*
 * Opens the camera, shows it through CameraPreview and feeds every preview frame to a ZBar
 * ImageScanner. On the first frame with a symbol it stops the preview, writes the data to
 * scanText, passes it to the static cameraListener and finishes. The camera is opened in onCreate
 * or onResume and released in onPause. doAutoFocus requests focus again one second after each
 * focus completes, for as long as previewing is true.
 */
package net.sourceforge.zbar.android.CameraTest;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * Camera scanner: reads the preview frames with ZBar, shows the code found, hands it to the
 * registered CameraListener and closes. ScanButton starts scanning again.
 */
public class CameraTestActivity extends Activity {
	/**
	 * Static, so it is shared by every instance and stays set after the activity finishes; set it
	 * before starting the scan.
	 */
	private static CameraListener cameraListener;

	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;

	TextView scanText;
	Button scanButton;

	ImageScanner scanner;

	private boolean barcodeScanned = false;
	/**
	 * Guards doAutoFocus: once this is false, the focus loop stops rescheduling itself.
	 */
	private boolean previewing = true;

	public static void setCameraListener(CameraListener l) {
		cameraListener = l;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		autoFocusHandler = new Handler();
		mCamera = getCameraInstance();

		// Instance barcode scanner
		scanner = new ImageScanner();
		// Config 0 applies the setting to all symbol types; density 3 scans every third line in
		// each direction.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		// mCamera may be null here when the camera is busy; onResume, which follows, tries to open
		// it again.
		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
		FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
		preview.addView(mPreview);

		scanText = (TextView) findViewById(R.id.scanText);
		scanButton = (Button) findViewById(R.id.ScanButton);

		scanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// After a scan the callback was removed and the preview stopped, so both are
				// restored here before focusing again.
				if (mCamera != null) {
					barcodeScanned = false;
					scanText.setText("扫描中...");
					mCamera.setPreviewCallback(previewCb);
					mCamera.startPreview();
					previewing = true;
					mCamera.autoFocus(autoFocusCB);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new camera is opened and passed to the preview only after onPause released the old one
		// or onCreate failed to open one.
		if (mCamera == null) {
			mCamera = getCameraInstance();
			mPreview.setCamera(mCamera);
			previewing = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
	}

	/** A safe way to get an instance of the Camera object; null when it is missing or busy. */
	public static Camera getCameraInstance() {
		Camera c = null;
		try {
			// Camera.open() returns the first back-facing camera, or null when there is none; a
			// camera held elsewhere throws, which is caught here.
			c = Camera.open();
		} catch (Exception e) {
		}
		return c;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			// The frame callback is cleared before release, so the scanner receives no further
			// frames.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
			// The preview also drops its reference, so a surface change while paused does nothing.
			mPreview.setCamera(null);
		}
	}

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			if (previewing && mCamera != null) {
				mCamera.autoFocus(autoFocusCB);
			}
		}
	};

	PreviewCallback previewCb = new PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Preview frames use the default NV21 format, whose first width*height bytes are the
			// grey plane that Y800 describes. For 640x480, that is the first 307200 bytes.
			Camera.Parameters parameters = camera.getParameters();
			Size size = parameters.getPreviewSize();

			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			int result = scanner.scanImage(barcode);

			// scanImage returns how many symbols were found, 0 for none.
			if (result != 0) {
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				String value = null;
				SymbolSet syms = scanner.getResults();
				// When several symbols are found, each overwrites value and scanText, so the
				// listener receives the last one in the set.
				for (Symbol sym : syms) {
					value = sym.getData();
					scanText.setText("扫描结果：" + value);
					barcodeScanned = true;
				}
				if (cameraListener != null) {
					cameraListener.onCameraComplete(value);
				}
				finish();
			}
		}
	};

	// Mimic continuous auto-focusing
	AutoFocusCallback autoFocusCB = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Runs whether focus succeeded or not, so focus is requested again every second until
			// previewing turns false.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};
}
