/*
 * Shows one consultation. The summary fields, thumbnails and poster's name come from the launching
 * Intent's extras and fill a header view added to the reply ListView. Replies are fetched from the
 * server page by page: requestReplyList posts the consultation number and page, dealReplyList
 * merges the result into _itemArray, and ReplyAdapter renders it. The list ends with a tappable
 * "more" row whenever a full page arrived. Submitting a reply posts the text, then clears the box,
 * marks the header as followed and reloads from page 1.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 会诊详情：会诊内容、图片、回复列表（分页）和回复框
 */
public class ConsultationDetailsActivity extends BaseActivity {

	private static final int START_PAGE = 1;
	private static final int PAGE_MAX_NUM = 20;

	/**
	 * Each entry is a map. Reply entries carry "more"=false plus content, createName, time and
	 * userType; the optional last entry holds only "more"=true.
	 */
	ArrayList<Map<String, Object>> _itemArray = new ArrayList<Map<String, Object>>();
	ReplyAdapter replyAdapter = null;
	/**
	 * The last page merged into _itemArray; the "more" row asks for currentPage + 1.
	 */
	private int currentPage = START_PAGE;

	String cNo, hrefs;
	int createId;
	View headerView;
	LinearLayout imagesLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		View v = View.inflate(this, R.layout.activity_consultation_details, null);
		mContentLayout.addView(v, params);

		mTitleView.setText("会诊详情");

		// Expects cNo, hrefs (a JSON array of picture URLs), createId and the header strings and
		// counts. Missing int extras read as 0.
		Bundle bundle = getIntent().getExtras();
		cNo = bundle.getString("cNo");
		hrefs = bundle.getString("hrefs");
		createId = bundle.getInt("createId");

		headerView = View.inflate(this, R.layout.layout_consultation_detail_item1, null);
		((TextView) headerView.findViewById(R.id.textView1)).setText(Utils.replaceEmojiStrToEmoji(bundle.getString("title")));
		((TextView) headerView.findViewById(R.id.textView2)).setText(Utils.replaceEmojiStrToEmoji(bundle.getString("content")));
		((TextView) headerView.findViewById(R.id.textView4)).setText(bundle.getString("createTime0"));
		((TextView) headerView.findViewById(R.id.textView5)).setText("更新于 " + bundle.getString("createTime"));
		((TextView) headerView.findViewById(R.id.TextView01)).setText("专家 " + bundle.getInt("expertNum"));
		((TextView) headerView.findViewById(R.id.TextView02)).setText("发起人 " + bundle.getInt("originNum"));
		((TextView) headerView.findViewById(R.id.TextView03)).setText("医生 " + bundle.getInt("doctorNum"));
		((TextView) headerView.findViewById(R.id.TextView04)).setText(bundle.getInt("isAttention") == 1 ? "已关注" : "未关注");

