package com.baidu.mobstat;

import android.content.Context;

/**
 * Stand-in for the analytics SDK: takes the calls SplashActivity makes and sends nothing.
 */
public class StatService {

	public static void setAppKey(String key) {
	}

	public static void setAppChannel(Context context, String channel, boolean withChannel) {
	}

	public static void setSessionTimeOut(int seconds) {
	}

	public static void setOn(Context context, int exceptionType) {
	}

	public static void setLogSenderDelayed(int seconds) {
	}

	public static void setSendLogStrategy(Context context, SendStrategyEnum strategy, int interval) {
	}

	/**
	 * Ignored here; in the Baidu SDK this turns on debug logging.
	 */
	public static void setDebugOn(boolean debug) {
	}
}
