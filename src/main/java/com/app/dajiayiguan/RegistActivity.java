/*
 * Runs a registration screen. It inflates the form into the inherited content layout and fills
 * sex, department and title spinners. The phone number is checked with a server-issued code before
 * the form is sent. To get a code, it first asks user/get_user whether the number already has an
 * account, then calls user/get_auth_code, keeps the code in the inherited authCode and starts a
 * 60-second countdown whose ticks arrive through setAuthCodeCountDown. The code field's watcher
 * sets authSuccess when the typed text matches while the countdown runs. onRegistClicked validates
 * the form in a fixed order and posts it; on success it logs in with the new mobile and password,
 * saves the reply locally and opens the main screen.
 */
package com.app.dajiayiguan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration activity built on BaseActivity's title view and content layout. The current_*
 * fields are written by the spinner listeners and read by onRegistClicked.
 */
public class RegistActivity extends BaseActivity {

	Spinner spinner_sex;
	ArrayAdapter<String> adapter_sex;
	
	Spinner spinner_department;
	ArrayAdapter<String> adapter_department;
	
	Spinner spinner_office;
	ArrayAdapter<String> adapter_office;
	
	/**
	 * -1 means nothing chosen yet. It is sent as is when the department list is empty or when no
	 * title has been selected.
	 */
	int current_department_id = -1;
	int current_office_id = -1;
	
	/**
	 * Holds 1 or 2, which is the spinner position plus one. initSexSpinner sets it to 1, so it has
	 * a value before any selection event.
	 */
	int current_sex_id ;

	/**
	 * Set to true only by the code field's watcher and never reset in this class, so a match made
	 * once stays valid for onRegistClicked.
	 */
	boolean authSuccess = false;
	/**
	 * -1 until a code is requested, positive while the countdown runs and 0 once it ends, because
	 * setAuthCodeCountDown clamps negatives. onRegistClicked treats 0 as expired.
	 */
	private int countDown = -1;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		View v = View.inflate(this, R.layout.activity_regist, null);
		mContentLayout.addView(v, params);
		
		mTitleView.setText("注册");

		final Button auth_btn  = (Button)mContentLayout.findViewById(R.id.Button01);
		final EditText editText = (EditText)mContentLayout.findViewById(R.id.EditText08);
		
