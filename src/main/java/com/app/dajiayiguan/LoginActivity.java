/*
 * Login screen. onLoginClicked checks that both fields are filled, then posts the credentials with
 * the optional push channel id and device type "3". On success it saves the response through
 * UserDataManager, reloads the user data and replaces itself with MainActivity. The register and
 * forgotten-password buttons just open their screens.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		View v = View.inflate(this, R.layout.activity_login, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("登录");
	}

	public void onLoginClicked(View v) {
		// The account name is trimmed; the password is sent exactly as typed.
		final String userName = ((EditText) mContentLayout.findViewById(R.id.EditText01)).getText().toString().trim();
		final String password = ((EditText) mContentLayout.findViewById(R.id.EditText02)).getText().toString();

		if (userName.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入账号", "确定", null, null);
			return;
		} else if (password.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入密码", "确定", null, null);
			return;
		}

		RequestParams params = new RequestParams();
		params.put("username", userName);
		params.put("password", password);
		String channelId = UserDataManager.getInstance().getChannelId();
		if (channelId != null && channelId.length() > 0) {
			params.put("channelid", channelId);
		}
		params.put("deviceType", "3");

		ActivityToolkit.getInstance().showLoadingDialog();

		PBHttpHelper.post(UserDataManager.API_PATH + "user/login", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					final JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					if (!success) {
						// The parsed object is read inside the UI runnable, which is why it is
						// final.
						LoginActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String errorMsg = obj.optString("errorMsg");
								ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, null);
							}
						});
						return;
					}
					// The typed account and password are added to the first data object before the
					// whole response is saved, so they are stored with it. Any parse problem here
					// is only printed, and the user stays on this screen.
					JSONArray dataArray = obj.optJSONArray("data");
					JSONObject dataObj = dataArray.optJSONObject(0);
					dataObj.put("username_login", userName);
					dataObj.put("password_login", password);
					UserDataManager.getInstance().saveUserInfoToLocalFile(obj.toString());
					UserDataManager.getInstance().loadUserData();

					LoginActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(LoginActivity.this, MainActivity.class);
							startActivity(intent);
							// finish removes the login screen, so pressing back from MainActivity
							// does not return here.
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
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
			}
		});
	}

	public void onRegistClicked(View v) {
		Intent intent = new Intent(this, RegistActivity.class);
		startActivity(intent);
	}

	public void onForgetPwdClicked(View v) {
		Intent intent = new Intent(this, FindPwdActivity.class);
		startActivity(intent);
	}
}
