/*
 * Displays an electronic credit certificate page in a WebView inside the BaseActivity frame. The
 * certificateHref extra has the current session id spliced in as a jsessionid path parameter. The
 * URL is then logged with that id masked. Links followed inside the page load in the same WebView.
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CertificationActivity extends BaseActivity {

	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ViewGroup.LayoutParams fp = new ViewGroup.LayoutParams(0,0);
		fp.width = ViewGroup.LayoutParams.FILL_PARENT;
		fp.height = ViewGroup.LayoutParams.FILL_PARENT;

		View contentView = View.inflate(this,R.layout.activity_certification, null);
		mContentLayout.addView(contentView, fp);

		mTitleView.setText("电子学分");
		
		String jsessionid = UserDataManager.getInstance().getSessionID();
		
		// The session id goes into the path, in front of any query string
		String certificateHref = (String) this.getIntent().getExtras().get("certificateHref");
		// Example: with session id S, "a/b?x=1" becomes "a/b;jsessionid=S?x=1", and a URL without
		// '?' gets the parameter appended at its end.
		int idx = certificateHref.indexOf("?");
		if (idx > -1)
			certificateHref = certificateHref.substring(0, idx) + ";jsessionid=" + jsessionid + certificateHref.substring(idx);
		else
			certificateHref += ";jsessionid=" + jsessionid; 

		ActivityToolkit.getInstance().logDebug("certificateHref:"
				+ (jsessionid != null && jsessionid.length() > 0 ? certificateHref.replace(jsessionid, "***") : certificateHref));
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Loading the URL here and returning true keeps navigation inside this WebView
				// instead of handing it to another app.
				return true;
			}
		});

		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setSaveFormData(true);
		ws.setSupportZoom(true);
		webView.loadUrl(certificateHref);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
