/*
 * Shows the support phone number and email taken from the login data inside the base activity's
 * content area. Button taps either ask for confirmation and then call that number, or hand off to
 * the toolkit's support-email action.
 */
package com.app.dajiayiguan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ServiceActivity extends BaseActivity {

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflated layout is added to the base activity's mContentLayout with width and height
		// both set to fill the parent.
		ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(0, 0);
		mLayoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
		mLayoutParams.height = ViewGroup.LayoutParams.FILL_PARENT;
		View v = View.inflate(this, R.layout.activity_service, null);
		mContentLayout.addView(v, mLayoutParams);
		TextView tPhone = (TextView)findViewById(R.id.textView4);
		TextView tEmail = (TextView)findViewById(R.id.TextView06);
		
		// optString returns an empty string when the key is absent, so the label is then shown
		// with nothing after it.
		tPhone.setText("客服电话: " + UserDataManager.getInstance().getLoginData().optString("sys_phone"));
		tEmail.setText("联系邮箱: " + UserDataManager.getInstance().getLoginData().optString("sys_email"));
		
		mTitleView.setText("客服电话");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * 点击事件实现
	 * @param view
	 */
	public void onItemBtnClick(View view) {
		if(view.getId() == R.id.button1) {
			final String telnum = UserDataManager.getInstance().getLoginData().optString("sys_phone");
			
			ActivityToolkit.getInstance().showDialog("提示", "即将拨打:" + telnum, "拨打", "取消", new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Tag 1 marks the dialog's confirm ("拨打") button. ACTION_CALL places the call
					// without opening the dialer first, which Android allows only with the
					// CALL_PHONE permission.
					if((Integer)v.getTag() == 1) {
						Intent intentPhone = new Intent( Intent.ACTION_CALL, Uri.parse("tel:"+telnum));
						startActivity(intentPhone);
					}
				}
			});
			
		} else if (view.getId() == R.id.Button01) {
			// 发送邮件
			ActivityToolkit.getInstance().writeEmailToSupport();
		}
	}
}
