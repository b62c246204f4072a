package com.app.dajiayiguan;

public class StartActivity extends BaseActivity {
}
