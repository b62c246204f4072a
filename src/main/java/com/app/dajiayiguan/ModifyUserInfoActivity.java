package com.app.dajiayiguan;

public class ModifyUserInfoActivity extends BaseActivity {
	int current_sex_id, current_department_id, current_office_id;
}
