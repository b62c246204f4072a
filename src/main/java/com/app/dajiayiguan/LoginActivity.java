package com.app.dajiayiguan;

public class LoginActivity extends BaseActivity {
}
