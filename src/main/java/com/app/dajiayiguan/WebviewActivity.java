/*
 * Opens the "url" intent extra in an embedded WebView. By default the app's session id is inserted
 * as ";jsessionid=" before the query so the page shares the login. When the "share" extra is "1",
 * a share button shares the URL and then reports the share with the survey number. Other extras
 * control the title, whether the session id is inserted ("nosession") and which URL is loaded
 * ("mode").
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

public class WebviewActivity extends BaseActivity {
    WebView webView;
    String url = null;
    String urlWithSession = null;
    /**
     * Static, so requestHttp posts the survey number from the most recently created instance.
     */
    public static String surveyNo = null;
    /**
     * Stays "" when the "mode" extra is absent, because the exception from toString on null is
     * caught.
     */
    private String mode="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        View v = View.inflate(this, R.layout.activity_survey_introduce, null);
        mContentLayout.addView(v, params);
        try {
            // get plus toString accepts "mode" as either an integer or a string, so both 0 and "0"
            // count as "0".
            mode= this.getIntent().getExtras().get("mode").toString();
        } catch (Exception e) {
        }
        String title = (String) this.getIntent().getExtras().get("title");
        if (title != null)
            mTitleView.setText(title);

        String shareFlag =(String) this.getIntent().getExtras().get("share");
        // The casts require "title", "share", "nosession", "url" and "surveyNo", when present, to
        // be strings. The share button appears only for exactly "1".
        if(shareFlag!=null && shareFlag.equals("1")) {
            setRightButtonVisible(true);
            setRightButtonIcon(R.drawable.btn_share);
        }
        String sessionFlag =(String) this.getIntent().getExtras().get("nosession");

        url = (String) this.getIntent().getExtras().get("url");
        urlWithSession = url;
        // Any "nosession" value, even an empty one, suppresses the session id.
        if(url != null && url.length() > 0 && sessionFlag == null)
        {
            String jsessionid = UserDataManager.getInstance().getSessionID();
            // jsessionid 需插在查询参数之前
            int idx =  url.indexOf("?");
            if(idx > -1)
                urlWithSession = url.substring(0, idx) + ";jsessionid=" + jsessionid + url.substring(idx);
            else
                urlWithSession = url + ";jsessionid=" + jsessionid;
        }
        surveyNo = (String) this.getIntent().getExtras().get("surveyNo");
        webView = ((WebView) this.findViewById(R.id.webView1));
        // Every navigation is loaded in this WebView, and returning true marks it as handled, so
        // links stay in the app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setSaveFormData(true);
        ws.setSupportZoom(true);


        // mode "0" loads the plain url; any other mode, including none, loads urlWithSession. With
        // "nosession" set, the two are equal.
        if(mode.length()>0 && mode.equals("0")) {
            webView.loadUrl(url);
        }
        else{
            webView.loadUrl(urlWithSession);
        }
    }

    @Override
    public void onRightButtonClicked()
    {
        // In mode "0" the text from the first ";" up to the following "?" is removed:
        // "h/p;x=1?a=2" becomes "h/p?a=2", and with no "?" it becomes "h/p". Other modes share url
        // as given, which never holds the inserted session.
        if(mode.equals("0")) {
            int idx = url.indexOf(";");
            if(idx > -1){
                int q = url.indexOf("?", idx);
                showShare(url.substring(0,idx) + (q > -1 ? url.substring(q) : ""));
            }
            else{
                showShare(url);
            }
        }
        else {
            showShare(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * An empty URL returns at once, so nothing is shared or reported. requestHttp runs as soon as
     * show returns; nothing here waits for the share to finish.
     */
    private void showShare(String shareUrl) {
        if(shareUrl == null || shareUrl.length() == 0) return;

        ShareSDK.initSDK(this);
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle(getString(R.string.share));
        // text是分享文本
        oks.setText(mTitleView.getText() + "链接："+shareUrl);
        // imagePath是图片的本地路径
        ActivityToolkit.getInstance().copyIconToSDCard();
        // Built from getSDCardStoragePath, so this also creates the resource directory when it is
        // missing.
        String imgPath = UserDataManager.getInstance().getSDCardStoragePath() + "/icon.png";
        oks.setImagePath(imgPath);

        oks.setUrl(shareUrl);

        // 启动分享GUI
        ActivityToolkit.getInstance().logDebug("shareUrl:"+shareUrl);
        oks.show(this);

        requestHttp();
    }
    /**
     * Posts surveyNo, which is null when the extra was absent, to the same endpoint as
     * UserDataManager.postShareSurveyEvent. errorCode 1 triggers autoLogin; every other result and
     * every failure is ignored.
     */
    public void requestHttp(){
        RequestParams params = new RequestParams();
        params.put("survey_no", surveyNo);
        String api ="survey/survey_user";
        String jsessionid = UserDataManager.getInstance().getSessionID();

        PBHttpHelper.post(UserDataManager.API_PATH + api+";jsessionid="+jsessionid, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String data) {
                ActivityToolkit.getInstance().hideLoadingDialog();
                JSONObject obj = null;
                try {
                    obj = new JSONObject(data);
                } catch (Exception e) {
                    return;
                }

                try{
                    boolean success = obj.optBoolean("success");
                    if(success) {
                        int errorCode = obj.optInt("errorCode");
                        switch(errorCode)
                        {
                            case 1: {
                                ActivityToolkit.getInstance().autoLogin();
                                return;
                            }
                        }
                    }
                }
                catch(Exception e){
                }
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }


}
