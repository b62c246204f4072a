/*
 * Profile edit screen. onCreate fills the text fields and the sex, department and title ids from
 * the stored login data. The sex and department spinners are then built locally, and the title
 * spinner is built after a server request. Each spinner's listener keeps current_sex_id,
 * current_department_id or current_office_id in step with its selection. onModifyClicked reads
 * every field, posts them with those ids, and leaves the result to ModifyUserInfoResponseHandler.
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改个人资料：字段取自登录数据，提交后由ModifyUserInfoResponseHandler处理结果
 */
public class ModifyUserInfoActivity extends BaseActivity {
	/**
	 * These ids are sent on submit; current_office_id holds the value of the "title" field.
	 */
	int current_sex_id, current_department_id, current_office_id;

	Spinner spinner_sex;
	Spinner spinner_department;
	Spinner spinner_office;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		View v = View.inflate(this, R.layout.activity_modify_user_info, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("个人资料");

		JSONObject loginData = UserDataManager.getInstance().getLoginData();
		// Without login data every field starts blank, sex defaults to 1 and both ids default to
		// -1.
		if (loginData == null) {
			loginData = new JSONObject();
		}
		setText(R.id.EditText03, loginData.optString("mobile"));
		setText(R.id.EditText04, loginData.optString("username"));
		setText(R.id.EditText05, loginData.optString("nickname"));
		setText(R.id.EditText06, loginData.optString("realname"));
		setText(R.id.EditText07, loginData.optString("hospital"));
		setText(R.id.EditText08, loginData.optString("address"));
		setText(R.id.EditText09, loginData.optString("cardId"));
		setText(R.id.EditText10, loginData.optString("function"));
		setText(R.id.EditText11, loginData.optString("education"));
		setText(R.id.EditText12, loginData.optString("areaCode"));
		setText(R.id.EditText13, loginData.optString("postalCode"));
		setText(R.id.EditText14, loginData.optString("email"));
		setText(R.id.EditText15, loginData.optString("qq"));

		current_sex_id = loginData.optInt("sex", 1);
		current_department_id = loginData.optInt("deparment", -1);
		current_office_id = loginData.optInt("title", -1);

		initSexSpinner();
		initDepartmentSpinner();
		requestTitleData();
	}

	private void setText(int id, String text) {
		((EditText) mContentLayout.findViewById(id)).setText(text);
	}

	private String getFieldText(int id) {
		return ((EditText) mContentLayout.findViewById(id)).getText().toString();
	}

