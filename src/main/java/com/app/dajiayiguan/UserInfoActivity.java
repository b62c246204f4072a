/*
 * Shows another user's profile. It reads an integer "id" from the launching intent, posts it with
 * the stored session id to user/get_user, and fills four text views and a sex-dependent avatar
 * from the first record of the response. The response is parsed in the network callback, and view
 * changes are posted to the UI thread.
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both dimensions are set to MATCH_PARENT so the inflated layout fills mContentLayout.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        View v = View.inflate(this, R.layout.activity_userinfo, null);
        mContentLayout.addView(v, params);

        mTitleView.setText("详细资料");

        textView3 = (TextView)mContentLayout.findViewById(R.id.textView3);
        TextView05 = (TextView)mContentLayout.findViewById(R.id.TextView05);
        textView4 = (TextView)mContentLayout.findViewById(R.id.textView4);
        TextView06 = (TextView)mContentLayout.findViewById(R.id.TextView06);
        imageView4 = (ImageView)mContentLayout.findViewById(R.id.imageView4);

        // The intent must carry extras; a missing "id" key reads as 0 and is still requested as
        // uid "0".
        int uid = this.getIntent().getExtras().getInt("id");
        requestUserInfo(uid + "");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    TextView textView3 = null;
    TextView TextView05 = null;
    TextView textView4 = null;
    TextView TextView06= null;
    ImageView imageView4= null;

    public void requestUserInfo(String uid)
    {
        // A uid built from an int is never empty, so this guard only matters for other callers.
        if(uid == null || uid.length() == 0) return;

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        String jsessionid = UserDataManager.getInstance().getSessionID();

        PBHttpHelper.post(UserDataManager.API_PATH + "user/get_user" + ";jsessionid=" + jsessionid, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String data) {
                // The loading dialog is hidden on every outcome, both here and in onFailure.
                ActivityToolkit.getInstance().hideLoadingDialog();

                try {
                    JSONObject obj = new JSONObject(data);
                    boolean success = obj.optBoolean("success");
                    // On a failure response errorMsg is shown in a dialog when it is non-empty,
                    // and the views keep their layout text.
                    if(!success) {
                        final String errorMsg = obj.optString("errorMsg");
                        if (errorMsg != null && errorMsg.length() > 0)
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, null);
                                }
                            });
                        return;
                    }

                    // errorCode 1 means re-login through autoLogin, with no display update.
                    int errorCode = obj.optInt("errorCode");
                    switch(errorCode)
                    {
                        case 1: {
                            ActivityToolkit.getInstance().autoLogin();
                            return;
                        }
                    }


                    JSONArray dataAry = obj.optJSONArray("data");
                    JSONObject dataObj = dataAry.optJSONObject(0);

                    // validateValue keeps the literal text "null" from reaching the screen.
                    final String realname =validateValue( dataObj.optString("realname"));
                    final String hospital = validateValue(dataObj.optString("hospital"));
                    final String deparmentStr = validateValue(dataObj.optString("deparmentStr"));
                    final String titleStr = validateValue( dataObj.optString("titleStr"));
                    // sex 1 selects pic_header; any other value, including 0 for a missing key,
                    // selects pic_header1.
                    final int sex = dataObj.optInt("sex");
                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView3.setText("姓名："+realname);
                            TextView05.setText("医院："+hospital);
                            textView4.setText(deparmentStr);
                            TextView06.setText(titleStr);
                            imageView4.setImageResource(sex==1?R.drawable.pic_header:R.drawable.pic_header1);
                        }
                    });
                } catch (Exception e) {
                    // A missing "data" array or any other error is printed, and the screen keeps
                    // its layout text.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                ActivityToolkit.getInstance().hideLoadingDialog();
                ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
                error.printStackTrace();
            }
        });
    }

    /**
     * Returns "" for null or exactly "null" and returns anything else unchanged; the check is
     * case-sensitive, so "Null" is kept.
     */
    public String validateValue(String v){
        if(v!=null && !v.equals("null")){
            return v;
        }
        else{
            return "";
        }
    }
}
