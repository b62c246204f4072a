package com.app.dajiayiguan;

public class MainActivity extends BaseActivity {
	public static MainActivity activity;
}
