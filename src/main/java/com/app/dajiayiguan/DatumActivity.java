/*
 * Shows downloadable materials in three tabs, fetching each tab's list from the server one page at
 * a time and letting the user open, download or upvote entries. Each tab has a DatumFragment whose
 * adapter holds one of the activity's three item lists. The activity changes those lists in place
 * and then notifies the adapter. A request records the tab it was made for; its reply is posted to
 * the UI thread, where dealRequestDatumList appends rows plus a trailing "more" row when a full
 * page arrived, and tapping that row asks for the next page. The static upvote list and loader map
 * live for the whole process and are shared by every instance.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses members inherited from BaseActivity, such as mContentLayout, mTitleView, view_subMenu,
 * currentActivity and canClick.
 */
public class DatumActivity extends BaseActivity {

	/**
	 * Pages are numbered from 1; dealRequestDatumList treats a reply for this page as a fresh list
	 * and does not strip a trailing "more" row.
	 */
	private static final int START_PAGE = 1;
	/**
	 * A reply with at least this many entries is taken to mean more may follow: 20 entries add a
	 * "more" row, 19 do not.
	 */
	private static final int PAGE_MAX_NUM = 20;

	/**
	 * Datum numbers upvoted during this process; an item in this list ignores further upvote taps
	 * until a failed request removes it again.
	 */
	static ArrayList<String> _priceArray = new ArrayList<String>();
	/**
	 * Loaders keyed by file name, the last path segment of the item URL; new rows copy their
	 * percent so progress carries over across list reloads.
	 */
	static HashMap<String, PBAsyncFileLoader> fileDownloadingMap = new HashMap<String, PBAsyncFileLoader>();

	/**
	 * These four arrays are indexed by tab, 0 to 2, and filled in onCreate.
	 */
	private Button[] topBtns = new Button[3];
	private DatumFragment[] fragments = new DatumFragment[3];
	private ListView[] listViews = new ListView[3];
	private RelativeLayout[] bottomLine = new RelativeLayout[3];
	/**
	 * The fragments and their adapters hold these same list objects, so the lists are cleared and
	 * appended in place and never replaced.
	 */
	private ArrayList<HashMap<String, Object>> _itemArray1 = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> _itemArray2 = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> _itemArray3 = new ArrayList<HashMap<String, Object>>();

	/**
	 * -1 means no department filter, and the departmentId parameter is then left out of requests.
	 */
	protected int curDepartmentId = -1;
	/**
	 * Null or empty means no train filter; set from the launching intent's "trainNo" extra.
	 */
	protected String curTrainNo = null;

	/**
	 * One page counter per tab, indexed by the tab index.
	 */
	private int[] currentPage = { START_PAGE, START_PAGE, START_PAGE };
	/**
	 * Also chooses the request's "type" parameter, which is the tab index plus one.
	 */
	int currentTabIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is added to mContentLayout before any findViewById, so the buttons and
		// underlines can be found; fragments get their list, activity and index before showTab
		// commits the first one.
		super.onCreate(savedInstanceState);

