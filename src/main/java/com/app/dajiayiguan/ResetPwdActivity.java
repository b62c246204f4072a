package com.app.dajiayiguan;

public class ResetPwdActivity extends BaseActivity {
}
