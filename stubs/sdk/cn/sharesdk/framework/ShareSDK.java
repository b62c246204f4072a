package cn.sharesdk.framework;

import android.content.Context;

/** Stand-in for the share SDK: nothing to set up, sharing goes through the system chooser. */
public class ShareSDK {

	/**
	 * Does nothing in this stub, unlike the real ShareSDK, whose initSDK initializes the SDK.
	 */
	public static void initSDK(Context context) {
	}
}
