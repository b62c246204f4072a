/*
 * Handles the server reply to a profile update. A reply without success shows the server's
 * errorMsg in a dialog, and errorCode 1 calls autoLogin. Any other successful reply saves the new
 * password and merges the submitted values, plus the activity's current sex, department and office
 * ids, into the cached login data. It then shows a dialog whose button closes the activity. The
 * constructor captures the submitted values because only success, errorMsg and errorCode are read
 * from the reply.
 */
package com.app.dajiayiguan;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import android.view.View;

class ModifyUserInfoResponseHandler extends AsyncHttpResponseHandler {
	
	final String real_name;
	final String nick;
	final String hospital;
	final String address;
	final String card_id;
	final String function;
	final String education;
	final String area_code;
	final String postal_code;
	final String email;
	final String qq;
	final String mobile;
	final String account;
	final String password;
	final ModifyUserInfoActivity activity;
	
	/**
	 * Every argument is a String and the order differs from the field order (realName comes after
	 * nick), so a swapped argument at the call site still compiles.
	 */
	ModifyUserInfoResponseHandler(
			ModifyUserInfoActivity activity,
			String password,
			String mobile,
			String account,
			String nick,
			String realName,
			String hospital,
			String address,
			String cardId,
			String function,
			String education,
			String areaCode,
			String postalCode,
			String email,
			String qq) {
		this.activity=activity;
		this.password=password;
		this.mobile=mobile;
		this.account=account;
		this.nick=nick;
		this.real_name=realName;
		this.hospital=hospital;
		this.address=address;
		this.card_id=cardId;
		this.function=function;
		this.education=education;
		this.area_code=areaCode;
		this.postal_code=postalCode;
		this.email=email;
		this.qq=qq;
		
	}
	
	@Override
    public void onSuccess(String data) {
		final JSONObject obj;
		// The loading dialog is hidden before parsing so it closes even when the reply is not
		// valid JSON.
		ActivityToolkit.getInstance().hideLoadingDialog();
		try {
			obj = new JSONObject(data);
			// optBoolean yields false for a missing or non-boolean value, so such a reply takes
			// the error-dialog path.
			boolean success = obj.optBoolean("success");
			if (!success) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String errorMsg = obj.optString("errorMsg");
						ActivityToolkit
								.getInstance()
								.showDialog(
										"提示",
										errorMsg,
										"确定", null, null);
					}
				});
			}
			else {
				// errorCode is read only once success is true; optInt yields 0 when the key is
				// absent, which leads to the save path.
				int errorCode = obj.optInt("errorCode");
				if (errorCode == 1) {
					ActivityToolkit.getInstance().autoLogin();
				}
				else {
					activity.runOnUiThread(new Runnable() {
				
						@Override
						public void run() {
							UserDataManager.getInstance().savePwd(password);
							// The cached login object is changed in place and written back below;
							// putOpt does nothing for a null value, so a null argument keeps the
							// previously stored field.
							JSONObject loginjsonObj = UserDataManager.getInstance().getLoginData();
							try {
								loginjsonObj.putOpt("mobile", mobile);
								loginjsonObj.putOpt("username", account);
								loginjsonObj.putOpt("nickname", nick);
								loginjsonObj.putOpt("realname", real_name);
								// Sex, department and title come from the activity's current
								// selection ids, not from the constructor.
								loginjsonObj.putOpt("sex", activity.current_sex_id);
								loginjsonObj.putOpt("hospital", hospital);
								loginjsonObj.putOpt("deparment", activity.current_department_id);
								loginjsonObj.putOpt("title", activity.current_office_id);
								loginjsonObj.putOpt("address", address);
								loginjsonObj.putOpt("cardId", card_id);
								loginjsonObj.putOpt("function", function);
								loginjsonObj.putOpt("education", education);
								loginjsonObj.putOpt("areaCode", area_code);
								loginjsonObj.putOpt("postalCode", postal_code);
								loginjsonObj.putOpt("email", email);
								loginjsonObj.putOpt("qq", qq);
								UserDataManager.getInstance().saveLoginData(loginjsonObj);
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
							// The activity closes only when the user taps the dialog's button.
							ActivityToolkit.showCustomDialog(activity, "提示", "提交成功", "确定", null, new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									activity.finish();
								}
							});
							
						}
					});
					
				}
				
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
		}
	}
	
	@Override
    public void onFailure(Throwable e) {
		e.printStackTrace();
		ActivityToolkit.getInstance().hideLoadingDialog();
		ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
    }

}
