/*
 * Shows a splash layout, registers this activity with the shared ActivityToolkit, loads stored
 * user data and sets up Baidu mobile statistics, then picks the next screen after a two-second
 * delay. A first-open flag of 0 leads to StartActivity. Any other value runs autoLogin, which
 * posts the saved credentials to the login endpoint and, depending on the JSON reply, opens
 * MainActivity or LoginActivity. Network callbacks hand screen changes back to the UI thread with
 * runOnUiThread, and each navigation helper calls finish() so the splash leaves the back stack.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;

import com.baidu.mobstat.SendStrategyEnum;
import com.baidu.mobstat.StatService;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// Sets this activity as the toolkit's current context before user data and analytics are
		// touched. onResume sets it again, so it points here whenever the splash returns to the
		// foreground.
		ActivityToolkit.getInstance().setContext(this);
		
		// Saved data is loaded up front so that autoLogin, two seconds later, can read the stored
		// username, password and channel id.
		UserDataManager.getInstance().loadUserData();
		
		initBaiduAnalytics();
		
		// The Handler is created on the main thread in onCreate, so the runnable runs on the UI
		// thread and can start activities directly. The delay is 2 * 1000 ms, which is 2 seconds.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int value = ActivityToolkit.getInstance().getNSDefaultInt("kFirstOpenFlag");
				// Only a stored value of exactly 0 leads to StartActivity. Every other value goes
				// through autoLogin.
				if (value == 0) {
					Intent intent = new Intent(SplashActivity.this, StartActivity.class);
					startActivity(intent);
					finish();
				} else {
					autoLogin();
				}
			}
		}, 2 * 1000);
	}
	
	/**
	 * Configures Baidu StatService with an app key and channel, a session timeout of 30, no delay
	 * before log sending, and the APP_START send strategy; SDK debug logging is left off.
	 */
	public void initBaiduAnalytics() {
        // 此方法可以设置appkey
        StatService.setAppKey("YOUR_BAIDU_APP_KEY");
		StatService.setAppChannel(this,"RepleceWithYourChannel", true); 
		StatService.setSessionTimeOut(30);
		StatService.setOn(this, 1);
		StatService.setLogSenderDelayed(0);
		StatService.setSendLogStrategy(this, SendStrategyEnum.APP_START, 0);
        //如果你想查看sdk日志 请在此设置成true，默认关闭
        StatService.setDebugOn(false);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ActivityToolkit.getInstance().setContext(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	public void autoLogin() {
		String userName = UserDataManager.getInstance().getUserName_login();
		String password = UserDataManager.getInstance().getPassWord_login();
		// A null or empty username or password skips the network call entirely and goes straight
		// to the login page.
		if (userName == null || userName.length() <= 0 || 
				password == null || password.length() <= 0) {
			// 登录页
			openLoginActivity();
			return;
		}
		String channelId = UserDataManager.getInstance().getChannelId();
		
		RequestParams params = new RequestParams();
		params.put("username", userName);
		params.put("password", password);
		// channelid is sent only when it is non-empty, so the server never receives a blank value.
		if (channelId != null && channelId.length() > 0) {
			params.put("channelid", channelId);
		}
		params.put("deviceType", "3");
		
		PBHttpHelper.post(UserDataManager.API_PATH + "user/login", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(final String data) {
				ActivityToolkit.getInstance().logDebug("data:" + data);
				
				// Reply handling has three outcomes. If success is false, show an error dialog or
				// open the login page. If errorCode is 1, hand off to the toolkit's autoLogin and
				// stop. Otherwise, store the reply and fall through to openMainActivity.
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					if (!success) {
						final String errorMsg = obj.optString("errorMsg");
						if (errorMsg != null && errorMsg.length() > 0) {
							SplashActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The dialog has only a confirm button because the cancel text
									// is null. The click listener reads the tag of the clicked
									// view, and only tag 1 opens the login page.
									ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											int tag = (Integer)v.getTag();
											if (tag == 1) {
												SplashActivity.this.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														openLoginActivity();
													}
												});
											}
										}
									});
								}
							});
						} else {
							// 没有错误信息时直接进入登录页
							openLoginActivity();
						}
						return;
					}
					int errorCode = obj.optInt("errorCode");
					if (errorCode == 1) {
						// Session 失效
						ActivityToolkit.getInstance().autoLogin();
						return;
					} else {
						JSONArray dataArray = obj.optJSONArray("data");
						JSONObject dataObject = dataArray.optJSONObject(0);
						// The credentials are written into the first data object before
						// obj.toString(), so the saved reply carries them under username_login and
						// password_login.
						dataObject.put("username_login", userName);
						dataObject.put("password_login", password);
						UserDataManager.getInstance().saveUserInfoToLocalFile(obj.toString());
						UserDataManager.getInstance().loadUserData();
					}
					
				} catch (Exception e) {
					// A parse or JSON failure is only logged, and control then continues to the
					// openMainActivity step below.
					e.printStackTrace();
				}
				
				// Reached after a successful save or after a caught exception. The success-false
				// and errorCode-1 branches returned earlier.
				SplashActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openMainActivity();
					}
				});
			}

			@Override
			public void onFailure(Throwable e) {
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
				// On a network failure the user is shown a toast and then sent to the login page.
				SplashActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openLoginActivity();
					}
				});
			}
		});
	}
	
	/**
	 * finish() removes the splash, so pressing back from the login page does not return here.
	 */
	public void openLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * finish() likewise keeps the splash off the back stack once the main screen opens.
	 */
	public void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Sends the installed version code, with the session id appended to the URL path as
	 * ;jsessionid=. If the reply has success true and errorCode is not 1, an upgrade dialog offers
	 * softHref from the first data object, and tag 1 opens it in the browser. errorCode 1 reruns
	 * this class's autoLogin.
	 */
	private void checkVersion() {
		RequestParams params = new RequestParams();
		int versionCode = ActivityToolkit.getInstance().getPackageCode();
		params.put("version", ""+versionCode);
		String jsessionid = UserDataManager.getInstance().getSessionID();
		PBHttpHelper.post(UserDataManager.API_PATH + "version/getVersion;jsessionid="+jsessionid, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String data) {
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					if (success) {
						int errorCode = obj.optInt("errorCode");
						if (errorCode == 1) {
							// Session 失效
							autoLogin();
							return;
						} else {
							JSONArray dataArray = obj.optJSONArray("data");
							JSONObject dataObject = dataArray.optJSONObject(0);
							final String softHref = dataObject.optString("softHref");
							SplashActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ActivityToolkit.getInstance().showDialog("提示", "发现新版本，是否升级", "升级", "取消", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											int tag = (Integer)v.getTag();
											if (tag == 1) {	
												ActivityToolkit.getInstance().openURLByBrowser(softHref);
											}
										}
									});
								}
							});
						}
					} else {
						final String errorMsg = obj.optString("errorMsg");
						SplashActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				e.printStackTrace();
			}
		});
	}
}
