package net.sourceforge.zbar.android.CameraTest;

/**
 * Callback for code that needs the camera's result as a String.
 */
public interface CameraListener {
	/** onCameraComplete
	 * Called when the Camera has completed and the user returns to the application.
	 * @param value
	 */
public void onCameraComplete(String value);
}
