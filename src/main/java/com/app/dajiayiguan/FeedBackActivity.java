/*
 * Shows a list of common questions fetched from the server and lets the user submit new feedback
 * text. onCreate builds a ListView into relativeLayout2 and calls requestFeedBack(0). The response
 * array is moved to the UI thread, turned into title/content maps appended to _itemArray, and then
 * the adapter is notified. Tapping a row opens FeedBackDetailsActivity with that row's title and
 * content, and the right title-bar button opens the user's own feedback page in a web view.
 */
package com.app.dajiayiguan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {

	FeedBackAdapter mFeedBackAdapter = null;

	/**
	 * The adapter reads the outer _itemArray directly, so its row count follows that list and
	 * notifyDataSetChanged must follow every change to it. getItem and getItemId return
	 * placeholders and are not used for row data.
	 */
	class FeedBackAdapter extends BaseAdapter {

		private Context mContext;

		public FeedBackAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return _itemArray.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are inflated once and then reused. The ItemViewCache stored as the tag
			// saves a findViewById on every rebind.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.layout_feedback_item, null);
				ItemViewCache viewCache = new ItemViewCache();

				viewCache.mTextView1 = (TextView) convertView
						.findViewById(R.id.textView1);
				convertView.setTag(viewCache);
			}

			ItemViewCache cache = (ItemViewCache) convertView.getTag();

			Map<String, Object> dic = _itemArray.get(position);
			final String title = (String) dic.get("title");
			final String content = (String) dic.get("content");

			cache.mTextView1.setText(title);

			// The listener is replaced on every bind, so a recycled row opens the item at its
			// current position rather than the one it was created for.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(currentActivity,
							FeedBackDetailsActivity.class);
					intent.putExtra("title", title);
					intent.putExtra("content", content);
					startActivity(intent);
				}
			});

			return convertView;
		}

		private class ItemViewCache {
			public TextView mTextView1;
		}

	}

	/**
	 * The list only grows: dealRequestFeedBack appends to it, and nothing in this class removes
	 * entries.
	 */
	ArrayList<Map<String, Object>> _itemArray = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		View v = View.inflate(this, R.layout.activity_feedback, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("意见反馈");

		// The list is created in code and added with the same MATCH_PARENT params used for the
		// inflated layout.
		ListView listView = new ListView(this);

		mFeedBackAdapter = new FeedBackAdapter(this);
		listView.setAdapter(mFeedBackAdapter);

		RelativeLayout feedback_view = (RelativeLayout) mContentLayout
				.findViewById(R.id.relativeLayout2);
		feedback_view.addView(listView, params);

		listView.setBackgroundColor(0xfff7f7f7);
		listView.setDivider(null);
		listView.setDividerHeight(0);

		this.setRightButtonVisible(true);
		mRightImageView.setImageResource(R.drawable.icon_my_feedback);
		mTextRightView.setVisibility(View.GONE);

		// Only the first page is ever requested.
		requestFeedBack(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onRightButtonClicked() {// 我的反馈

		Intent intent = new Intent(this, WebviewActivity.class);
		intent.putExtra("title", "我的反馈");
		intent.putExtra("url", UserDataManager.SERVER_PATH
				+ "medical/phone/sug/sg");
		startActivity(intent);
	}

	public void onSubmitBtnClicked(View v) {// 提交

		RequestParams params = new RequestParams();
		// The session id goes into the URL path as a ";jsessionid=" segment, not into the form
		// parameters.
		String jsessionid = UserDataManager.getInstance().getSessionID();
		final EditText editText = (EditText) mContentLayout
				.findViewById(R.id.editText1);
		String content = editText.getText().toString();

		// An EditText's text string is never null, so in practice only an empty string stops the
		// request. Text made only of spaces is still sent.
		if (content == null || content.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "内容不能为空", "确定",
					null, null);
			return;
		}

		params.put("content", content);

		// The loading dialog is hidden first thing in both onSuccess and onFailure, so every
		// outcome clears it.
		ActivityToolkit.getInstance().showLoadingDialog();
		PBHttpHelper.post(UserDataManager.API_PATH
				+ "suggestion/newSuggestion;jsessionid=" + jsessionid, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String data) {

						ActivityToolkit.getInstance().hideLoadingDialog();
						try {
							JSONObject obj = new JSONObject(data);

							boolean success = obj.optBoolean("success");
							// There are three outcomes. Success with errorCode 1 triggers
							// autoLogin and keeps the typed text. Any other success clears the box
							// and shows a thank-you dialog. Success false shows the server's
							// errorMsg. Unparseable data ends in the catch with the network toast.
							if (success) {
								int errorCode = obj.optInt("errorCode");
								if (errorCode == 1) {
									ActivityToolkit.getInstance().autoLogin();
								} else {

									editText.setText("");
									currentActivity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											ActivityToolkit
													.getInstance()
													.showDialog(
															"提示",
															"我们已经收到您的反馈，感谢您的使用",
															"确定", null, null);
										}
									});

								}
							} else {
								ActivityToolkit.getInstance().showDialogInUIThread("提示",
										obj.optString("errorMsg"), "确定", null, null);
							}

						} catch (Exception e) {
							e.printStackTrace();
							ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
						}

					}

					@Override
					public void onFailure(Throwable e) {
						ActivityToolkit.getInstance().hideLoadingDialog();
						e.printStackTrace();
						ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
					}

				});

	}

	/**
	 * page is sent as a string, so 0 becomes "0". A response with success false, errorCode 1, or a
	 * missing or empty data array leaves the list unchanged and shows no message.
	 */
	private void requestFeedBack(int page) {// 获取常见问题

		RequestParams params = new RequestParams();
		String jsessionid = UserDataManager.getInstance().getSessionID();

		params.put("page_number", "" + page);

		PBHttpHelper.post(UserDataManager.API_PATH
				+ "suggestion/get_com_suggestion;jsessionid=" + jsessionid,
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String data) {

						try {
							JSONObject obj = new JSONObject(data);

							boolean success = obj.optBoolean("success");
							if (success) {
								int errorCode = obj.optInt("errorCode");
								if (errorCode == 1) {
									ActivityToolkit.getInstance().autoLogin();
								} else {

									final JSONArray dataArray = obj
											.optJSONArray("data");

									// The response is parsed on the callback thread, but
									// _itemArray is changed only inside runOnUiThread, because the
									// adapter reads it during layout.
									if (dataArray != null
											&& dataArray.length() != 0) {

										currentActivity
												.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														dealRequestFeedBack(dataArray);
													}
												});

									}

								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFailure(Throwable e) {
						e.printStackTrace();
						ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
					}

				});

	}

	/**
	 * Each call numbers titles from 1 by array position, so a title "Login" at index 0 becomes "1.
	 * Login". A missing title or content becomes an empty string through optString.
	 */
	private void dealRequestFeedBack(JSONArray array) {

		if (array == null || array.length() == 0) {
			return;
		}

		for (int i = 0; i < array.length(); i++) {

			JSONObject item = array.optJSONObject(i);
			String title = item.optString("title");
			String content = item.optString("content");

			Map<String, Object> dic = new HashMap<String, Object>();

			dic.put("title", (i + 1) + ". " + title);
			dic.put("content", content);

			_itemArray.add(dic);
		}

		mFeedBackAdapter.notifyDataSetChanged();
	}

}
