/*
 * Check-in screen for the training named by the trainNo extra, with two routes. The location route
 * gets the device position and posts a check-in only if its getDistance to the target coordinates
 * is under 2000. The scan route opens the barcode camera, receives the scanned URL in
 * onCameraComplete, and posts to it through a Handler. Both routes read the same reply: success
 * false shows the server's error, errorCode 1 triggers auto-login, and otherwise the detail
 * screen's user_status is set to 4 and this screen closes after the dialog.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import net.sourceforge.zbar.android.CameraTest.CameraListener;
import net.sourceforge.zbar.android.CameraTest.CameraTestActivity;

import org.json.JSONObject;

public class SignUpActivity extends BaseActivity implements CameraListener  {
	/**
	 * Stays null unless the intent carries a trainNo extra, in which case null is then sent as
	 * train_no.
	 */
	String trainNo = null;
	/**
	 * Both coordinates stay 0 unless both extras are present and non-empty; X is passed to
	 * getDistance in the longitude slot and Y in the latitude slot.
	 */
	double baiduCoordinateX = 0;
	double baiduCoordinateY = 0;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(0, 0);
		mLayoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
		mLayoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;
		View v = View.inflate(this, R.layout.activity_signup, null);
		mContentLayout.addView(v, mLayoutParams);
		
		mTitleView.setText("签到页");
		
		// The extras are cast to String, so a non-String value throws ClassCastException. Text
		// that is not a number makes parseDouble throw NumberFormatException.
		if(getIntent().getExtras() != null) {
			trainNo = (String)getIntent().getExtras().get("trainNo");
			String coordinateX = (String)getIntent().getExtras().get("baiduCoordinateX");
			String coordinateY = (String)getIntent().getExtras().get("baiduCoordinateY");
			
			if(coordinateX != null && coordinateX.length() > 0 && coordinateY != null && coordinateY.length() > 0) {
				baiduCoordinateX = Double.parseDouble(coordinateX);
				baiduCoordinateY = Double.parseDouble(coordinateY);
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void onItemBtnClicked (View view) {
		if(view.getId() == R.id.button1) {
			// Every branch after the location lookup must hide this dialog: the far branch hides
			// it here, the near branch when signUp gets its reply, and getLocation when it finds
			// no fix.
			ActivityToolkit.getInstance().showLoadingDialog();
			// 签到前先获取当前用户的定位，在签到地点附近才进行签到
			ActivityToolkit.getInstance().getLocation(new ActivityToolkit.PBActivityToolkit() {

				@Override
				public void onGetLastKnownLocation(Location currentLocation) {
					
					double curLatitude = currentLocation.getLatitude();
					double curLongitude = currentLocation.getLongitude();
					// Argument order is current latitude, current longitude, then Y and X, so the
					// target's Y coordinate is treated as latitude.
					double dis = ActivityToolkit.getInstance().getDistance(curLatitude, curLongitude, baiduCoordinateY, baiduCoordinateX);
					// The cast truncates for logging only: a distance of 1999.7 logs as 1999,
					// while the comparison below uses the full value.
					ActivityToolkit.getInstance().logDebug("local dis:"+ (int)dis);
					// 如果当前定位与签到地点的距离 小于2千米，认为该用户在签到范围内
					if(dis < 2000) {
						// 用户定位在签到范围内，进行签到操作
						signUp();
						
					} else {
						// 不在签到范围内，停止加载框提示
						ActivityToolkit.getInstance().hideLoadingDialog();
						currentActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ActivityToolkit.getInstance().showDialog("提示", "位置不正确，签到失败", "确定", null, null);
							}
						});
					}
				}
			});
		} else if ( view.getId() == R.id.Button01) {
			// The listener is registered on CameraTestActivity's static setter before starting it,
			// so the scan result can come back to this activity through onCameraComplete.
			Intent intent = new Intent(currentActivity, CameraTestActivity.class);
			CameraTestActivity.setCameraListener(this);
			currentActivity.startActivity(intent);
		}
	}
	
	/**
	 * Posts the training number and user id. The loading dialog shown by onItemBtnClicked stays up
	 * until one of the callbacks below hides it.
	 */
	public void signUp() {
		String jsessionid = UserDataManager.getInstance().getSessionID();
		String uid = UserDataManager.getInstance().getUid();
		ActivityToolkit.getInstance().logDebug("trainno:" + trainNo + " uid" + uid);
		
		RequestParams params = new RequestParams();
		params.put("train_no", trainNo);
		params.put("uid", uid);
		
		PBHttpHelper.post(UserDataManager.API_PATH + "train/checkin;jsessionid=" + jsessionid, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(final String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				
				// All parsing runs inside runOnUiThread; a malformed reply is only printed, with
				// no toast, unlike in checkVersion.
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject obj = new JSONObject(data);
							boolean success = obj.optBoolean("success");
							if (!success) {
								final String errorMsg = obj.optString("errorMsg");
								// 签到失败，显示服务器返回的错误信息
								ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Tag 1, the "确定" button, opens the trainings detail
										// screen after a failed check-in.
										if((Integer)v.getTag() == 1) {
											Intent intent = new Intent(currentActivity, MyTrainsDetailsActivity.class);
											currentActivity.startActivity(intent);
										}
									}
								});
										
							} else {
								// errorCode is only examined when success is true, so a
								// login-required reply must still report success.
								if(obj.optInt("errorCode") == 1) {
									// 需要登录
									ActivityToolkit.getInstance().autoLogin();
								} else {
									// The static status is set before the dialog appears, so it is
									// already changed even if the user never taps the button.
									MyTrainsDetailsActivity.user_status = 4;
									ActivityToolkit.getInstance().showDialog("提示", "签到成功", "确定", null, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// This listener finishes the screen without checking
											// the tag.
											finish();
										}
									});
								}
							} 
							
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				});
			}
			
			@Override
			public void onFailure(Throwable e) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
			}
		} );
		
	}

	/**
	 * Holds the scanned URL between onCameraComplete and the handler that posts it.
	 */
	String urlString;
    /**
     * For an address on the API host, the session id is inserted before any query. A path ending
     * in checkin?x=1 becomes checkin;jsessionid=S?x=1, and one with no "?" just gets
     * ";jsessionid=S" appended. Any other address is posted unchanged with no session id.
     */
    public void signUpAuto(String url){
    	String jsessionid=UserDataManager.getInstance().getSessionID();
    	String urlkeyValues="";
    	
    	// 会话 id 插在查询参数之前
    	if (isApiUrl(url)) {
    		int i=url.indexOf("?");
			if (i>-1) {
				urlkeyValues=";jsessionid="+jsessionid+url.substring(i);
				url=url.substring(0,i);
			}else {
				url=url+";jsessionid="+jsessionid;
			}
			// urlkeyValues is empty when there was no query, so this append is then a no-op.
			url+=urlkeyValues;
    	}
		// The session id is removed from the logged URL, so the log shows the address without it.
		ActivityToolkit.getInstance().logDebug("signupauto:"+url.replace(";jsessionid="+jsessionid, ""));
    	// No form parameters are sent; everything the server needs is in the URL itself.
    	PBHttpHelper.post(url, null, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(final String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				
				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject obj = new JSONObject(data);
							boolean success = obj.optBoolean("success");
							if (!success) {
								final String errorMsg = obj.optString("errorMsg");
								// 签到失败，显示服务器返回的错误信息
								ActivityToolkit.getInstance().showDialog("提示", errorMsg, null, null, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if((Integer)v.getTag() == 1) {
											Intent intent = new Intent(currentActivity, MyTrainsDetailsActivity.class);
											currentActivity.startActivity(intent);
										}
									}
								});
										
							} else {
								if(obj.optInt("errorCode") == 1) {
									// 需要登录
									ActivityToolkit.getInstance().autoLogin();
								} else {
									MyTrainsDetailsActivity.user_status = 4;
									ActivityToolkit.getInstance().showDialog("提示", "签到成功", "确定", null, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											finish();
										}
									});
								}
							} 
							
						} catch (Exception e) {
							e.printStackTrace();
						} 
					}
				});
			}
			
			@Override
			public void onFailure(Throwable e) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
			}
		} );
    }
    /**
     * Matches host case-insensitively, scheme, and port. Uri.getPort returns -1 when no port is
     * written, so an address with an explicit ":80" does not match an API_PATH that omits it.
     */
    private boolean isApiUrl(String url) {
    	Uri target = Uri.parse(url);
    	Uri api = Uri.parse(UserDataManager.API_PATH);
    	return target.getHost() != null && target.getHost().equalsIgnoreCase(api.getHost())
    			&& api.getScheme() != null && api.getScheme().equalsIgnoreCase(target.getScheme())
    			&& target.getPort() == api.getPort();
    }
    /**
     * Created during construction on the main thread, this Handler is bound to the main looper, so
     * signUpAuto runs on the main thread whichever thread calls onCameraComplete.
     */
    Handler signUpAutoHandler=new Handler(){
    	@Override
    	public void handleMessage(android.os.Message msg) {
    		signUpAuto(urlString);
    	};
    };
	@Override
	public void onCameraComplete(String url) {
		// The handler reads the field only when it runs, so it posts whichever URL was stored
		// last.
		urlString=url;
		signUpAutoHandler.sendEmptyMessage(0);
	}

}
