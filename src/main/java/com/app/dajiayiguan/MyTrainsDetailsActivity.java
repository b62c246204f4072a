/*
 * Shows one training's status and action buttons for the current user. onCreate reads the
 * training's details from the intent extras and calls refreshUIByUserStatus. onResume repeats that
 * call, so the screen is redrawn whenever it returns to the front. refreshUIByUserStatus picks the
 * status icon, the four image buttons' images and enabled state, and the cancel button's
 * visibility from user_status, with status 3 taking priority. It then attaches listeners that open
 * other screens with the stored values. onCancelBtnClick posts a cancel request and closes the
 * screen once the user confirms success.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class MyTrainsDetailsActivity extends BaseActivity {
	
	/**
	 * These are static, so they survive across instances; when an intent has no extras, the values
	 * left by an earlier instance, or the defaults 1 and -1, drive the display.
	 */
	public static int user_status = 1;
	public static int status = -1;

	
	TextView mNameView;
	ImageView mStatusView;
	ImageView mSignUpView;
	ImageView mDatumView;
	ImageView mSurveyView;
	ImageView mScoreView;
	Button mCancelButton;
	
	
	
	
	/**
	 * Filled from the intent extras and forwarded by the click listeners; each stays null when the
	 * intent has no extras.
	 */
	String trainNo = null;
	String baiduCoordinateX = null;
	String baiduCoordinateY = null;
	String certificateHref = null;
	String trainHref = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(0, 0);
		p.width   = ViewGroup.LayoutParams.FILL_PARENT;
		p.height  = ViewGroup.LayoutParams.FILL_PARENT;

		View v = View.inflate(this, R.layout.activity_my_train_details, null);
		this.mContentLayout.addView(v, p);
		 
		mTitleView.setText("培训助手");  
		
		// The views must be looked up before refreshUIByUserStatus runs, because it uses all of
		// them.
		mStatusView = (ImageView) v.findViewById(R.id.imageView5);
		mSignUpView  = (ImageView) v.findViewById(R.id.imageView1);
		mDatumView  = (ImageView) v.findViewById(R.id.ImageView01);
		mSurveyView  = (ImageView) v.findViewById(R.id.ImageView02);
		mScoreView  = (ImageView) v.findViewById(R.id.ImageView03);	
		mCancelButton  = (Button) v.findViewById(R.id.button2);	
		
		
		// Without extras, mNameView is never looked up, so the title is neither set nor clickable.
		if (this.getIntent().getExtras() != null) {
			trainHref = (String) this.getIntent().getExtras().get("trainHref");
			
			
			mNameView = (TextView) v.findViewById(R.id.textView4);
			String title = (String) this.getIntent().getExtras().get("title");
			mNameView.setText(title);	
			// A title tap opens the training introduction only when a trainHref was supplied.
			mNameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (MyTrainsDetailsActivity.this.trainHref != null) {
						Intent i = new Intent(currentActivity, TrainsIntroduceActivity.class);
						i.putExtra("trainHref", MyTrainsDetailsActivity.this.trainHref);
						startActivity(i);
					}
				}
			});
			

			
			
			// Both status extras are cast to Integer, so the caller must put them as int values.
			user_status = (Integer) this.getIntent().getExtras().get("user_status");
			status = (Integer) this.getIntent().getExtras().get("status");
			trainNo = (String) this.getIntent().getExtras().get("trainNo");
			baiduCoordinateX = (String) this.getIntent().getExtras().get("baiduCoordinateX");
			baiduCoordinateY = (String) this.getIntent().getExtras().get("baiduCoordinateY");
			certificateHref = (String) this.getIntent().getExtras().get("certificateHref");
		}	
		
		// onResume runs right after onCreate, so on first display this state is applied twice.
		refreshUIByUserStatus(user_status);




	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		refreshUIByUserStatus(user_status);		
	}
	
	
	
	/**
	 * The parameter shadows the static field of the same name, while status is read from the
	 * static field. Values outside 1 to 5 match no branch and leave the layout's default images
	 * and enabled states, and the status-3 check and the listeners still apply.
	 */
	public void refreshUIByUserStatus(int user_status) {
		
		if (user_status == 1) {
			// 培训报名，审核中
			mStatusView.setImageResource(R.drawable.icon_sign_in);
			
			// Under review, every action is disabled, and this is the only branch that shows the
			// cancel button.
			mSignUpView.setImageResource(R.drawable.btn_train_sign_up_1);	
			mSignUpView.setEnabled(false);
			mDatumView.setImageResource(R.drawable.btn_train_source_1);
			mDatumView.setEnabled(false);
			mSurveyView.setImageResource(R.drawable.btn_train_survey_1);
			mSurveyView.setEnabled(false);
			mScoreView.setImageResource(R.drawable.btn_my_score_1);			
			mScoreView.setEnabled(false);
			
			
			mCancelButton.setVisibility(View.VISIBLE);			
		}
		else if (user_status == 2) {
			// 已审核
			mStatusView.setImageResource(R.drawable.icon_confirm);
			
			// Once approved, sign-up is the only enabled action.
			mSignUpView.setImageResource(R.drawable.btn_train_sign_up);	
			mSignUpView.setEnabled(true);
			mDatumView.setImageResource(R.drawable.btn_train_source_1);
			mDatumView.setEnabled(false);
			mSurveyView.setImageResource(R.drawable.btn_train_survey_1);
			mSurveyView.setEnabled(false);
			mScoreView.setImageResource(R.drawable.btn_my_score_1);			
			mScoreView.setEnabled(false);
			
			mCancelButton.setVisibility(View.GONE);
			
			// For an approved user, status 3 undoes the approved layout, and all four actions are
			// disabled again.
			if (status == 3) {
				// 在列表里，标为已结束
				mStatusView.setImageResource(R.drawable.icon_end);
				
				mSignUpView.setImageResource(R.drawable.btn_train_sign_up_1);	
				mSignUpView.setEnabled(false);
				mDatumView.setImageResource(R.drawable.btn_train_source_1);
				mDatumView.setEnabled(false);
				mSurveyView.setImageResource(R.drawable.btn_train_survey_1);
				mSurveyView.setEnabled(false);
				mScoreView.setImageResource(R.drawable.btn_my_score_1);			
				mScoreView.setEnabled(false);
				
				mCancelButton.setVisibility(View.GONE);
			}
			
		}
		else if (user_status == 3) {
			// 已拒绝


			mStatusView.setImageResource(R.drawable.icon_refuse);	
			mSignUpView.setImageResource(R.drawable.btn_train_sign_up_1);	
			mSignUpView.setEnabled(false);
			mDatumView.setImageResource(R.drawable.btn_train_source_1);
			mDatumView.setEnabled(false);
			mSurveyView.setImageResource(R.drawable.btn_train_survey_1);
			mSurveyView.setEnabled(false);
			mScoreView.setImageResource(R.drawable.btn_my_score_1);			
			mScoreView.setEnabled(false);
			
			mCancelButton.setVisibility(View.GONE);
			
		}
		else if (user_status == 4) {
			// 培训中
			mStatusView.setImageResource(R.drawable.icon_sign_up);
			
			// During training, sign-up is disabled while materials, survey and certificate are
			// enabled.
			mSignUpView.setImageResource(R.drawable.btn_train_sign_up_1);	
			mSignUpView.setEnabled(false);
			mDatumView.setImageResource(R.drawable.btn_train_source);
			mDatumView.setEnabled(true);
			mSurveyView.setImageResource(R.drawable.btn_train_survey);
			mSurveyView.setEnabled(true);
			mScoreView.setImageResource(R.drawable.btn_my_score);			
			mScoreView.setEnabled(true);
			
			mCancelButton.setVisibility(View.GONE);		
		}
		else if (user_status == 5) {
			// 已结束
			mStatusView.setImageResource(R.drawable.icon_end);
			// Finished trainings keep the same enabled actions as trainings in progress; only the
			// status icon differs.
			mSignUpView.setImageResource(R.drawable.btn_train_sign_up_1);	
			mSignUpView.setEnabled(false);
			mDatumView.setImageResource(R.drawable.btn_train_source);
			mDatumView.setEnabled(true);
			mSurveyView.setImageResource(R.drawable.btn_train_survey);
			mSurveyView.setEnabled(true);
			mScoreView.setImageResource(R.drawable.btn_my_score);			
			mScoreView.setEnabled(true);
			
			mCancelButton.setVisibility(View.GONE);	
			
		}
		
		
		// status 3 forces the end icon whatever user_status is; for example, user_status 4 with
		// status 3 shows the end icon but keeps materials, survey and certificate enabled.
		if (status == 3) {
			mStatusView.setImageResource(R.drawable.icon_end);
		}		
		
		
		// Listeners are set again on every refresh, replacing the earlier ones; a view disabled
		// above does not deliver taps to its listener.
		mSignUpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(currentActivity, SignUpActivity.class);
				// The training number and map coordinates are passed on as they were received and
				// may be null.
				i.putExtra("trainNo", MyTrainsDetailsActivity.this.trainNo);
				i.putExtra("baiduCoordinateX", MyTrainsDetailsActivity.this.baiduCoordinateX);
				i.putExtra("baiduCoordinateY", MyTrainsDetailsActivity.this.baiduCoordinateY);
				
				startActivity(i);
			}
		});
		
		mDatumView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(currentActivity, DatumActivity.class);
				i.putExtra("trainNo", MyTrainsDetailsActivity.this.trainNo);
				ActivityToolkit.getInstance().logDebug("trainNo:"+MyTrainsDetailsActivity.this.trainNo);
				startActivity(i);
			}
		});
		
		mSurveyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(currentActivity, SurveyActivity.class);
				i.putExtra("trainNo", MyTrainsDetailsActivity.this.trainNo);
				startActivity(i);
			}
		});

		mScoreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the certificate screen with the stored certificateHref, which is null when
				// the intent had no extras.
				Intent i = new Intent(currentActivity, CertificationActivity.class);
				i.putExtra("certificateHref", MyTrainsDetailsActivity.this.certificateHref);
				startActivity(i);
			}
		});
		
	}	
	
	public void onItemClicked(View v) {
		

	}
	
	public void onCancelBtnClick(View v) {
		ActivityToolkit.getInstance().showLoadingDialog();
		final RequestParams params = new RequestParams();
    	String jsessionid = UserDataManager.getInstance().getSessionID();
    	// The endpoint name is used as spelled, and the session id rides in the path as in the
    	// other requests.
    	final String path = UserDataManager.API_PATH + "train/cancle_train;jsessionid=" + jsessionid;
		// The training number is sent as train_no; it is null when the intent had no extras.
		params.put("train_no", trainNo);
        PBHttpHelper.post(path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String data) {
	            ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					// An unsuccessful reply shows a retry prompt and keeps the screen open.
					if (!success) {
						ActivityToolkit.showCustomDialog(MyTrainsDetailsActivity.this, "提示", "取消报名失败,请重试", "确定", null, null);
						return;
					}
					int errorCode = obj.optInt("errorCode");
					// errorCode 1 starts autoLogin and shows no result dialog.
					if (errorCode == 1) {
						ActivityToolkit.getInstance().autoLogin();
						return;
					}
					// The screen closes only when the user taps the confirm button of the success
					// dialog.
					ActivityToolkit.showCustomDialog(MyTrainsDetailsActivity.this, "提示", "取消报名成功", "确定", null , new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							MyTrainsDetailsActivity.this.finish();
						}
					});
				}
				catch (Exception e) {
					// Malformed JSON is only logged; the loading dialog was already hidden above.
					e.printStackTrace();
				}
		    }
            public void onFailure(Throwable e) {
                ActivityToolkit.getInstance().hideLoadingDialog();
                ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
             }
        });
		
	}
	
}
