/*
 * Sets a new password for the mobile number passed in the mobile extra. It checks the two entries
 * locally, posts mobile and pwd to user/reset_pwd, and on success returns to LoginActivity. The
 * loading dialog is shown before the request and hidden in both callbacks. A reply with success
 * false shows the server's errorMsg and leaves the user on this screen.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class ResetPwdActivity extends BaseActivity {

	/**
	 * Taken from the launching intent; it is shown on screen and sent unchanged with the request.
	 */
	private String mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The inflated page fills mContentLayout in both directions, below the title set on
		// mTitleView.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		View v = View.inflate(this, R.layout.activity_reset_pwd, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("重置密码");

		mobile = getIntent().getStringExtra("mobile");
		((TextView) mContentLayout.findViewById(R.id.TextView01)).setText("手机号：" + mobile);
	}

	public void onResetPwdClicked(View v) {
		String passWord1 = ((EditText) mContentLayout.findViewById(R.id.EditText01)).getText().toString();
		String passWord2 = ((EditText) mContentLayout.findViewById(R.id.EditText02)).getText().toString();

		// The empty check runs before the match check, so two empty fields report a missing
		// password rather than a mismatch.
		if (passWord1.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入新密码", "确定", null, null);
			return;
		} else if (!passWord1.equals(passWord2)) {
			ActivityToolkit.getInstance().showDialog("提示", "两次输入密码不一致，请重新输入", "确定", null, null);
			return;
		}

		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("pwd", passWord1);

		ActivityToolkit.getInstance().showLoadingDialog();

		PBHttpHelper.post(UserDataManager.API_PATH + "user/reset_pwd", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					// A body that is not JSON throws here and is only printed. The screen stays as
					// it was, with the loading dialog already hidden.
					final JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					if (!success) {
						ResetPwdActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String errorMsg = obj.optString("errorMsg");
								ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, null);
							}
						});
						return;
					}
					ActivityToolkit.getInstance().showToast("密码已重置，请重新登录");
					ResetPwdActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// 回到登录页，关闭找回密码页面
							Intent intent = new Intent(ResetPwdActivity.this, LoginActivity.class);
							// With CLEAR_TOP, an existing LoginActivity in the task comes forward
							// and the activities above it are finished. finish() closes this
							// screen even when no LoginActivity is underneath.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
				// A network failure only shows a toast; both entries stay filled so the user can
				// press again.
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
			}
		});
	}
}