	private void initSexSpinner() {
		String[] list_sex = new String[] { "男", "女" };
		spinner_sex = (Spinner) mContentLayout.findViewById(R.id.spinner_sex);
		spinner_sex.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_spinner_list_item, list_sex));
		// Rows map to ids as id = position + 1, so 1 is row 0 (男) and 2 is row 1 (女). Any other
		// stored value shows row 0.
		spinner_sex.setSelection(current_sex_id == 2 ? 1 : 0);
		spinner_sex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				current_sex_id = position + 1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void initDepartmentSpinner() {
		// 一级科室，与下拉列表顺序一致
		final JSONArray departmentParentAry = new JSONArray();
		JSONArray departmentAry = UserDataManager.getInstance().getDepartmentArray();
		// With no department list the spinner is never set up, and current_department_id keeps the
		// stored value.
		if (departmentAry == null || departmentAry.length() == 0) {
			return;
		}
		// 已存科室可能是二级科室，此时列表显示其一级科室
		final int savedDepartment = current_department_id;
		int savedParent = -1;
		// Finds the stored department's pid; savedParent stays -1 when the id is not in the list.
		for (int i = 0; i < departmentAry.length(); i++) {
			if (departmentAry.optJSONObject(i).optInt("id") == savedDepartment) {
				savedParent = departmentAry.optJSONObject(i).optInt("pid");
			}
		}
		ArrayList<String> list_department = new ArrayList<String>();
		int selected = 0;
		for (int i = 0; i < departmentAry.length(); i++) {
			JSONObject obj = departmentAry.optJSONObject(i);
			// Only entries whose pid is "0" become rows. departmentParentAry stores them in row
			// order so a position maps back to its id. E.g. a stored id 15 with pid 3 selects the
			// row of department 3.
			if (obj.optString("pid").equals("0")) {
				if (obj.optInt("id") == savedDepartment || obj.optInt("id") == savedParent) {
					selected = list_department.size();
				}
				list_department.add(obj.optString("name"));
				departmentParentAry.put(obj);
			}
		}
		spinner_department = (Spinner) mContentLayout.findViewById(R.id.spinner_mark);
		spinner_department.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_spinner_list_item, list_department));
		spinner_department.setSelection(selected);
		final int savedRow = selected;
		// The spinner also reports the initial selection through onItemSelected. The savedRow
		// check keeps a stored second-level id such as 15 from being replaced by its parent 3.
		// Picking another row switches to that row's top-level id, and picking the saved row again
		// restores 15.
		spinner_department.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// 未选其他行时保留已存科室
				current_department_id = position == savedRow ? savedDepartment
						: departmentParentAry.optJSONObject(position).optInt("id");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void requestTitleData() {
		// Posted without a session id or loading dialog. Failures are only printed and leave the
		// title spinner unset.
		PBHttpHelper.post(UserDataManager.API_PATH + "user/get_title", new RequestParams(), new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String data) {
				JSONObject obj = null;
				try {
					obj = new JSONObject(data);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				if (obj.optBoolean("success")) {
					// errorCode 1 inside a success response triggers autoLogin instead of filling
					// the spinner.
					if (obj.optInt("errorCode") == 1) {
						ActivityToolkit.getInstance().autoLogin();
					} else {
						initOfficeSpinner(obj.optJSONArray("data"));
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				error.printStackTrace();
			}
		});
	}

	private void initOfficeSpinner(final JSONArray titleArray) {
		String[] list_office = new String[titleArray.length()];
		// If no title matches the stored id, row 0 is shown, but current_office_id keeps the
		// stored value unless another row is picked.
		int selected = 0;
		for (int i = 0; i < list_office.length; i++) {
			list_office[i] = titleArray.optJSONObject(i).optString("name");
			if (titleArray.optJSONObject(i).optInt("id") == current_office_id) {
				selected = i;
			}
		}
		spinner_office = (Spinner) mContentLayout.findViewById(R.id.spinner_office);
		spinner_office.setAdapter(new ArrayAdapter<String>(this, R.layout.layout_spinner_list_item, list_office));
		spinner_office.setSelection(selected);
		final int savedRow = selected, savedOffice = current_office_id;
		spinner_office.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// 未选其他行时保留已存职称
				current_office_id = position == savedRow ? savedOffice : titleArray.optJSONObject(position).optInt("id");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public void onModifyClicked(View v) {
		String password = getFieldText(R.id.EditText01);
		String password2 = getFieldText(R.id.EditText02);
		// The confirmation field is checked only when a new password was typed.
		if (password.length() > 0 && !password.equals(password2)) {
			ActivityToolkit.getInstance().showDialog("提示", "两次输入密码不一致，请重新输入", "确定", null, null);
			return;
		}
		// 密码留空表示不修改，沿用登录密码
		if (password.length() == 0) {
			password = UserDataManager.getInstance().getPassWord_login();
		}
		String mobile = getFieldText(R.id.EditText03);
		String account = getFieldText(R.id.EditText04);
		String nick = getFieldText(R.id.EditText05);
		String realName = getFieldText(R.id.EditText06);
		String hospital = getFieldText(R.id.EditText07);
		String address = getFieldText(R.id.EditText08);
		String cardId = getFieldText(R.id.EditText09);
		String function = getFieldText(R.id.EditText10);
		String education = getFieldText(R.id.EditText11);
		String areaCode = getFieldText(R.id.EditText12);
		String postalCode = getFieldText(R.id.EditText13);
		String email = getFieldText(R.id.EditText14);
		String qq = getFieldText(R.id.EditText15);

		// Parameter names match the keys read from the login data in onCreate, including
		// "deparment" and "title"; the password is sent as "pwd".
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("username", account);
		params.put("nickname", nick);
		params.put("realname", realName);
		params.put("sex", "" + current_sex_id);
		params.put("hospital", hospital);
		params.put("deparment", "" + current_department_id);
		params.put("title", "" + current_office_id);
		params.put("address", address);
		params.put("cardId", cardId);
		params.put("function", function);
		params.put("education", education);
		params.put("areaCode", areaCode);
		params.put("postalCode", postalCode);
		params.put("email", email);
		params.put("qq", qq);
		params.put("pwd", password);

		ActivityToolkit.getInstance().showLoadingDialog();
		String sessionId = UserDataManager.getInstance().getSessionID();
		// The handler receives this activity and the submitted values, including the password
		// actually sent.
		PBHttpHelper.post(UserDataManager.API_PATH + "user/modify_user;jsessionid=" + sessionId, params,
				new ModifyUserInfoResponseHandler(this, password, mobile, account, nick, realName, hospital, address,
						cardId, function, education, areaCode, postalCode, email, qq));
	}
}