		// Both dimensions are overwritten with MATCH_PARENT, so the initial zero size never
		// applies.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		View v = LayoutInflater.from(this).inflate(R.layout.activity_datum,
				null, false);
		mContentLayout.addView(v, params);

		mTitleView.setText("在线资料");

		topBtns[0] = (Button) findViewById(R.id.Button02);
		topBtns[1] = (Button) findViewById(R.id.Button03);
		topBtns[2] = (Button) findViewById(R.id.Button04);

		fragments[0] = new DatumFragment();
		fragments[1] = new DatumFragment();
		fragments[2] = new DatumFragment();

		fragments[0].setData(_itemArray1);
		fragments[1].setData(_itemArray2);
		fragments[2].setData(_itemArray3);

		fragments[0].setActivity(DatumActivity.this);
		fragments[1].setActivity(DatumActivity.this);
		fragments[2].setActivity(DatumActivity.this);

		fragments[0].setIndex(0);
		fragments[1].setIndex(1);
		fragments[2].setIndex(2);

		bottomLine[0] = (RelativeLayout) findViewById(R.id.tab_bottom_line1);
		bottomLine[1] = (RelativeLayout) findViewById(R.id.tab_bottom_line2);
		bottomLine[2] = (RelativeLayout) findViewById(R.id.tab_bottom_line3);

		// Read before showTab so the first request already carries train_no.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			curTrainNo = (String) bundle.get("trainNo");
		}

		// 显示第一页
		showTab(0);
		// Inherited from BaseActivity; it builds the sub-menu whose buttons call the two
		// onClickSubMenu methods below.
		initSubMenuView();
	}

	@Override
	public void onRightButtonClicked() {
		if (view_subMenu != null) {
			if (view_subMenu.getVisibility() == View.VISIBLE) {
				closeSubMenu();
			} else if (view_subMenu.getVisibility() == View.GONE) {
				view_subMenu.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onClickSubMenuAllButton() {
		// Drops both filters and empties all three tabs, not just the visible one.
		curTrainNo = null;
		curDepartmentId = -1;
		_itemArray1.clear();
		_itemArray2.clear();
		_itemArray3.clear();
		// An adapter exists only after its fragment's view was created once; tabs never shown
		// still have null here.
		for (int i = 0; i < 3; i++) {
			if (fragments[i].adapter != null) {
				fragments[i].adapter.notifyDataSetChanged();
			}
		}
		// Only the visible tab is refetched; the others stay empty and fetch page 1 when showTab
		// finds them empty.
		requestDatumList(START_PAGE);
	}

	@Override
	protected void onClickSubMenuOfficeButton(int officeId) {
		curTrainNo = null;
		// Choosing the current department again changes nothing, although the train filter above
		// is still cleared.
		if (officeId == curDepartmentId) {
			// 未改变
		} else {
			// 部门改变，重新加载
			curDepartmentId = officeId;
			_itemArray1.clear();
			_itemArray2.clear();
			_itemArray3.clear();
			for (int i = 0; i < 3; i++) {
				if (fragments[i].adapter != null) {
					fragments[i].adapter.notifyDataSetChanged();
				}
			}
			requestDatumList(START_PAGE);
		}
	}

	/**
	 * Builds the request from the active filters, page and tab; for example tab 1, department 7
	 * and page 2 send departmentId=7, page_number=2 and type=2.
	 */
	private void requestDatumList(final int page) {
		ActivityToolkit.getInstance().logDebug("current page: " + page);
		RequestParams params = new RequestParams();
		if (curTrainNo != null && curTrainNo.length() > 0) {
			params.put("train_no", curTrainNo);
		}
		if (curDepartmentId != -1) {
			params.put("departmentId", "" + curDepartmentId);
		}
		params.put("page_number", "" + page);
		params.put("type", "" + (this.currentTabIndex + 1));
		// The reply goes to the tab it was asked for, even if another tab is shown by then.
		final int tabIndex = this.currentTabIndex;
		// The loading dialog is hidden in both onSuccess and onFailure.
		ActivityToolkit.getInstance().showLoadingDialog();
		String jsessionid = UserDataManager.getInstance().getSessionID();
		// The session id is appended to the path as a ;jsessionid= segment rather than sent as a
		// parameter.
		PBHttpHelper.post(UserDataManager.API_PATH + "datum/get_datum_list;jsessionid="
				+ jsessionid, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String data) {
						ActivityToolkit.getInstance().hideLoadingDialog();
						try {
							JSONObject obj = new JSONObject(data);
							// A reply without success=true is dropped silently, leaving the lists
							// unchanged.
							boolean success = obj.optBoolean("success");
							if (!success) {
								return;
							}
							int errorCode = obj.optInt("errorCode");
							// Error code 1 starts autoLogin and discards this reply; the list
							// stays as it was until another request is made.
							if (errorCode == 1) {
								ActivityToolkit.getInstance().autoLogin();
								return;
							} else {
								final JSONArray dataArray = obj
										.optJSONArray("data");
								// Posted to the UI thread because the lists it changes back live
								// adapters.
								currentActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										dealRequestDatumList(page, dataArray, tabIndex);
									}
								});
							}

						} catch (Exception e) {
							// JSON errors are only logged; the dialog was already hidden above.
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
	 * Strips the old "more" row when a later page arrives, turns each JSON entry into a row map,
	 * appends a new "more" row for a full page and notifies that tab's adapter.
	 */
	private void dealRequestDatumList(int curPage, JSONArray dataArray, int tabIndex) {
		// The page is recorded for the tab the request was made for, and before the null check, so
		// a null data array still advances the counter.
		currentPage[tabIndex] = curPage;

		if (dataArray != null) {
			// Page-1 requests in this class are made only when the lists are empty, so there is
			// nothing to strip then.
			if (curPage != START_PAGE) {
				// 移除列表最后一项（显示更多）
				if (tabIndex == 0) {
					if (_itemArray1.size() > 0) {
						_itemArray1.remove(_itemArray1.size() - 1);
					}
				} else if (tabIndex == 1) {
					if (_itemArray2.size() > 0) {
						_itemArray2.remove(_itemArray2.size() - 1);
					}
				} else if (tabIndex == 2) {
					if (_itemArray3.size() > 0) {
						_itemArray3.remove(_itemArray3.size() - 1);
					}
				}
			}
			// optString returns an empty string for missing keys, so absent fields become empty
			// text rather than null.
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject dataObject = dataArray.optJSONObject(i);
				String datumNo = dataObject.optString("datumNo");
				String title = dataObject.optString("datumName");
				String content = dataObject.optString("datumInfo");
				long time = dataObject.optLong("createTime");
				int type = dataObject.optInt("type");
				int fileType = dataObject.optInt("fileType");
				String datunHref = dataObject.optString("datunHref");
				/*
				 * 浏览数
				 */
				String loadTimes = dataObject.optString("loadTimes");
				/*
				 * 顶数
				 */
				String priceNum = dataObject.optString("priceNum");

				// Keeps the text after the last '/', e.g. "docs/a.pdf" gives "a.pdf"; with no
				// slash lastIndexOf returns -1 and the whole string is kept.
				String fileName = datunHref.substring(datunHref
						.lastIndexOf("/") + 1);
				String timeStr = UserDataManager.getInstance()
						.convertTime2DataFormat(time);

				HashMap<String, Object> dic = new HashMap<String, Object>();
				dic.put("seqno", datumNo);
				dic.put("title", title);
				dic.put("content", content);
				dic.put("time", timeStr);
				dic.put("url", datunHref);
				dic.put("fileName", fileName);
				dic.put("fileType", fileType);
				/*
				 * 加载数
				 */
				dic.put("loadTimes", loadTimes);

				/*
				 * 顶数
				 */
				dic.put("priceNum", priceNum);

				// Progress fields start at zero; the percent is replaced below when a loader for
				// this file name already exists.
				dic.put("downloadState", 0);
				dic.put("downloadPercent", 0);

				if (fileDownloadingMap.containsKey(fileName)) {
					PBAsyncFileLoader loader = fileDownloadingMap.get(fileName);
					dic.put("downloadPercent", loader.percent);
				}

				dic.put("more", false);
				// Rows go to the list chosen by the entry's own type field, 1 to 3; entries with
				// any other type are dropped.
				if (type == 1) {
					_itemArray1.add(dic);
				} else if (type == 2) {
					_itemArray2.add(dic);
				} else if (type == 3) {
					_itemArray3.add(dic);
				}
			}

			// The "more" row gets empty or zero values for the other keys; for "more" rows the
			// adapter reads only the "more" flag.
			if (dataArray.length() >= PAGE_MAX_NUM) {
				// 添加列表最后一项（显示更多）
				HashMap<String, Object> dic = new HashMap<String, Object>();
				dic.put("more", true);
				dic.put("title", "");
				dic.put("content", "");
				dic.put("time", "");
				dic.put("url", "");
				dic.put("fileName", "");
				dic.put("fileType", 0);
				dic.put("downloadState", 0);
				dic.put("downloadPercent", 0);
				if (tabIndex == 0) {
					_itemArray1.add(dic);
				} else if (tabIndex == 1) {
					_itemArray2.add(dic);
				} else if (tabIndex == 2) {
					_itemArray3.add(dic);
				}
			}

			// Points the fragment at the same list it already holds; an existing adapter keeps its
			// own reference to that list.
			if (tabIndex == 0) {
				fragments[tabIndex].setData(_itemArray1);
			} else if (tabIndex == 1) {
				fragments[tabIndex].setData(_itemArray2);
			} else if (tabIndex == 2) {
				fragments[tabIndex].setData(_itemArray3);
			}

			// If the tab's view was never created, the rows appear when onCreateView builds the
			// adapter from itemData.
			if (fragments[tabIndex].adapter != null) {
				fragments[tabIndex].adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Resets all three buttons and underlines, highlights the chosen tab, swaps its fragment into
	 * the container and fetches page 1 only when that tab's list is empty, so returning to a
	 * loaded tab does not refetch.
	 */
	public void showTab(int index) {
		for (int i = 0; i < 3; i++) {
			topBtns[i].setTextColor(0xff444444);
			bottomLine[i].setBackgroundColor(Color.TRANSPARENT);
		}
		topBtns[index].setTextColor(0xff3CC8FC);
		currentTabIndex = index;
		bottomLine[index].setBackgroundColor(0xff1D82E2);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Replace tears down the previous fragment's view, but the fragments array keeps the
		// instance and its adapter for reuse.
		transaction.replace(R.id.fragments_parent, fragments[currentTabIndex]);
		transaction.commit();
		if (fragments[currentTabIndex].adapter != null) {
			fragments[currentTabIndex].adapter.notifyDataSetChanged();
		}

		boolean needRequest = true;
		if (currentTabIndex == 0) {
			if (_itemArray1.size() > 0) {
				needRequest = false;
			}
		} else if (currentTabIndex == 1) {
			if (_itemArray2.size() > 0) {
				needRequest = false;
			}
		} else if (currentTabIndex == 2) {
			if (_itemArray3.size() > 0) {
				needRequest = false;
			}
		}
		if (needRequest) {
			requestDatumList(START_PAGE);
		}
	}

	/**
	 * Maps the clicked view's id to a tab index; a view matching none of the three buttons, or a
	 * click refused by canClick, does nothing.
	 */
	public void onTopBtnClicked(View v) {
		if (!canClick()) {
			return;
		}
		int currentIndex = -1;
		for (int i = 0; i < topBtns.length; i++) {
			if (v.getId() == topBtns[i].getId()) {
				currentIndex = i;
				break;
			}
		}
		if (currentIndex != -1) {
			showTab(currentIndex);
		}
	}

	/**
	 * One per tab; shows the tab's rows in a pull-to-refresh list view with pulling turned off.
	 */
	public static class DatumFragment extends Fragment {
		/**
		 * Cast to DatumActivity in the adapter's click handlers to reach paging and click
		 * throttling.
		 */
		Activity activity;
		DatumAdapter adapter;
		private PullToRefreshListView listView;
		ArrayList<HashMap<String, Object>> itemData = new ArrayList<HashMap<String, Object>>();
		private int tabIndex;

		public DatumFragment() {

		}

		public void setActivity(Activity act) {
			activity = act;
		}

		public void setData(ArrayList<HashMap<String, Object>> data) {
			itemData = data;
		}

		public void setIndex(int index) {
			tabIndex = index;
		}

		public PullToRefreshListView getListView() {
			return listView;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View view = inflater.inflate(R.layout.layout_listview, container,
					false);

			// Created once per fragment instance and reused each time the view is rebuilt after a
			// tab switch.
			if (adapter == null) {
				adapter = new DatumAdapter(inflater.getContext(), itemData);
			}
			listView = (PullToRefreshListView) view
					.findViewById(R.id.listview);
			// Pull gestures are off; further pages are loaded only through the "more" row.
			listView.setMode(PullToRefreshBase.Mode.DISABLED);
			listView.setAdapter(adapter);
			listView.getRefreshableView().setDivider(null);
			listView.getRefreshableView().setDividerHeight(0);
			listView.setBackgroundColor(0xfff7f7f7);
			return view;
		}

		/**
		 * Serves two row kinds chosen by each row's "more" flag: a normal item row and a "more"
		 * row.
		 */
		private class DatumAdapter extends BaseAdapter {
			/**
			 * Indexed by a row's fileType, so valid fileType values are 0 to 7.
			 */
			ActivityToolkit.FileType[] fileTypes = {
					ActivityToolkit.FileType.TYPE_NONE,
					ActivityToolkit.FileType.TYPE_WORD,
					ActivityToolkit.FileType.TYPE_EXCEL,
					ActivityToolkit.FileType.TYPE_PPT,
					ActivityToolkit.FileType.TYPE_PDF,
					ActivityToolkit.FileType.TYPE_MP4,
					ActivityToolkit.FileType.TYPE_AVI,
					ActivityToolkit.FileType.TYPE_URL };
			private Context mContext;
			ArrayList<HashMap<String, Object>> itemArray;

			public DatumAdapter(Context context,
					ArrayList<HashMap<String, Object>> itemData) {
				mContext = context;
				itemArray = itemData;
			}

			@Override
			public int getCount() {
				// The count includes the trailing "more" row when present.
				return itemArray.size();
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@SuppressWarnings("deprecation")
			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {

				// A recycled view is reused only if its cached kind matches this row's; otherwise
				// a new one is inflated.
				final HashMap<String, Object> dic = itemArray.get(position);
				boolean more = ((Boolean) dic.get("more")).booleanValue();
				if (convertView != null) {
					ItemViewCache cache = (ItemViewCache) convertView.getTag();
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
								R.layout.layout_teach, null);
						viewCache.mTextView1 = (TextView) convertView
								.findViewById(R.id.textView1);
						viewCache.mTextView2 = (TextView) convertView
								.findViewById(R.id.textView2);
						viewCache.mTextView3 = (TextView) convertView
								.findViewById(R.id.textView3);
						viewCache.mImageButton = (Button) convertView
								.findViewById(R.id.imageButton03);
						viewCache.mTextView4 = (TextView) convertView
								.findViewById(R.id.textView4);
						viewCache.imageView1 = (ImageView) convertView
								.findViewById(R.id.imageView1);
						viewCache.relayout = (RelativeLayout) convertView
								.findViewById(R.id.relativeLayout2);
						// The cache is also stored on the button so onDownLoadBtnClick can find
						// the row from the clicked view.
						viewCache.mImageButton
								.setTag(viewCache);
					}
					viewCache.more = more;
					convertView.setTag(viewCache);
				}

				// Requests the page after the one last loaded for the activity's current tab;
				// after page 2 it asks for page 3.
				if (more) {
					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int currentTabIdx = ((DatumActivity) activity).currentTabIndex;
							((DatumActivity) activity)
									.requestDatumList(((DatumActivity) activity).currentPage[currentTabIdx] + 1);
						}
					});
				} else {
					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final String url = (String) dic.get("url");
							final Integer ftype = (Integer) dic.get("fileType");
							final String fname = (String) dic.get("fileName");

							// Values 5, 6 and 7 index the MP4, AVI and URL entries of fileTypes;
							// these open in WebviewActivity instead of being downloaded, titled
							// with the row title only for URL entries.
							if (ftype == 5 || ftype == 6 || ftype == 7) {

								// Without Wi-Fi a confirm dialog is shown; only the dialog button
								// whose tag is 1 goes on to open the page.
								if (ActivityToolkit.getInstance().isWifiConnected()) {
									Intent intent = new Intent(mContext,
											WebviewActivity.class);
									intent.putExtra("url", url);
									intent.putExtra(
											"title",
											ftype == 7 ? (String) dic
													.get("title") : "视频");
									intent.putExtra("nosession", "yes");
									startActivity(intent);
								} else {
									ActivityToolkit
											.showCustomDialog(
													activity, "提示", "设备没有连接wifi，您确定要继续下载吗？",
													"是", "否",
													new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															if (((Integer) v
																	.getTag()) == 1) {
																Intent intent = new Intent(
																		mContext,
																		WebviewActivity.class);
																intent.putExtra(
																		"url",
																		url);
																intent.putExtra(
																		"title",
																		ftype == 7 ? (String) dic
																				.get("title")
																				: "视频");
																intent.putExtra(
																		"nosession",
																		"yes");
																startActivity(intent);
															}
														}
													});
								}
							} else {

								// Other types open the local copy if it already exists under the
								// download path; otherwise DownloadActivity gets the URL, the type
								// as a string and the file name.
								String localFile = UserDataManager
										.getInstance()
										.getLocalDownloadFullPath(
												fname);
								if (new File(localFile).exists()) {
									openFileByType(ftype, localFile);
								} else {
									if (ActivityToolkit
											.getInstance().isWifiConnected()) {
										Intent intent = new Intent(mContext,
												DownloadActivity.class);
										intent.putExtra("url", url);
										intent.putExtra("fileType", ""
												+ ftype);
										intent.putExtra("fileName", fname);
										startActivity(intent);
									} else {
										ActivityToolkit
												.showCustomDialog(
														activity,
														"提示",
														"设备没有连接wifi，您确定要继续下载吗？",
														"是",
														"否",
														new View.OnClickListener() {
															@Override
															public void onClick(
																	View v) {
																if (((Integer) v
																		.getTag()) == 1) {
																	Intent intent = new Intent(
																			mContext,
																			DownloadActivity.class);
																	intent.putExtra(
																			"url",
																			url);
																	intent.putExtra(
																			"fileType",
																			""
																					+ ftype);
																	intent.putExtra(
																			"fileName",
																			fname);
																	startActivity(intent);
																}
															}
														});
									}
								}
							}
						}

					});
					RelativeLayout priceRelayout = (RelativeLayout) convertView
							.findViewById(R.id.relativeLayout2);
					// Upvote handler: it updates the count and icons at once, records the item,
					// then posts add_priceNum; a successful reply changes nothing more, while a
					// failure undoes the change.
					priceRelayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final RelativeLayout rv_price = (RelativeLayout) v;
							String d_no = (String) dic.get("seqno");
							boolean contains = _priceArray.contains(d_no);
							if (!contains) {
								TextView tv_price = (TextView) rv_price
										.findViewById(R.id.textView10);
								int old_price = 0;
								if ("" != (String) tv_price.getText()) {
									old_price = Integer.parseInt(
											(String) tv_price.getText());
								}
								// A shown count of "3" becomes "4" and is written back into the
								// row map so rebuilt rows keep it.
								String new_price = String.valueOf(old_price + 1);
								tv_price.setText(new_price);
								dic.put("priceNum", new_price);
								ImageView price_good_gray = (ImageView) rv_price
										.findViewById(R.id.imageView111);
								((ImageView) rv_price
										.findViewById(R.id.imageView112))
										.setVisibility(View.VISIBLE);
								price_good_gray.setVisibility(View.GONE);

								// Recorded before the request is sent, so taps made while it is
								// pending are ignored.
								_priceArray.add(d_no);
								RequestParams params = new RequestParams();
								params.put("datum_no", d_no);
								String jsessionid = UserDataManager
										.getInstance().getSessionID();
								String url = "datum/add_priceNum;jsessionid=";
								PBHttpHelper.post(
										UserDataManager.API_PATH + url
												+ jsessionid, params,
										new AsyncHttpResponseHandler() {
											@Override
											public void onSuccess(String data) {
											}

											@Override
											public void onFailure(Throwable e) {
												e.printStackTrace();
												ActivityToolkit.getInstance()
														.hideLoadingDialog();
												ActivityToolkit.getInstance()
														.showToast("网络异常，请检查网络");

												String d_no = (String) dic
														.get("seqno");
												// Removing the id lets the user upvote again; the
												// count drops by one, and a count of "1" becomes
												// empty text instead of "0".
												_priceArray.remove(d_no);
												TextView tv_price = (TextView) rv_price
														.findViewById(R.id.textView10);
												int old_price = Integer.parseInt(
														(String) tv_price
																.getText());
												String new_price = "";
												if (old_price > 1) {
													new_price = String.valueOf(
															old_price - 1);
												}
												dic.put("priceNum", new_price);
												tv_price.setText(new_price);
												ImageView price_good_gray = (ImageView) rv_price
														.findViewById(R.id.imageView111);
												((ImageView) rv_price
														.findViewById(R.id.imageView112))
														.setVisibility(View.GONE);
												price_good_gray
														.setVisibility(View.VISIBLE);
											}
										});
							}

						}
					});

					// A normal row's cache always has its text views set, since they are filled
					// whenever a non-"more" view is inflated.
					ItemViewCache cache = (ItemViewCache) convertView.getTag();
					cache.mTextView1.setText((String) dic.get("title"));
					cache.mTextView2.setText((String) dic.get("content"));
					cache.mTextView3.setText((String) dic.get("time"));

					// Lets onDownLoadBtnClick find this row's map from the button's tag.
					cache.idx = position;

					int fileType = ((Integer) dic.get("fileType")).intValue();
					ActivityToolkit.FileType type = fileTypes[fileType];
					switch (type) {
					case TYPE_WORD:
						cache.imageView1.setImageResource(R.drawable.icon_docx);
						break;
					case TYPE_EXCEL:
						cache.imageView1
								.setImageResource(R.drawable.icon_excel);
						break;
					case TYPE_PPT:
						cache.imageView1.setImageResource(R.drawable.icon_ppt);
						break;
					case TYPE_PDF:
						cache.imageView1.setImageResource(R.drawable.icon_pdf);
						break;
					case TYPE_MP4:
					case TYPE_AVI:
						cache.imageView1
								.setImageResource(R.drawable.icon_video);
						break;
					case TYPE_URL:
						cache.imageView1.setImageResource(R.drawable.icon_ie);
						break;
					}

					String priceNum = (String) dic.get("priceNum");
					TextView price = ((TextView) cache.relayout
							.findViewById(R.id.textView10));
					// Only a positive count is shown; "0" or an empty value leaves the field
					// blank.
					if (null != priceNum && !priceNum.isEmpty()
							&& Integer.parseInt(priceNum) > 0) {
						price.setText(priceNum);
					} else {
						price.setText("");
					}

					String d_no = (String) dic.get("seqno");
					// Items already upvoted keep the upvoted icon when their row is rebuilt or
					// recycled; any other item gets the grey icon back.
					if (_priceArray.contains(d_no)) {
						ImageView price_good_gray = (ImageView) cache.relayout
								.findViewById(R.id.imageView111);
						((ImageView) cache.relayout
								.findViewById(R.id.imageView112))
								.setVisibility(View.VISIBLE);
						price_good_gray.setVisibility(View.GONE);
					} else {
						cache.relayout.findViewById(R.id.imageView111)
								.setVisibility(View.VISIBLE);
						cache.relayout.findViewById(R.id.imageView112)
								.setVisibility(View.GONE);
					}


					// The download button is reused as a plain label showing loadTimes, in the
					// count's text color on a transparent background.
					String loadTimes = (String) dic.get("loadTimes");
					cache.mImageButton.setText(loadTimes);
					cache.mImageButton.setTextColor(price.getTextColors());
					cache.mImageButton.setBackgroundColor(Color.TRANSPARENT);


				}
				return convertView;
			}

			/**
			 * If a loader for this file name is already running, only the callback is swapped;
			 * otherwise a new loader starts and is recorded in the static map.
			 */
			public void setDownLoadStatus(String fileName, String url,
					FileLoaderCallback listener) {
				String localPath = UserDataManager.getInstance()
						.getLocalDownloadFullPath(fileName);

				ActivityToolkit.getInstance().logDebug(
						"fileDownloadingMap " + fileDownloadingMap + " size:"
								+ fileDownloadingMap.size());
				if (fileDownloadingMap.containsKey(fileName)) {
					// 已经在下载
					ActivityToolkit.getInstance().logDebug(
							"fileDownloadingMap containskey:" + fileName);
					PBAsyncFileLoader loader = fileDownloadingMap.get(fileName);
					loader.setFileLoaderCallback(listener);
				} else {
					// 未下载
					PBAsyncFileLoader loader = new PBAsyncFileLoader(url,
							localPath, listener);
					loader.load();
					fileDownloadingMap.put(fileName, loader);
				}

			}

			/**
			 * Reads the row cache from the clicked view's tag and looks up the row's map by its
			 * stored idx; clicks refused by canClick do nothing.
			 */
			public void onDownLoadBtnClick(View v) {
				if (!((DatumActivity) activity).canClick()) {
					return;
				}

				ItemViewCache viewCache = (ItemViewCache) v.getTag();
				((Integer) itemData.get(viewCache.idx).get("downloadState"))
						.intValue();
			}

			/**
			 * Maps the fileType int to a FileType; if opening throws, a toast names the file path.
			 */
			private void openFileByType(int fileType, String filePath) {
				try {
					ActivityToolkit.getInstance().openFileByType(
							fileTypes[fileType], filePath);
				} catch (Exception e) {
					e.printStackTrace();
					ActivityToolkit.getInstance().showToast("无法打开文件 " + filePath);
				}
			}

			/**
			 * Carries the row map, activity and adapter, which are set through the three setters
			 * below.
			 */
			public class MyFileLoaderCallback extends FileLoaderCallback {
				public HashMap<String, Object> dataMap;
				public Activity activity;
				public BaseAdapter adapter;

				@Override
				public void fileLoadingPercent(PBAsyncFileLoader loader,
						int percent) {

				}

				@Override
				public void fileLoaded(PBAsyncFileLoader loader,
						boolean isSuccess) {

				}

				public void setActivity(Activity act) {
					activity = act;
				}

				public void setAdapter(BaseAdapter adp) {
					adapter = adp;
				}

				public void setDataMap(HashMap<String, Object> map) {
					dataMap = map;
				}
			}

			/**
			 * Holds the looked-up child views of a row; "more" decides whether a recycled view can
			 * be reused, and idx is the row's position.
			 */
			private class ItemViewCache {
				public ImageView imageView1;
				public TextView mTextView1;
				public TextView mTextView2;
				public TextView mTextView3;
				public Button mImageButton;
				public ImageView mStatusView;
				public TextView mTextView4;
				boolean more;
				public int idx;
				public RelativeLayout relayout;

			}
		}
	}
}
