/*
 * Displays one feedback entry sent from a FeedBackActivity row. textView1 gets the "title" extra
 * and textView2 gets the "content" extra, below a fixed title-bar text.
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FeedBackDetailsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		
		View v = View.inflate(this, R.layout.activity_feedback_detais, null);
		mContentLayout.addView(v, params);
		
		mTitleView.setText("意见反馈");
		
		Bundle bundle = getIntent().getExtras();
		
		// Without extras, both text views keep whatever text the layout defines.
		if (bundle != null) {
			String title = (String)bundle.get("title");
			String content = (String)bundle.get("content");
			
			TextView textView1 = (TextView)mContentLayout.findViewById(R.id.textView1);
			textView1.setText(title);
			
			TextView textView2 = (TextView)mContentLayout.findViewById(R.id.textView2);
			textView2.setText(content);
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
}
