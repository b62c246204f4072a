package com.baidu.mobstat;

/** Stand-in for the analytics SDK's send strategies. */
public enum SendStrategyEnum {
	/**
	 * Only APP_START here; the Baidu SDK's enum has further strategies.
	 */
	APP_START
}
