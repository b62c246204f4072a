/*
 * Shows the training page named by the "trainHref" extra in a WebView under the BaseActivity
 * title, with JavaScript, saved form data and zoom on. Every navigation stays inside the view, and
 * caching is off. When the activity stops, it clears the view's cache, history and form data and
 * deletes two WebView database files.
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TrainsIntroduceActivity extends BaseActivity {
	WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
	    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
	    View v = View.inflate(this, R.layout.activity_train_introduce, null);
	    this.mContentLayout.addView(v, params);
		
	    mTitleView.setText("培训介绍");
	    String trainHref = (String) this.getIntent().getExtras().get(
				"trainHref");
	    
	    ActivityToolkit.getInstance().logDebug("trainHref:" + trainHref);
	    
		webView = (WebView) this.findViewById(R.id.webView1);
		   webView.setWebViewClient(new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		     // Loading the URL here and returning true keeps followed links in this WebView
		     // instead of handing them to another app.
		     view.loadUrl(url);
		     return true;
		    }
		   });
		   WebSettings ws = webView.getSettings();
		   ws.setJavaScriptEnabled(true); 
		   ws.setSaveFormData(true); 
		   ws.setSupportZoom(true);

    
		   // The cache is cleared and LOAD_NO_CACHE set before loading, so each visit fetches the
		   // page again.
		   webView.clearCache(true);
		   webView.destroyDrawingCache();
		   webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		   webView.loadUrl(trainHref);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onStop() {
		super.onStop();
		
		webView .clearCache(true);
        webView .clearHistory();
        webView .clearFormData();
        this.deleteDatabase("webview.db");
        this.deleteDatabase("webviewCache.db");
	}
	
	
}
