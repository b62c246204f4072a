/*
 * SurfaceView that attaches the given Camera to its surface and starts preview, frame callbacks
 * and one autofocus each time the surface changes size or a new camera is set. The activity owns
 * the camera: this view never opens or releases it and only keeps a reference. setCamera(null)
 * clears that reference, so later surface changes do nothing.
 */
package net.sourceforge.zbar.android.CameraTest;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/** Shows the camera preview and starts the frame callback once the surface is ready. */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private PreviewCallback previewCallback;
	private AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, PreviewCallback previewCb, AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;

		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push buffers are required for camera preview surfaces on old Android versions and are
		// ignored on newer ones.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/** Takes a newly opened camera; starts it at once when the surface is still there. */
	public void setCamera(Camera camera) {
		mCamera = camera;
		// Without a valid surface, setPreviewDisplay has nothing to draw on; surfaceChanged starts
		// the preview once the surface exists.
		if (mCamera != null && mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
			startCameraPreview();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// the preview is started in surfaceChanged, when the size is known
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// the activity releases the camera in onPause
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		startCameraPreview();
	}

	private void startCameraPreview() {
		if (mCamera == null) {
			return;
		}
		try {
			// Stopping first allows the display and callback to be set again when the surface
			// changes while a preview is running.
			mCamera.stopPreview();
		} catch (Exception e) {
			// the preview was not running
		}
		try {
			// Rotates only the displayed image for the portrait screen; the frames passed to
			// previewCallback keep the sensor's orientation.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
			Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
		}
	}
}
