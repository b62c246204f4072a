package net.sourceforge.zbar.android.CameraTest;

import android.app.Activity;

public class CameraTestActivity extends Activity {
	public static void setCameraListener(CameraListener l) {
	}
}
