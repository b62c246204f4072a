/*
 * Shows two tabs of training lists, each with its own item list and fragment, filled page by page
 * from the server. showTab swaps in the tab's fragment and requests page 1 only while that tab's
 * list is empty. requestTrainsList posts the page number, with the session id in the URL, and
 * passes the parsed array to dealRequestNewTrainsList on the UI thread. That method appends rows
 * to the same list object the fragment's adapter reads, and adds a trailing "more" row after a
 * full page; clicking that row requests the next page. Coming back from a pause clears both lists
 * and reloads the current tab.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrainsActivity extends BaseActivity {

	/**
	 * The buttons, fragments and underline views are indexed by tab: 0 and 1.
	 */
	private Button[] topBtns = new Button[2];
	private TrainFragment[] fragments = new TrainFragment[2];
	private ListView[] listViews = new ListView[2];
	private RelativeLayout[] bottomLine = new RelativeLayout[2];
	static final private int START_PAGE = 1;
	/**
	 * A page with at least this many items is taken as full, so a "more" row is added after it.
	 */
	static final private int PAGE_MAX_NUM = 20;
	/**
	 * Rows for tab 0. Fragment 0 and its adapter hold this same list object, so changes made here
	 * show once notifyDataSetChanged runs. Each row is a map with a boolean "more" flag plus
	 * display strings.
	 */
	private ArrayList<Map<String, Object>> _itemArray1 = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> _itemArray2 = new ArrayList<Map<String, Object>>();
	/**
	 * Last page applied for each tab. The "more" row asks for this value plus one.
	 */
	private int[] currentPage = { START_PAGE, START_PAGE };
	private View view_subMenu;

	/**
	 * Set in onPause, so onResume reloads only after a real pause and not on the first start.
	 */
	boolean pause = false;
	/**
	 * The visible tab. It picks the endpoint in requestTrainsList and the page the "more" row
	 * requests.
	 */
	int currentTabIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The inflated layout fills mContentLayout, which comes from BaseActivity.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		View v = LayoutInflater.from(this).inflate(R.layout.activity_trains, null, false);
		mContentLayout.addView(v, params);

		mTitleView.setText("培训");

		topBtns[0] = (Button) findViewById(R.id.Button02);
		topBtns[1] = (Button) findViewById(R.id.Button03);

		// Each fragment gets its list, activity and index before showTab commits it, because
		// onCreateView and getView read these.
		fragments[0] = new TrainFragment();
		fragments[1] = new TrainFragment();
		fragments[0].setData(_itemArray1);
		fragments[1].setData(_itemArray2);
		fragments[0].setActivity(this);
		fragments[1].setActivity(this);
		fragments[0].setIndex(0);
		fragments[1].setIndex(1);

		bottomLine[0] = (RelativeLayout) findViewById(R.id.tab_bottom_line1);
		bottomLine[1] = (RelativeLayout) findViewById(R.id.tab_bottom_line2);

		// Tab 0's list is empty here, so this also requests page 1.
		this.showTab(0);
	}

	public void onPause() {
		super.onPause();
		this.pause = true;
	}

	public void onResume() {
		super.onResume();

		// After a pause both lists are emptied in place, so fragments and adapters keep the same
		// list objects.
		if (this.pause) {
			this.pause = false;
			this._itemArray1.clear();
			this._itemArray2.clear();
			this.fragments[0].setData(_itemArray1);
			this.fragments[1].setData(_itemArray2);
			// Notifying before the request makes the visible list show empty while the reload
			// runs.
			this.fragments[currentTabIndex].trainAdapter.notifyDataSetChanged();
			// Only the current tab reloads. The other tab's list stays empty, so showTab requests
			// its page 1 when that tab is next shown.
			this.requestTrainsList(START_PAGE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onRightButtonClicked() {
		// Switches the sub-menu between VISIBLE and GONE. An INVISIBLE state is left unchanged.
		if (view_subMenu.getVisibility() == View.VISIBLE) {
			view_subMenu.setVisibility(View.GONE);
		} else if (view_subMenu.getVisibility() == View.GONE) {
			view_subMenu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sends page_number as a form field and adds the session id to the URL path. Tab 0 calls
	 * "newtrainlist" and tab 1 calls "trainlist". The loading dialog shown here is hidden in both
	 * callbacks.
	 */
	public void requestTrainsList(final int page) {
		ActivityToolkit.getInstance().logDebug("current page: " + page);
		RequestParams params = new RequestParams();
		params.put("page_number", "" + page);

		ActivityToolkit.getInstance().showLoadingDialog();

		String jsessionid = UserDataManager.getInstance().getSessionID();

		String apiName = "newtrainlist";
		if (this.currentTabIndex == 0) {
			apiName = "newtrainlist";
		} else if (this.currentTabIndex == 1) {
			apiName = "trainlist";
		}
		// The reply goes to the tab it was asked for, even if another tab is shown by then.
		final int tabIndex = this.currentTabIndex;
		PBHttpHelper.post(UserDataManager.API_PATH + "train/" + apiName + ";jsessionid=" + jsessionid, params,
		        new AsyncHttpResponseHandler() {
			        @Override
			        public void onSuccess(String data) {
				        ActivityToolkit.getInstance().hideLoadingDialog();
				        try {
					        JSONObject obj = new JSONObject(data);
					        boolean success = obj.optBoolean("success");
					        // A reply with success false, or one that fails to parse, only hides
					        // the dialog and leaves the list unchanged.
					        if (success) {
						        int errorCode = obj.optInt("errorCode");
						        // Error code 1 starts autoLogin and does not update the list.
						        if (errorCode == 1) {
							        // session失效，重新登录

							        ActivityToolkit.getInstance().autoLogin();
						        } else {
							        // 成功
							        final JSONArray dataArray = obj.optJSONArray("data");
							        // The lists and adapters belong to the UI, so the update is
							        // posted to the UI thread.
							        currentActivity.runOnUiThread(new Runnable() {
								        public void run() {
									        dealRequestNewTrainsList(page, dataArray, tabIndex);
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
				        // On a network failure, a toast asks the user to check the network.
				        ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
			        }
		        });
	}

	/**
	 * Applies one page to the list of the tab it was requested for (tabIndex). Page 1 is appended to
	 * whatever the list holds, and it is only requested while that list is empty. A null array
	 * changes nothing except the recorded page.
	 */
	public void dealRequestNewTrainsList(int curPage, JSONArray dataArray, int tabIndex) {
		// The page is recorded even when the array is null.
		this.currentPage[tabIndex] = curPage;
		if (dataArray != null) {

			// drop the trailing "more" item before appending the next page
			if (curPage != START_PAGE) {
				// Pages after 1 are requested only from the "more" row, so the last row removed
				// here is that row.
				if (tabIndex == 0) {
					if (_itemArray1.size() > 0) {
						_itemArray1.remove(_itemArray1.size() - 1);
					}
				} else if (tabIndex == 1) {
					if (_itemArray2.size() > 0) {
						_itemArray2.remove(_itemArray2.size() - 1);
					}
				}
			}

			// Tab 0 rows hold title, content, formatted start time and link. Tab 1 rows also hold
			// both status codes, the training number, the certificate link and two coordinates
			// that the detail screen needs.
			if (tabIndex == 0) {
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject dataObject = dataArray.optJSONObject(i);
					String title = dataObject.optString("trainName");
					String content = dataObject.optString("trainBak");
					long time = dataObject.optLong("startTime");
					String trainHref = dataObject.optString("trainHref");
					String timeStr = UserDataManager.getInstance().convertTime2DataFormat3(time);
					Map<String, Object> dic = new HashMap<String, Object>();
					dic.put("more", false);
					dic.put("title", title);
					dic.put("content", content);
					dic.put("time", timeStr);
					dic.put("trainHref", trainHref);
					_itemArray1.add(dic);

					this.fragments[0].setData(_itemArray1);
				}
			} else if (tabIndex == 1) {
				for (int i = 0; i < dataArray.length(); i++) {
					JSONObject dataObject = dataArray.optJSONObject(i);
					String title = dataObject.optString("trainName");
					String content = dataObject.optString("trainBak");
					long time = dataObject.optLong("startTime");
					String trainHref = dataObject.optString("trainHref");
					int user_status = dataObject.optInt("user_status");
					int status = dataObject.optInt("status");
					String trainNo = dataObject.optString("trainNo");
					String certificateHref = dataObject.optString("certificateHref");

					String baiduCoordinateX = dataObject.optString("baiduCoordinateX");
					String baiduCoordinateY = dataObject.optString("baiduCoordinateY");

					String timeStr = UserDataManager.getInstance().convertTime2DataFormat3(time);
					Map<String, Object> dic = new HashMap<String, Object>();
					dic.put("more", false);
					dic.put("title", title);
					dic.put("content", content);
					dic.put("time", timeStr);
					dic.put("trainHref", trainHref);
					dic.put("user_status", user_status);
					dic.put("status", status);
					dic.put("trainNo", trainNo);
					dic.put("certificateHref", certificateHref);
					dic.put("baiduCoordinateX", baiduCoordinateX);
					dic.put("baiduCoordinateY", baiduCoordinateY);
					_itemArray2.add(dic);

					this.fragments[1].setData(_itemArray2);
				}
			}
			// A page of 20 items gets a "more" row, and a page of 19 does not, so the list ends
			// there. If a full page is followed by an empty one, the "more" row has already been
			// removed and nothing is added.
			if (dataArray.length() >= PAGE_MAX_NUM) {
				// 加载更多
				Map<String, Object> dic = new HashMap<String, Object>();
				dic.put("more", true);
				dic.put("title", "");
				dic.put("content", "");
				dic.put("time", "");
				if (tabIndex == 0) {
					_itemArray1.add(dic);
				} else if (tabIndex == 1) {
					_itemArray2.add(dic);
				}
			}
			if (tabIndex == 0) {
				this.fragments[tabIndex].setData(_itemArray1);
			} else if (tabIndex == 1) {
				this.fragments[tabIndex].setData(_itemArray2);
			}
			// The adapter is null until the fragment's view is created, for example when a reply
			// arrives for a tab that has not been shown yet. The list is still filled and is read
			// once the view is built.
			if (this.fragments[tabIndex].trainAdapter != null) {
				this.fragments[tabIndex].trainAdapter.notifyDataSetChanged();
			}
		}
	}

	public void showTab(int index) {
		// Clears the highlight from both tabs, then highlights the chosen one.
		for (int i = 0; i < 2; i++) {
			topBtns[i].setTextColor(Color.DKGRAY);
			bottomLine[i].setBackgroundColor(Color.TRANSPARENT);
		}
		topBtns[index].setTextColor(0xff3cc8fc);
		currentTabIndex = index;
		bottomLine[index].setBackgroundColor(0xff1d82e2);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// The fragment keeps its list reference, so rows survive tab switches without a new
		// request.
		transaction.replace(R.id.fragments_parent, fragments[currentTabIndex]);

		transaction.commit();

		// For example, opening tab 1 for the first time finds _itemArray2 empty and requests page
		// 1. Returning to tab 0 while it has rows sends no request.
		boolean needRequest = true;
		if (this.currentTabIndex == 0) {
			if (_itemArray1.size() > 0) {
				needRequest = false;
			}
		} else if (this.currentTabIndex == 1) {
			if (_itemArray2.size() > 0) {
				needRequest = false;
			}
		}

		if (needRequest) {
			this.requestTrainsList(START_PAGE);
		}
	}

	public void onTopBtnClicked(View v) {
		int currentIndex = -1;
		// Finds the clicked view's tab by reference comparison. Any view other than the two
		// buttons leaves -1 and is ignored.
		for (int i = 0; i < this.topBtns.length; i++) {
			if (v == this.topBtns[i]) {
				currentIndex = i;
				break;
			}
		}
		if (currentIndex != -1) {
			this.showTab(currentIndex);
		}
	}

	/**
	 * Compares hosts without regard to case. A URL with no host gives null and returns false, so
	 * no session id is added to it.
	 */
	private static boolean isApiHost(String url) {
		String host = Uri.parse(url).getHost();
		String apiHost = Uri.parse(UserDataManager.API_PATH).getHost();
		return host != null && host.equalsIgnoreCase(apiHost);
	}

	/**
	 * One instance per tab. setData, setActivity and setIndex must be called before the view is
	 * created, because onCreateView builds the adapter from itemData and getView branches on
	 * tabIndex. Static, so the framework can create it again when it restores the activity.
	 */
	public static class TrainFragment extends Fragment {
		/**
		 * Replaced by setData. The adapter keeps the list it got in onCreateView.
		 */
		ArrayList<Map<String, Object>> itemData = new ArrayList<Map<String, Object>>();
		Activity activity;
		/**
		 * Null until onCreateView runs.
		 */
		TrainAdapter trainAdapter;
		private int tabIndex;

		private PullToRefreshListView listView;

		public void setData(ArrayList<Map<String, Object>> data) {
			this.itemData = data;
		}

		public void setActivity(Activity act) {
			this.activity = act;
		}

		public void setIndex(int index) {
			this.tabIndex = index;
		}

		public PullToRefreshListView getListView() {
			return this.listView;
		}

		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.layout_listview, container, false);

			listView = (PullToRefreshListView) view.findViewById(R.id.listview);
			// Pull-to-refresh is turned off. Paging happens through the "more" row instead.
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
			trainAdapter = new TrainAdapter(inflater.getContext(), this.itemData);
			listView.setAdapter(trainAdapter);
			// Removes the list dividers.
			listView.getRefreshableView().setDivider(null);
			listView.getRefreshableView().setDividerHeight(0);
			listView.setBackgroundColor(0xfff7f7f7);
			return view;
		}

		/**
		 * Reads the list it was given directly, so its count follows changes the activity makes to
		 * that list.
		 */
		private class TrainAdapter extends BaseAdapter {
			ArrayList<Map<String, Object>> itemArray;
			private Context mContext;

			public TrainAdapter(Context context, ArrayList<Map<String, Object>> itemData) {
				mContext = context;
				itemArray = itemData;
			}

			public int getCount() {
				return this.itemArray.size();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}

			/**
			 * Both tabs follow the same pattern. A recycled view is reused only when its cached
			 * "more" flag matches the row, because "more" rows and train rows use different
			 * layouts.
			 */
			public View getView(final int position, View convertView, ViewGroup parent) {
				View view = null;
				if (tabIndex == 0) {
					final Map<String, Object> dic = itemArray.get(position);
					boolean more = (Boolean) dic.get("more");
					if (convertView != null) {
						ItemViewCache cache = (ItemViewCache) convertView.getTag();
						// For example, a recycled "more" view offered for a train row is dropped,
						// and a train layout is inflated instead.
						if (cache.more != more) {
							convertView = null;
						}
					}
					if (convertView == null) {
						ItemViewCache viewCache = new ItemViewCache();
						if (more) {
							convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_more, null);
						} else {
							convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_train, null);
							viewCache.mTextView1 = (TextView) convertView.findViewById(R.id.textView1);
							viewCache.mTextView2 = (TextView) convertView.findViewById(R.id.textView2);
							viewCache.mTextView3 = (TextView) convertView.findViewById(R.id.textView3);
							viewCache.mImageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
							viewCache.mTextView4 = (TextView) convertView.findViewById(R.id.textView4);
						}
						viewCache.more = more;
						convertView.setTag(viewCache);
					}
					if (more) {
						// Requests the visible tab's next page: after page 2 has been applied,
						// this asks for page 3.
						convertView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								int currentTabIdx = ((TrainsActivity) activity).currentTabIndex;
								((TrainsActivity) activity).requestTrainsList(((TrainsActivity) activity).currentPage[currentTabIdx] + 1);
							}
						});
						view = convertView;
					} else {
						ItemViewCache cache = (ItemViewCache) convertView.getTag();
						cache.mTextView1.setText((String) dic.get("title"));
						cache.mTextView2.setText((String) dic.get("content"));
						cache.mTextView3.setText((String) dic.get("time"));

						convertView.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								// For links on the API host, the session id goes before the query.
								// A path p?a=1 becomes p;jsessionid=<id>?a=1, and a link without a
								// query just gets the suffix added.
								String trainHref = (String) dic.get("trainHref");
								if (isApiHost(trainHref)) {
									String jsessionid = UserDataManager.getInstance().getSessionID();
									int idx = trainHref.indexOf("?");
									if (idx > -1) {
										trainHref = trainHref.substring(0, idx) + ";jsessionid=" + jsessionid + trainHref.substring(idx);
									} else {
										trainHref = trainHref + ";jsessionid=" + jsessionid;
									}
								}
								// Opens the link in WebviewActivity with a fixed title and the
								// share and mode extras.
								Intent intent = new Intent(mContext, WebviewActivity.class);
								intent.putExtra("url", trainHref);
								intent.putExtra("title", "培训介绍");
								intent.putExtra("share", "1");
								intent.putExtra("mode", "0");
								startActivity(intent);
							}
						});
						view = convertView;
					}

				} else if (tabIndex == 1) {
					final Map<String, Object> dic = itemArray.get(position);
					boolean more = (Boolean) dic.get("more");
					if (convertView != null) {
						ItemViewCache cache = (ItemViewCache) convertView.getTag();
						if (cache.more != more) {
							convertView = null;
						}
					}
					if (convertView == null) {
						ItemViewCache viewCache = new ItemViewCache();
						if (more) {
							convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_more, null);
						} else {
							convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_my_train, null);
							viewCache.mTextView1 = (TextView) convertView.findViewById(R.id.textView1);
							viewCache.mTextView2 = (TextView) convertView.findViewById(R.id.textView2);
							viewCache.mTextView3 = (TextView) convertView.findViewById(R.id.textView3);
							viewCache.mTextView4 = (TextView) convertView.findViewById(R.id.textView4);
							viewCache.mStatusView = (ImageView) convertView.findViewById(R.id.ImageView02);
						}
						viewCache.more = more;
						convertView.setTag(viewCache);
					}
					if (more) {
						convertView.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								int currentTabIdx = ((TrainsActivity) activity).currentTabIndex;
								((TrainsActivity) activity).requestTrainsList(((TrainsActivity) activity).currentPage[currentTabIdx] + 1);
							}
						});
						view = convertView;
					} else {
						ItemViewCache cache = (ItemViewCache) convertView.getTag();
						cache.mTextView1.setText((String) dic.get("title"));
						cache.mTextView2.setText((String) dic.get("content"));
						cache.mTextView3.setText((String) dic.get("time"));

						Log.d("dajiayiguan", "createtime:" + (String) dic.get("time"));

						// Tab 1 train rows always get these keys in dealRequestNewTrainsList, so
						// unboxing them is fine here. "More" rows lack them but never reach this
						// branch.
						final int user_status = (Integer) dic.get("user_status");
						final int status = (Integer) dic.get("status");
						final String trainNo = (String) dic.get("trainNo");
						final String certificateHref = (String) dic.get("certificateHref");

						final String baiduCoordinateX = (String) dic.get("baiduCoordinateX");
						final String baiduCoordinateY = (String) dic.get("baiduCoordinateY");

						// user_status values 1 to 5 each pick an icon; any other value clears the
						// icon a recycled row may still show.
						if (user_status == 1) {
							cache.mStatusView.setImageResource(R.drawable.icon_sign_in);
						} else if (user_status == 2) {
							cache.mStatusView.setImageResource(R.drawable.icon_confirm);
						} else if (user_status == 3) {
							cache.mStatusView.setImageResource(R.drawable.icon_refuse);
						} else if (user_status == 4) {
							cache.mStatusView.setImageResource(R.drawable.icon_sign_up);
						} else if (user_status == 5) {
							cache.mStatusView.setImageResource(R.drawable.icon_end);
						} else {
							cache.mStatusView.setImageDrawable(null);
						}

						// A status of 3 replaces whatever icon user_status chose with the end
						// icon.
						if (status == 3) {
							// 结束
							cache.mStatusView.setImageResource(R.drawable.icon_end);
						}

						convertView.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								String trainHref = (String) dic.get("trainHref");
								if (isApiHost(trainHref)) {
									String jsessionid = UserDataManager.getInstance().getSessionID();
									int idx = trainHref.indexOf("?");
									if (idx > -1) {
										trainHref = trainHref.substring(0, idx) + ";jsessionid=" + jsessionid + trainHref.substring(idx);
									} else {
										trainHref = trainHref + ";jsessionid=" + jsessionid;
									}
								}
								// The detail screen gets every field of the row, plus the link
								// with the session id added.
								Intent intent = new Intent(mContext, MyTrainsDetailsActivity.class);
								String title = (String) dic.get("title");
								intent.putExtra("title", title);
								intent.putExtra("user_status", user_status);
								intent.putExtra("status", status);
								intent.putExtra("trainNo", trainNo);
								intent.putExtra("trainHref", trainHref);
								intent.putExtra("certificateHref", certificateHref);
								intent.putExtra("baiduCoordinateX", baiduCoordinateX);
								intent.putExtra("baiduCoordinateY", baiduCoordinateY);
								startActivity(intent);
							}
						});
						view = convertView;
					}

				}
				return view;
			}

			/**
			 * Holds a row's child views so rebinding skips findViewById. The "more" field records
			 * which layout the view was inflated from. For "more" rows the view fields stay null.
			 */
			private class ItemViewCache {
				public TextView mTextView1;
				public TextView mTextView2;
				public TextView mTextView3;
				public TextView mTextView4;
				public ImageView mImageView1;
				public ImageView mStatusView;
				boolean more;
			}
		}

	}
}
