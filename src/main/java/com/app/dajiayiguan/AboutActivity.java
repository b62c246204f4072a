/*
 * Shows a fixed about screen inside the shared BaseActivity frame by inflating its layout to fill
 * mContentLayout and setting the title text.
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ViewGroup.LayoutParams fp = new ViewGroup.LayoutParams(0, 0); 
        fp.width = ViewGroup.LayoutParams.FILL_PARENT;
        fp.height = ViewGroup.LayoutParams.FILL_PARENT;
        
        View contentView = View.inflate(this, R.layout.activity_about, null);
        mContentLayout.addView(contentView, fp);
        
        mTitleView.setText("关于");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
