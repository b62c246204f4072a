/*
 * Shows a paged list of consultation experts fetched from the server, optionally filtered by a
 * train number passed in the launching intent and by a department picked from the sub-menu.
 * requestExpertList posts the filters and page number, and dealRequestExpertList then turns the
 * returned JSON array into row maps appended to the shared _itemArray on the UI thread. A full
 * page gets a trailing "more" row, and tapping it requests currentPage + 1. ExpertAdapter renders
 * expert rows and the "more" row from _itemArray, and tapping an expert opens its fileHref page in
 * WebviewActivity.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsultationDoctorActivity extends BaseActivity {

	private static final int START_PAGE = 1;
	/**
	 * Page size that signals more data may exist: a page returning at least this many entries gets
	 * a "more" row.
	 */
	private static final int PAGE_MAX_NUM = 20;

	/**
	 * Backing list for the adapter; each map is either an expert (more=false plus its fields) or a
	 * lone "more" marker (more=true).
	 */
	ArrayList<Map<String, Object>> _itemArray = new ArrayList<Map<String, Object>>();
	ExpertAdapter expertAdapter = null;
	/**
	 * -1 means no department filter is sent.
	 */
	protected int curDepartmentId = -1;
	/**
	 * Null or empty means no train_no filter is sent; filled from the "trainNo" intent extra and
	 * cleared by any sub-menu choice.
	 */
	protected String curTrainNo = null;

	/**
	 * Last page applied by dealRequestExpertList, used by the "more" row to pick the next page.
	 */
	private int currentPage = START_PAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		expertAdapter = new ExpertAdapter(this);
		ListView lv = new ListView(this);
		mContentLayout.addView(lv, params);
		lv.setAdapter(expertAdapter);

		lv.setBackgroundColor(0xfff7f7f7);
		lv.setDivider(null);
		lv.setDividerHeight(0);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			Object object = bundle.get("trainNo");
			if (object != null) {
				curTrainNo = (String) object;
			}
		}

		mTitleView.setText("会诊专家");
		requestExpertList(START_PAGE);
		initSubMenuView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onRightButtonClicked() {
		// Only VISIBLE and GONE are toggled; a sub-menu in any other visibility state is left
		// unchanged.
		if (view_subMenu != null) {
			if (view_subMenu.getVisibility() == View.VISIBLE) {
				closeSubMenu();
			} else if (view_subMenu.getVisibility() == View.GONE) {
				// 显示subMenu
				view_subMenu.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onClickSubMenuAllButton() {
		curTrainNo = null;
		curDepartmentId = -1;
		// The list is cleared before requesting page 1, so dealRequestExpertList appends to an
		// empty list.
		_itemArray.clear();
		expertAdapter.notifyDataSetChanged();
		requestExpertList(START_PAGE);
	}

	@Override
	protected void onClickSubMenuOfficeButton(int officeId) {
		curTrainNo = null;

		// Tapping the already selected department clears the train filter but does not reload the
		// list.
		if (officeId != curDepartmentId) {
			curDepartmentId = officeId;
			_itemArray.clear();
			expertAdapter.notifyDataSetChanged();
			requestExpertList(START_PAGE);
		}
	}

	private void requestExpertList(final int page) {
		if (page == 0) {
			_itemArray.clear();
		}
		RequestParams params = new RequestParams();
		if (curTrainNo != null && curTrainNo.length() > 0) {
			params.put("train_no", curTrainNo);
		}
		if (curDepartmentId != -1) {
			params.put("departmentId", "" + curDepartmentId);
		}
		params.put("page_number", "" + page);
		ActivityToolkit.getInstance().showLoadingDialog();

		String jsessionid = UserDataManager.getInstance().getSessionID();
		// The session id is appended as a ;jsessionid= path parameter rather than a cookie.
		String url = "expert/get_expert_list;jsessionid=";

		PBHttpHelper.post(UserDataManager.API_PATH + url + jsessionid,
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String data) {
						ActivityToolkit.getInstance().hideLoadingDialog();
						try {
							JSONObject obj = new JSONObject(data);
							boolean success = obj.optBoolean("success");
							// A reply whose success flag is false or missing is ignored after the
							// loading dialog closes, so the list stays as it was.
							if (success) {
								int errorCode = obj.optInt("errorCode");
								// errorCode 1 triggers autoLogin, and the list is not re-requested
								// here.
								if (errorCode == 1) {
									ActivityToolkit.getInstance().autoLogin();
								} else {
									final JSONArray dataArray = obj
											.optJSONArray("data");
									// Rows are handed to dealRequestExpertList on the UI thread,
									// where _itemArray and the adapter are changed together.
									currentActivity
											.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													dealRequestExpertList(page, dataArray);
												}
											});
								}
							}
						} catch (Exception e) {
							// Malformed JSON lands here and is reported with the same toast as a
							// network failure.
							e.printStackTrace();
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

	private void dealRequestExpertList(int curPage, JSONArray dataArray) {
		// Recorded even when dataArray is null, so a later "more" tap still advances from this
		// page.
		currentPage = curPage;
		if (dataArray != null) {
			ActivityToolkit.getInstance().logDebug(
					"dataarray.size: " + dataArray.length());
			// drop the trailing "more" entry before appending the next page
			if (curPage != START_PAGE && _itemArray.size() > 0) {
				_itemArray.remove(_itemArray.size() - 1);
			}
			// Example: page 1 returns 20 entries, giving 20 rows plus a "more" row (21 items).
			// Tapping "more" requests page 2, which returns 7 entries, so "more" is removed, 7
			// rows are added (27 items), and no new "more" row appears because 7 < 20.
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject dataObject = dataArray.optJSONObject(i);
				String realname = dataObject.optString("realname");
				String logoHref = dataObject.optString("logoHref");
				String fileHref = dataObject.optString("fileHref");
				String bak = dataObject.optString("bak");

				String hospital = dataObject.optString("hospital");
				String titleStr = dataObject.optString("titleStr");
				String departmentStr = dataObject.optString("departmentStr");

				Map<String, Object> dic = new HashMap<String, Object>();
				dic.put("realname", realname);
				dic.put("logoHref", logoHref);
				dic.put("fileHref", fileHref);
				dic.put("bak", bak);
				dic.put("more", false);

				dic.put("hospital", hospital);
				dic.put("titleStr", titleStr);
				dic.put("departmentStr", departmentStr);
				_itemArray.add(dic);
			}
			if (dataArray.length() >= PAGE_MAX_NUM) {
				Map<String, Object> dic = new HashMap<String, Object>();
				dic.put("more", true);
				_itemArray.add(dic);
			}
			expertAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Adapter over _itemArray with two row kinds, selected per position by the "more" flag.
	 */
	private class ExpertAdapter extends BaseAdapter {

		private Context mContext;

		public ExpertAdapter(Context context) {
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
			final Map<String, Object> dic = _itemArray.get(position);
			// Every map in _itemArray carries a "more" Boolean, so this unboxing does not meet a
			// missing key.
			boolean more = (Boolean) dic.get("more");
			if (convertView != null) {
				ItemViewCache cache = (ItemViewCache) convertView.getTag();
				// A recycled view of the other row kind has the wrong layout, so it is dropped and
				// a fresh one is inflated.
				if (cache.more != more) {
					convertView = null;
				}
			}
			if (convertView == null) {
				ItemViewCache viewCache = new ItemViewCache();
				if (more) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.layout_more, null);
				} else {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.layout_consultation_doctor, null);
					viewCache.mTextView1 = (TextView) convertView
							.findViewById(R.id.textView1);
					viewCache.mTextView2 = (TextView) convertView
							.findViewById(R.id.textView2);
					viewCache.mImageView1 = (ImageView) convertView
							.findViewById(R.id.imageView1);
				}

				viewCache.more = more;
				convertView.setTag(viewCache);
			}
			// Listeners are reattached on every bind because recycled views would otherwise keep
			// the previous position's handler.
			if (more) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestExpertList(currentPage + 1);
					}
				});
			} else {
				ItemViewCache cache = (ItemViewCache) convertView.getTag();
				cache.mTextView1.setText((String) dic.get("realname"));
				cache.mTextView2.setText((String) dic.get("hospital") + (String) dic.get("departmentStr") +  (String) dic.get("titleStr"));

				// The completion callback refreshes the whole list, so visible rows rebind once
				// the 200x200 logo is available.
				setDownloadPic((String) dic.get("logoHref"), cache.mImageView1,
						200, 200, new Runnable() {
							@Override
							public void run() {
								expertAdapter.notifyDataSetChanged();
							}
						});
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// canClick gates the tap before the expert page opens.
						if (canClick()) {
							final String doctorHref = (String) dic
									.get("fileHref");
							Intent intent = new Intent(mContext,
									WebviewActivity.class);
							intent.putExtra("title", "会诊专家");
							intent.putExtra("url", doctorHref);
							intent.putExtra("share", "1");
							startActivity(intent);
						}
					}
				});

			}
			return convertView;
		}

		/**
		 * Holds a row's inflated child views and its row kind, stored as the view tag so recycled
		 * views skip findViewById.
		 */
		private class ItemViewCache {
			public TextView mTextView1;
			public TextView mTextView2;
			public TextView mTextView3;
			public TextView mTextView4;
			public TextView mTextView5;
			public ImageView mImageView1;
			public boolean more;
		}
	}
}
