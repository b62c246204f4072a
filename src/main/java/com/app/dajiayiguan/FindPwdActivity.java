/*
 * First step of password recovery: the user enters a mobile number, requests an SMS code, types it
 * in, and moves on to ResetPwdActivity with the number. onGetAuthCodeClicked posts the request,
 * stores the returned code in authCode and starts a 60-second countdown that drives
 * setAuthCodeCountDown. The text watcher compares the typed input with authCode while countDown is
 * positive and sets authSuccess on a match. onNextClicked checks these shared fields in order
 * before moving on.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPwdActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        
        View v = View.inflate(this, R.layout.activity_find_pwd, null);
        mContentLayout.addView(v,params);
        
        mTitleView.setText("找回密码");
        
        final Button auth_btn = (Button)mContentLayout.findViewById(R.id.button2);
        final EditText editText = (EditText)mContentLayout.findViewById(R.id.editText2);
        editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				if (s != null) {

		            String inputText = s.toString();
		                        
		            // A match only counts while the countdown is running. On a match the countdown
		            // stops, the field stops taking touch focus and the button shows success, so
		            // the confirmed code cannot be edited afterwards.
		            if (authCode != null && inputText != null && countDown > 0 && authCode.equals(inputText)) {
		            	
		            	authSuccess = true;
		            	
		            	setStopCountDown(true);
		            	editText.setFocusableInTouchMode(false);
		            	editText.clearFocus();
		            	
		            	auth_btn.setText("验证成功");
					}
				}

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
    }
	
	boolean authSuccess = false;
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    /**
     * The checks run in this order: a number of at least 3 characters, a non-empty code, a
     * received code, an unexpired countdown, then authSuccess. The first check that fails shows
     * its dialog. Nothing in this class sets authSuccess back to false.
     */
    public void onNextClicked(View v)//下一步
    {
    	String mobile = ((EditText)findViewById(R.id.editText1)).getText().toString();
    	
    	if (mobile == null || mobile.length() < 3) {
			
    		ActivityToolkit.getInstance().showDialog("提示", "请输入手机号", "确定", null, null);
			
			return;
		}
    	
    	String code = ((EditText)findViewById(R.id.editText2)).getText().toString();
    	
    	if (code == null || code.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入验证码", "确定", null, null);
			return;
		}
    	
    	if (authCode == null || authCode.length() == 0) {
			
    		ActivityToolkit.getInstance().showDialog("提示", "请获取验证码", "确定", null, null);
    		
			return;
		}
    	
    	// countDown starts at -1, so this expiry check only applies once a countdown has started
    	// and reached 0.
    	if (countDown == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "验证码已过期，请重新获取", "确定", null, null);
			return;
		}
    	
    	if (!authSuccess) {
			ActivityToolkit.getInstance().showDialog("提示", "验证码不正确，请重新输入", "确定", null, null);
		}
    	else {
			Intent intent = new Intent(this,ResetPwdActivity.class);
			intent.putExtra("mobile", mobile);
			startActivity(intent);
		}

    }
    
    public void onGetAuthCodeClicked(View v)
	{
    	
    	String mobile = ((EditText)findViewById(R.id.editText1)).getText().toString();
    	
    	if (mobile == null || mobile.length() < 3) {
			
    		ActivityToolkit.getInstance().showDialog("提示", "请输入手机号", "确定", null, null);
			
			return;
		}
    	
    	RequestParams params = new RequestParams();
    	
    	params.put("mobile", ((EditText)findViewById(R.id.editText1)).getText().toString());
    	
    	PBHttpHelper.post(UserDataManager.API_PATH+"user/get_auth_code", params, new AsyncHttpResponseHandler() {
    		
    		@Override
    		public void onSuccess(String data) {
    			
    			try {
    				
    				JSONObject obj = new JSONObject(data);
    				
    				boolean success = obj.optBoolean("success");
    				if (!success) {
    					
    					final String errorMsg = obj.optString("errorMsg");
    					if (errorMsg != null && errorMsg.length() > 0) {
    						
    						runOnUiThread(new Runnable() {
    							@Override
    							public void run() {
    								ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, null);
    							}
    						});
    						
						}
				
					}
    				else
    				{
    					int errorCode = obj.optInt("errorCode");
    					if (errorCode == 1) {
    						ActivityToolkit.getInstance().autoLogin();
						}
    					else
    					{
    						// The code is read from the "authcode" field of the first element in
    						// the "data" array.
    						JSONObject dataObject = obj.optJSONArray("data").optJSONObject(0);
    						authCode = dataObject.optString("authcode");
    						
    						ActivityToolkit.getInstance().logDebug("authCode received");
    					}
    					
					}
    				
				} catch (JSONException e) {
					e.printStackTrace();
					ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				} 
    			
    		}
    		
    		@Override
    		public void onFailure(Throwable e) {
    			e.printStackTrace();
    			ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
    		}
		});
    	
    	// The countdown starts as soon as the request is sent, before any response arrives, and it
    	// runs even if the request fails.
    	startCountDown(60);
	}
    
    /**
     * Negative counts are clamped to 0, so -2 becomes 0. At 0 the button becomes clickable again
     * with its original label; otherwise it shows, for example, "(45)秒" and ignores clicks.
     */
    @Override
    protected void setAuthCodeCountDown(int count)
    {
    	if (count <= 0) {
			count = 0;
		}
    	
    	countDown = count;
    	
    	Button btn = (Button)mContentLayout.findViewById(R.id.button2);
    	if (countDown == 0) {
			
    		btn.setText("获取验证码");
    		btn.setClickable(true);
		}
    	else
    	{
    		btn.setText("("+count+")"+"秒");
    		btn.setClickable(false);
    	}
    }
    
    /**
     * -1 means no code has been requested yet, which differs from 0, the value that marks an
     * expired code.
     */
    private int countDown = -1;

}