		// Verifies the code as the user types by comparing the whole field text with authCode
		// after every change.
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s != null) {
					String inputText = s.toString();
					// A match counts only while countDown is positive, so text typed before any
					// request (-1) or after expiry (0) never verifies. Example: the code is 1234
					// with 40 seconds left; typing the fourth digit makes the text equal and
					// verifies it.
					if (authCode != null && inputText != null && countDown > 0) {
						if (authCode.equals(inputText)) {
							authSuccess = true;
							setStopCountDown(true);
							// Once verified, the field stops taking touch focus so the matched
							// text is not edited, and the code button shows the success label.
							editText.setFocusableInTouchMode(false);
							editText.clearFocus();
							auth_btn.setText("验证成功");
						}
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// The sex and department spinners are built at once from local data. The title spinner
		// fills later, when the get_title reply arrives.
		initSexSpinner();
		initDepartmentSpinner();
		requestTitleData();
		
		Button btn = (Button)mContentLayout.findViewById(R.id.button2);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The user agreement page opens in WebviewActivity with a title and the
				// "nosession" extra set to "yes".
				Intent intent = new Intent(RegistActivity.this, WebviewActivity.class);
				intent.putExtra("url", UserDataManager.SERVER_PATH +"medical/phone/protocol/protocol.html");
				intent.putExtra("title", "用户协议");
				intent.putExtra("nosession", "yes");
				startActivity(intent);
			}
		});
	}

	/**
	 * Fetches the list of titles for the office spinner. If the reply can't be parsed, obj stays
	 * null and the method returns silently. A false success also leaves the spinner empty.
	 */
	private void requestTitleData(){
		RequestParams params = new RequestParams();

		PBHttpHelper.post(UserDataManager.API_PATH+"user/get_title", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String data) {
				JSONObject obj = null;
				try {
					obj = new JSONObject(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (obj == null) return;
				boolean success = obj.optBoolean("success");
				if (success) {
					int errorCode= obj.optInt("errorCode");
					// A successful reply with errorCode 1 hands off to ActivityToolkit's autoLogin
					// instead of filling the spinner.
					if (errorCode == 1) {
						ActivityToolkit.getInstance().autoLogin();
					} else {
						JSONArray dataAry = obj.optJSONArray("data");
						initOfficeSpinner(dataAry);
					}
				}
			}
			
			@Override
			public void onFailure(Throwable error) {
				error.printStackTrace();

			}
		});
	}
	private void initSexSpinner() {
		String[] list_sex = new String[]{"男","女"};
		spinner_sex = (Spinner)mContentLayout.findViewById(R.id.spinner_sex);
		adapter_sex = new ArrayAdapter<String>(this, R.layout.layout_spinner_list_item, list_sex);
		spinner_sex.setAdapter(adapter_sex);
		spinner_sex.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 (男) gives 1 and position 1 (女) gives 2.
				current_sex_id = position + 1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		current_sex_id = 1;
	}
	/**
	 * Lists only top-level departments, those whose pid is "0", from UserDataManager's cached
	 * array. If the array is missing or empty it returns before the spinner gets an adapter, which
	 * leaves current_department_id at -1.
	 */
	private void initDepartmentSpinner() {
		// top-level departments, in the same order as the spinner entries
		final JSONArray departmentParentAry = new JSONArray();
		
		JSONArray departmentAry = UserDataManager.getInstance().getDepartmentArray();
		if (departmentAry == null || departmentAry.length() == 0) {
			return;
		} 
		ArrayList<String> list_department = new ArrayList<String>();
		for (int i = 0; i < departmentAry.length();i++) {
			// Example: the entries {id 3, pid 0}, {id 7, pid 3} and {id 5, pid 0} give spinner
			// items for ids 3 and 5 only. departmentParentAry then holds those same two objects at
			// positions 0 and 1.
			JSONObject obj = (JSONObject)departmentAry.opt(i);
			String pid = obj.optString("pid");
			if (pid.equals("0")) {
				String name = obj.optString("name");
				list_department.add(name);
				departmentParentAry.put(obj);
			}
		}
		
		spinner_department = (Spinner)mContentLayout.findViewById(R.id.spinner_mark);
		adapter_department = new ArrayAdapter<String>(this, R.layout.layout_spinner_list_item, list_department);
		spinner_department.setAdapter(adapter_department);
		spinner_department.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The spinner position indexes departmentParentAry directly. This works because
				// both lists were filled in the same loop and in the same order.
				int id_selected = departmentParentAry.optJSONObject(position).optInt("id");
				if (current_department_id != id_selected) {
					
					current_department_id = id_selected;
					
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
	}
	
	/**
	 * Builds the spinner items from each title's "name". The view is looked up once, but the
	 * adapter and listener are replaced on every call, so positions always index the latest
	 * titleArray.
	 */
	private void initOfficeSpinner(final JSONArray titleArray) {
		String[] list_office = new String[titleArray.length()];
		for(int i = 0;i<list_office.length;i++){
			list_office[i] = titleArray.optJSONObject(i).optString("name");
		}
		if(spinner_office == null)
			spinner_office = (Spinner)mContentLayout.findViewById(R.id.spinner_office);
		adapter_office = new ArrayAdapter<String>(this, R.layout.layout_spinner_list_item, list_office);
		spinner_office.setAdapter(adapter_office);
		spinner_office.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				JSONObject obj2 = titleArray.optJSONObject(position);
				// Position i maps to titleArray element i, because the item names were built in
				// that same order.
				current_office_id = obj2.optInt("id");
				

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
	}
	
	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	public void onSexSelectorBtnClicked(View v) {
		
	}
	
	public void onLoginClicked(View v) {
	}
	/**
	 * Opens FindPwdActivity and leaves this activity running beneath it.
	 */
	public void onForgetPwdClicked(View v) {
        Intent intent=new Intent(RegistActivity.this,FindPwdActivity.class);
        startActivity(intent);
	}
	
	/**
	 * Requests a verification code through two chained posts: get_user first, then get_auth_code
	 * only when the number is free. The loading dialog stays up until one of the branches hides
	 * it.
	 */
	public void onGetAuthCodeClicked(View v) {
		
		String mobile = ((EditText)mContentLayout.findViewById(R.id.EditText05)).getText().toString();
		
		// Only the length is checked: anything shorter than five characters is rejected before any
		// request is made.
		if (mobile == null || mobile.length() < 5) {
			ActivityToolkit.getInstance().showDialog("提示",
					"请输入手机号", "确定", null, null);
			return;
		}
		ActivityToolkit.getInstance().showLoadingDialog();
		
		// Declared final because the nested get_auth_code request reuses it and sends the same
		// mobile.
		final RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		
		PBHttpHelper.post(UserDataManager.API_PATH+"user/get_user", params, new AsyncHttpResponseHandler() {
			
			

			@Override
			public void onSuccess(String data) {
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					// For get_user, a true success means the number is already registered. Only a
					// false success goes on to request a code.
					if (success) {
						int errorCode= obj.optInt("errorCode");
						if (errorCode == 1) {
							ActivityToolkit.getInstance().autoLogin();
						} else {
							ActivityToolkit.getInstance().hideLoadingDialog();
							ActivityToolkit.getInstance().showDialogInUIThread("提示",
									"该手机号已经注册", "确定", null, null);
						}
					} else {
						
						
						PBHttpHelper.post(UserDataManager.API_PATH+"user/get_auth_code", params, new AsyncHttpResponseHandler() {
							
							
							
							@Override
							public void onSuccess(String data) {

								ActivityToolkit.getInstance().hideLoadingDialog();
								try {
									JSONObject obj = new JSONObject(data);
									
									boolean success = obj.optBoolean("success");
									String errorMsg = obj.optString("errorMsg");
										// A failed code request shows the server's errorMsg. A
										// reply that can't be parsed only hides the loading
										// dialog, which was done above.
										if (!success) {
											ActivityToolkit.getInstance().showDialogInUIThread("提示",
													errorMsg, "确定", null, null);
										} else {
											// The code is the authcode of the first data element.
											// Storing it and starting the 60-second countdown is
											// what lets the watcher verify the input.
											JSONObject dataObject = obj.optJSONArray("data").optJSONObject(0);
											authCode = dataObject.optString("authcode");
											ActivityToolkit.getInstance().logDebug("authCode received");
											startCountDown(60);
										}
									
								}
									catch (JSONException e) {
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
				} catch (JSONException e) {
					e.printStackTrace();
					ActivityToolkit.getInstance().hideLoadingDialog();
					ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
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

	/**
	 * Receives the remaining seconds. Negatives are clamped to 0, so countDown never goes below 0
	 * once ticking. At 0 the button gets its original label back and becomes clickable; otherwise
	 * it shows, for example, "(42)秒" and ignores clicks.
	 */
	@Override
	protected void setAuthCodeCountDown(int count) {
		if (count <= 0) {
			count = 0;
		}
		countDown = count;
		Button btn = (Button)mContentLayout.findViewById(R.id.Button01);
		if (countDown == 0) {
			btn.setText("获取验证码");
			btn.setClickable(true);
		} else {
			btn.setText("("+count+")秒");
			btn.setClickable(false);
		}
	}
	
	/**
	 * Collects the form, runs the checks in order, posts the registration and, on success, chains
	 * into autoLogin.
	 */
	public void onRegistClicked(View v) {
		RequestParams params = new RequestParams();
		String name = ((EditText)mContentLayout.findViewById(R.id.EditText07)).getText().toString();
		final String passWord1 = ((EditText)mContentLayout.findViewById(R.id.EditText02)).getText().toString();
		String passWord2 = ((EditText)mContentLayout.findViewById(R.id.EditText09)).getText().toString();
		final String mobile = ((EditText)mContentLayout.findViewById(R.id.EditText05)).getText().toString();
		String auth_code = ((EditText)mContentLayout.findViewById(R.id.EditText08)).getText().toString();
		
		String agree_code = ((EditText)mContentLayout.findViewById(R.id.EditText10)).getText().toString();
		
		String real_name = ((EditText)mContentLayout.findViewById(R.id.EditText06)).getText().toString();
		String id_card_no = ((EditText)mContentLayout.findViewById(R.id.EditText04)).getText().toString();
		boolean ischecked= ((CheckBox)mContentLayout.findViewById(R.id.checkBox1)).isChecked();

		// The checks stop at the first failure and show one dialog each: both passwords present
		// and equal, a code typed, a code fetched, the countdown not expired, the code verified, a
		// real name entered, the agreement box ticked. Nickname and ID card number are not
		// validated.
		if (passWord1 == null || passWord1.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示",
					"请输入密码", "确定", null, null);
			return;
		} else if (passWord2 == null || passWord2.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示",
					"请输入确认密码", "确定", null, null);
			return;
		} else if (!passWord1.equals(passWord2)) {
			ActivityToolkit.getInstance().showDialog("提示",
				"两次输入密码不一致，请重新输入", "确定", null, null);
			return;
		} else if (auth_code == null || auth_code.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示",
				"请输入验证码", "确定", null, null);
			return;
		}else if (authCode == null || authCode.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示",
					"请获取验证码", "确定", null, null);
				return;
		}else if (countDown == 0) {
			ActivityToolkit.getInstance().showDialog("提示",
				"验证码已过期，请重新获取", "确定", null, null);
			return;
		} else if (!authSuccess) {
			ActivityToolkit.getInstance().showDialog("提示",
				"验证码不正确，请重新输入", "确定", null, null);
			return;
		} else if (real_name == null || real_name.length() == 0 ) {
			ActivityToolkit.getInstance().showDialog("提示",
				"请输入姓名", "确定", null, null);
			return;
		} else if(!ischecked){
			ActivityToolkit.getInstance().showDialog("提示",
					"必须同意《用户协议》才能注册.", "确定", null, null);
			return;
		}
		
		params.put("mobile" , mobile);
		params.put("pwd" , passWord1);
		
		params.put("real_name", real_name);
		params.put("nickname", name);
		params.put("cardId", id_card_no);
		// Spinner selections are sent as strings. An unselected department or title goes as "-1".
		params.put("sex", "" + current_sex_id);
		params.put("deparment", "" + current_department_id);
		params.put("title", "" + current_office_id);
		
		ActivityToolkit.getInstance().showLoadingDialog();

		// Registration posts to SERVER_URL_NEW, while the other calls in this class use API_PATH.
		PBHttpHelper.post(UserDataManager.SERVER_URL_NEW+"user/regist", params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					final JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					if (!success) {
						// On failure, the server's errorMsg is shown in a dialog posted to the UI
						// thread.
						RegistActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								String errorMsg = obj.optString("errorMsg");
								ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, null);
							}
						});
				} else {
					int errorCode = obj.optInt("errorCode");
					if (errorCode == 1) {
						ActivityToolkit.getInstance().autoLogin();
					} else {
						
						RegistActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The success dialog stays up for 3000 ms. It is then dismissed
								// and the same mobile and first password are used to log in, so
								// the user does not enter them again.
								final AlertDialog dlg = ActivityToolkit.showCustomDialog(RegistActivity.this,"提示",
										"注册成功，欢迎进入大家医馆！", "确定", null, null);
								Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										dlg.dismiss();
										autoLogin(mobile, passWord1);
									}
								}, 3000);
							}
						});
					}
				}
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

	/**
	 * Logs in with the given credentials. Null or empty input skips the request and goes to the
	 * login screen. Every failure path ends at LoginActivity and success ends at MainActivity.
	 */
	public void autoLogin(String account,String password) {
		
		
		final String username_login = account;
		final String password_login = password;
		
		
		if (username_login == null || username_login.length() <= 0 ||
			password_login == null || password_login.length() <= 0 ) {
			openLoginActivity();
			return ;
		} 
		
		ActivityToolkit.getInstance().showLoadingDialog();
		
		RequestParams params = new RequestParams();
		params.put("username", username_login);
		params.put("password", password_login);
		String jsessionid = "";
		PBHttpHelper.post(UserDataManager.API_PATH+"user/login;jsessionid="+jsessionid, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String data) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				
					try {
						JSONObject obj = new JSONObject(data);
						boolean success = obj.optBoolean("success");
						if (!success) {
							openLoginActivity();
							return ;
						} 
						
						int errorCode = obj.optInt("errorCode");
						if (errorCode == 1) {
							ActivityToolkit.getInstance().autoLogin();
							return ;
						}
						
						
						// The login name and password are written into the first data object
						// before the whole reply is saved, so the stored user info includes them.
						// loadUserData then reads the saved data back.
						JSONArray dataArray = obj.optJSONArray("data");
						JSONObject dataObj = dataArray.optJSONObject(0);
						
						dataObj.put("username_login",username_login);
						dataObj.put("password_login", password_login);
						
							
						UserDataManager.getInstance().saveUserInfoToLocalFile(obj.toString());
						UserDataManager.getInstance().loadUserData();
						

					} catch (Exception e) {
						// 应答无法解析或没有用户数据：不进入主页，回到登录页
						e.printStackTrace();
						openLoginActivity();
						return ;
					}
					
				
				// Reached only when the try block did not return, meaning the user data was saved.
				RegistActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						openMainActivity();
					}
				});

				
			}
			
			@Override
			public void onFailure(Throwable e) {
				ActivityToolkit.getInstance().hideLoadingDialog();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
				RegistActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						openLoginActivity();
					}
				});

			}
		});
		
		
	}

	/**
	 * Both open helpers finish this activity after starting the next screen, so pressing back does
	 * not return to the form.
	 */
	public void openLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	public void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
}
