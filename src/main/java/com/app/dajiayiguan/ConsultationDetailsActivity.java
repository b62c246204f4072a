package com.app.dajiayiguan;

public class ConsultationDetailsActivity extends BaseActivity {
}