		// Tapping the poster's name opens UserInfoActivity for createId.
		TextView nameView = (TextView) headerView.findViewById(R.id.textView3);
		nameView.setText(bundle.getString("createName"));
		nameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentActivity, UserInfoActivity.class);
				intent.putExtra("id", createId);
				startActivity(intent);
			}
		});

		imagesLayout = (LinearLayout) headerView.findViewById(R.id.imagesLinearLayout);
		showPictures();

		ListView listView = (ListView) mContentLayout.findViewById(R.id.listView1);
		listView.addHeaderView(headerView);
		replyAdapter = new ReplyAdapter(this);
		listView.setAdapter(replyAdapter);

		// Loads the first page once the header and adapter are attached.
		requestReplyList(START_PAGE);
	}

	/**
	 * Returns true without adding any items, so the options menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/** 每个图片链接一个缩略图，下载完成后显示；点击打开大图浏览 */
	private void showPictures() {
		// If hrefs does not parse as a JSON array, no thumbnails are shown.
		JSONArray hrefsAry;
		try {
			hrefsAry = new JSONArray(hrefs);
		} catch (Exception e) {
			return;
		}
		// Thumbnails are 80 dp square, e.g. 240 px at density 3. Each shows pic_attachment until
		// its picture is downloaded.
		final int size = (int) (80 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < hrefsAry.length(); i++) {
			final int index = i;
			final String url = hrefsAry.optString(i);
			final ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.rightMargin = 8;
			imageView.setImageResource(R.drawable.pic_attachment);
			imagesLayout.addView(imageView, lp);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The viewer gets the whole hrefs string plus this thumbnail's index, so it
					// can page through all pictures starting from this one.
					Intent intent = new Intent(currentActivity, PageViewActivity.class);
					intent.putExtra("hrefsAry", hrefs);
					intent.putExtra("index", index);
					startActivity(intent);
				}
			});
			// On a cache miss, this first call only starts the download. Its callback calls again
			// with no callback so the picture is shown from the local cache; a second miss would
			// start another download with no callback.
			setDownloadPic(url, imageView, size, size, new Runnable() {
				@Override
				public void run() {
					setDownloadPic(url, imageView, size, size, null);
				}
			});
		}
	}

	private void requestReplyList(final int page) {
		RequestParams params = new RequestParams();
		params.put("c_no", cNo);
		// The page number is sent as a string, and pages start at START_PAGE, which is 1.
		params.put("page_number", "" + page);
		ActivityToolkit.getInstance().showLoadingDialog();

		String jsessionid = UserDataManager.getInstance().getSessionID();
		PBHttpHelper.post(UserDataManager.API_PATH + "consultation/get_reply_list;jsessionid=" + jsessionid,
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String data) {
						ActivityToolkit.getInstance().hideLoadingDialog();
						try {
							JSONObject obj = new JSONObject(data);
							boolean success = obj.optBoolean("success");
							if (success) {
								int errorCode = obj.optInt("errorCode");
								// errorCode 1 inside a success response triggers autoLogin instead
								// of showing data. A response without success is ignored apart
								// from hiding the loading dialog.
								if (errorCode == 1) {
									ActivityToolkit.getInstance().autoLogin();
								} else {
									final JSONArray dataArray = obj.optJSONArray("data");
									currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											dealReplyList(page, dataArray);
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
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

	/**
	 * Page 1 replaces the list; a later page first removes the trailing "more" marker and then
	 * appends. E.g. page 1 with 20 replies gives 21 entries (20 plus the marker). Tapping "more"
	 * fetches page 2, and 5 replies there give 25 entries with no marker, since 5 < PAGE_MAX_NUM.
	 * A null array changes nothing except currentPage.
	 */
	private void dealReplyList(int curPage, JSONArray dataArray) {
		currentPage = curPage;
		if (dataArray != null) {
			if (curPage == START_PAGE) {
				_itemArray.clear();
			} else if (_itemArray.size() > 0) {
				// drop the trailing "more" entry before appending the next page
				_itemArray.remove(_itemArray.size() - 1);
			}
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject dataObject = dataArray.optJSONObject(i);
				Map<String, Object> dic = new HashMap<String, Object>();
				dic.put("more", false);
				dic.put("content", dataObject.optString("content"));
				dic.put("createName", dataObject.optString("createName"));
				dic.put("time", UserDataManager.getInstance().convertTime2DataFormat(dataObject.optLong("createTime")));
				dic.put("userType", dataObject.optInt("userType"));
				_itemArray.add(dic);
			}
			// A full page of 20 or more adds the marker. If the next page then comes back as an
			// empty array, the marker is removed and not added again.
			if (dataArray.length() >= PAGE_MAX_NUM) {
				Map<String, Object> dic = new HashMap<String, Object>();
				dic.put("more", true);
				_itemArray.add(dic);
			}
			replyAdapter.notifyDataSetChanged();
		}
	}

	public void onSubmitBtnClicked(View v) {// 回复
		final EditText editText = (EditText) mContentLayout.findViewById(R.id.editText1);
		String content = editText.getText().toString();
		// Empty input shows a prompt and sends nothing.
		if (content == null || content.length() == 0) {
			ActivityToolkit.getInstance().showDialog("提示", "请输入回复内容", "确定", null, null);
			return;
		}

		RequestParams params = new RequestParams();
		params.put("c_no", cNo);
		// Emoji are converted to their string form for the server; display code converts them back
		// with replaceEmojiStrToEmoji.
		params.put("content", Utils.replaceEmojiToStr(content));
		ActivityToolkit.getInstance().showLoadingDialog();

		String jsessionid = UserDataManager.getInstance().getSessionID();
		PBHttpHelper.post(UserDataManager.API_PATH + "consultation/new_reply;jsessionid=" + jsessionid,
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String data) {
						ActivityToolkit.getInstance().hideLoadingDialog();
						try {
							JSONObject obj = new JSONObject(data);
							boolean success = obj.optBoolean("success");
							// On failure, errorMsg is shown only when the server sent one;
							// otherwise nothing is shown beyond hiding the loading dialog.
							if (!success) {
								final String errorMsg = obj.optString("errorMsg");
								if (errorMsg != null && errorMsg.length() > 0) {
									currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, null);
										}
									});
								}
							} else if (obj.optInt("errorCode") == 1) {
								ActivityToolkit.getInstance().autoLogin();
							} else {
								// On success the reply box clears, the header's follow label
								// becomes "已关注", and page 1 is reloaded so the new reply appears.
								currentActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										editText.setText("");
										((TextView) headerView.findViewById(R.id.TextView04)).setText("已关注");
										requestReplyList(START_PAGE);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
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
	 * Adapter over _itemArray. getItem and getItemId return placeholders, so rows are read from
	 * _itemArray directly.
	 */
	private class ReplyAdapter extends BaseAdapter {

		private Context mContext;

		public ReplyAdapter(Context context) {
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
			// Both row shapes share one recycling pool because the view type count is not
			// overridden. A recycled view of the other shape, detected by its cached more flag, is
			// discarded and a new one is inflated.
			final Map<String, Object> dic = _itemArray.get(position);
			boolean more = (Boolean) dic.get("more");
			if (convertView != null && ((ItemViewCache) convertView.getTag()).more != more) {
				convertView = null;
			}
			if (convertView == null) {
				ItemViewCache viewCache = new ItemViewCache();
				if (more) {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_more, null);
				} else {
					convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_consultation_detail_item2, null);
					viewCache.mTextView1 = (TextView) convertView.findViewById(R.id.textView1);
					viewCache.mTextView2 = (TextView) convertView.findViewById(R.id.textView2);
					viewCache.mTextView3 = (TextView) convertView.findViewById(R.id.textView3);
					viewCache.mVipView = (ImageView) convertView.findViewById(R.id.vip_iv);
				}
				viewCache.more = more;
				convertView.setTag(viewCache);
			}
			// The click listener is set again on each bind; "more" rows load the next page.
			if (more) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestReplyList(currentPage + 1);
					}
				});
			} else {
				ItemViewCache cache = (ItemViewCache) convertView.getTag();
				cache.mTextView1.setText((String) dic.get("createName"));
				cache.mTextView2.setText(Utils.replaceEmojiStrToEmoji((String) dic.get("content")));
				cache.mTextView3.setText((String) dic.get("time"));
				// userType 2 shows the VIP badge and any other value hides it, which matters for
				// recycled rows.
				cache.mVipView.setVisibility((Integer) dic.get("userType") == 2 ? View.VISIBLE : View.GONE);
			}
			return convertView;
		}

		/**
		 * Per-row view holder stored as the view's tag; for "more" rows only the flag is set.
		 */
		private class ItemViewCache {
			public TextView mTextView1;
			public TextView mTextView2;
			public TextView mTextView3;
			public ImageView mVipView;
			public boolean more;
		}
	}
}
