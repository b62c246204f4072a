/*
 * Settings screen whose buttons, routed through onItemClicked, open the support or about screen, a
 * help page in the web view, a rating dialog of store links, or a version check, or log the user
 * out. The version check posts the installed version code with the session id in the path. Its
 * reply either triggers auto-login, offers the download link in a dialog, or shows the server's
 * error, with dialogs posted through currentActivity.runOnUiThread. Logging out clears user data,
 * starts the login screen and finishes both this screen and the main screen.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(0, 0);
		mLayoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
		mLayoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;
		View v = View.inflate(this, R.layout.activity_set, null);
		mContentLayout.addView(v, mLayoutParams);
		mTitleView.setText("系统设置");
		
	}
	
	/**
	 * 检查版本
	 */
	public void checkVersion() {
		RequestParams params = new RequestParams();
		int versionCode = ActivityToolkit.getInstance().getPackageCode();
		// The version code is sent as its decimal text, since the value is built by string
		// concatenation.
		params.put("version", ""+versionCode);	// 当前版本号
		
		String jsessionid = UserDataManager.getInstance().getSessionID();
		ActivityToolkit.getInstance().showLoadingDialog();
		// The session id rides in the path as a ";jsessionid=" parameter rather than in the form
		// body.
		PBHttpHelper.post(UserDataManager.API_PATH + "version/getVersion;jsessionid=" + jsessionid, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String data) {
				// The loading dialog is hidden before parsing, so it also goes away when the reply
				// is malformed and the catch below runs.
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					if(success) {
						// A successful reply with errorCode 1 means a new login is needed; this is
						// checked before "data" is read, so such replies never reach the update
						// dialog.
						if(obj.optInt("errorCode") == 1) {
							ActivityToolkit.getInstance().autoLogin();
							
						} else {
							// 这里直接 进行 版本更新提示
							
							JSONArray arr = obj.optJSONArray("data");
							// If "data" is missing or empty, elementObj.optString throws, and the
							// catch below shows the network toast instead of the dialog.
							JSONObject elementObj = arr.optJSONObject(0);
							final String softHref = elementObj.optString("softHref");
							
							// The dialog is built inside runOnUiThread so it runs on the main
							// thread, whichever thread delivers the reply.
							currentActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									ActivityToolkit.getInstance().showDialog("提示", "发现新版本，是否升级", "升级", "取消", new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											// Only tag 1, the "升级" button, opens the link; other
											// buttons do nothing here.
											if((Integer)v.getTag() == 1) {
												// 用浏览器打开 升级链接
												ActivityToolkit.getInstance().openURLByBrowser(softHref);
											}
										}
									});
								}
							});
						}
						
					} else {
						// 服务器返回数据错误
						final String errorMsg = obj.optString("errorMsg");
						
						currentActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// No second button label or click listener is passed for this
								// error dialog.
								ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, null);
							}
						});
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					// Unlike the dialogs, the toast is shown directly, not through runOnUiThread.
					ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				} 
			}
			
			@Override
			public void onFailure(Throwable e) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
			}
		} );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	public void showSelectDialog(){
		// btnIds and urls are parallel arrays: the button at index i opens urls[i], so
		// ImageButton02 at index 1 opens the second link. Both arrays must keep the same length
		// and order.
		final int[] btnIds={R.id.ImageButton03,R.id.ImageButton02,R.id.ImageButton01,R.id.imageButton1};
		final String[] urls={"http://www.wandoujia.com/apps/com.app.dajiayiguan"
			,"http://zhushou.360.cn/detail/index/soft_id/3056933"
			,"http://www.baidu.com"
			,"http://android.myapp.com/myapp/detail.htm?apkName=com.app.dajiayiguan"};
		
		ActivityToolkit.showLayoutDialog(this, R.layout.dialog_prise, btnIds, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id=v.getId();
				
				// A linear search over the button ids; a click whose id is not in btnIds opens
				// nothing.
				for (int i = 0; i < btnIds.length; i++) {
					if (id==btnIds[i]) {
						ActivityToolkit.getInstance().openDownloadLink(urls[i]);
						Log.d("SettingActivity", "index:"+i);
						break;
					}
				}	
			}
		});
	}
	public void openHelpDoc(){
		
		Intent intent = new Intent(SettingActivity.this, WebviewActivity.class);
		// The help page address, title and a "1" share flag are all passed to WebviewActivity as
		// string extras.
		intent.putExtra("url", "http://help.example:8080/medical/phone/instruction/guid.html");
		intent.putExtra("title", "帮助文档");
		intent.putExtra("share", "1");
		startActivity(intent);
		
	}
	
	/**
	 * 点击事件实现
	 * @param view
	 */
	public void onItemClicked(View view) {
		// Dispatches on the clicked view's id; an id matching none of the branches does nothing.
		if(view.getId() == R.id.button1) {
			Intent intent = new Intent(this, ServiceActivity.class);
			startActivity(intent);
		}else if (view.getId()==R.id.button5) {
			openHelpDoc();
		}else if (view.getId()==R.id.Button01) {
			// 评分
			showSelectDialog();
		} else if (view.getId() == R.id.Button03) {
			// 版本更新
			checkVersion();
			
		} else if (view.getId() == R.id.Button02) {
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			
		} else if( view.getId() == R.id.button2) {
			// 退出数据处理
			UserDataManager.getInstance().onExitForSafe();
			
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivity(loginIntent);
			
			finish();
			
			// Finishes the main screen held in the static field and clears the field, so the field
			// no longer holds the finished activity and a later logout skips it.
			if(MainActivity.activity != null) {	
				MainActivity.activity.finish();
				MainActivity.activity = null;
			}
		}
	}
}
