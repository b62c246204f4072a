/*
 * Shows a four-tab screen of consultation lists, each tab backed by one TrainFragment and one row
 * list owned by the activity. Selecting a tab swaps its fragment in and requests page one only if
 * that tab's list is empty. Pull-to-refresh also requests page one, and a trailing "more" row
 * requests the next page. Server replies are turned into row maps on the UI thread, merged into
 * the requesting tab's list, and that tab's adapter is notified. The fragments and adapters hold
 * the same list objects the activity clears and fills, so those lists are never replaced, only
 * mutated.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class ConsultationsActivity extends BaseActivity {
	private View view_subMenu;
	/**
	 * Each of these arrays is indexed by tab position 0 to 3, and the same index picks the
	 * matching row list and page counter.
	 */
	private Button[] topBtns = new Button[4];
	private TrainFragment[] fragments = new TrainFragment[4];
	private ListView[] listViews = new ListView[4];
	private RelativeLayout[] bottomLine = new RelativeLayout[4];
		
	/**
	 * Row lists for tabs 0 to 3. Each row is a map that always has a boolean "more" entry: true
	 * marks the load-more placeholder, false a consultation with the keys filled in
	 * dealRequestNewTrainsList.
	 */
	private ArrayList<Map<String, Object>> _itemArray1 = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> _itemArray2 = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> _itemArray3 = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> _itemArray4 = new ArrayList<Map<String, Object>>();
	
	/**
	 * A reply with at least this many items is taken as a full page and gets a "more" row
	 * appended.
	 */
	private static final int PAGE_MAX_NUM = 20;
	private static final int START_PAGE = 1;
	
	/**
	 * Last page merged into each tab; the "more" row asks for this value plus one.
	 */
	private int[] currentPage = new int[] {START_PAGE,START_PAGE,START_PAGE,START_PAGE};
	
	boolean pause = false;
	/**
	 * Maps a tab index to the "type" parameter sent to the server; here it is the identity
	 * mapping.
	 */
	int[] types = new int[]{0,1,2,3};
	/**
	 * Static, so it is shared by every instance; requestConsultationsList and the "more" row read
	 * it to decide which tab a request is for.
	 */
	public static int currentTabIndex = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT; 
		
		View v = LayoutInflater.from(this).inflate(R.layout.activity_consultations, null, false);
		mContentLayout.addView(v, params);
		
		mTitleView.setText("会诊中心");
		this.setRightButtonVisible(true);
		setRightButtonIcon(R.drawable.icon_plus);
		
		// The order of these buttons defines the tab order, and onTopBtnClicked maps a clicked
		// view back to its index through this array.
		topBtns[0] = (Button)findViewById(R.id.Button05);
		topBtns[1] = (Button)findViewById(R.id.Button04);
		topBtns[2] = (Button)findViewById(R.id.Button02);
		topBtns[3] = (Button)findViewById(R.id.Button03);
		
		fragments[0] = new TrainFragment();
		fragments[1] = new TrainFragment();
		fragments[2] = new TrainFragment();
		fragments[3] = new TrainFragment();
		
		// The lists must be attached before showTab runs, because a fragment builds its adapter
		// from its itemData in onCreateView.
		fragments[0].setData(_itemArray1);
		fragments[1].setData(_itemArray2);
		fragments[2].setData(_itemArray3);
		fragments[3].setData(_itemArray4);
		
		fragments[0].setActivity(this);
		fragments[1].setActivity(this);
		fragments[2].setActivity(this);
		fragments[3].setActivity(this);
		
		fragments[0].setIndex(0);
		fragments[1].setIndex(1);
		fragments[2].setIndex(2);
		fragments[3].setIndex(3);
		
		bottomLine[0] = (RelativeLayout)findViewById(R.id.tab_bottom_line1);
		bottomLine[1] = (RelativeLayout)findViewById(R.id.tab_bottom_line2);
		bottomLine[2] = (RelativeLayout)findViewById(R.id.tab_bottom_line3);
		bottomLine[3] = (RelativeLayout)findViewById(R.id.tab_bottom_line4);
		
		// Runs after the buttons, fragments and bottom lines are set, since it recolours all four
		// tabs and commits fragments[0], which also triggers the first page request.
		showTab(0);
		initSubMenuView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		pause = true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any menu items.
		return true;
	}

	/**
	 * One list page per tab. It shows a shared item list with pull-from-start refresh and asks the
	 * activity to load pages. Static, so the framework can create it again when it restores the
	 * activity.
	 */
	public static class TrainFragment extends Fragment implements PullToRefreshBase.OnRefreshListener<ListView> {
		private PullToRefreshListView listView;
		Activity activity;
		private int tabIndex;
		TrainAdapter trainAdapter;
		ArrayList<Map<String, Object>> itemData = new ArrayList<Map<String,Object>>();
		
		/**
		 * Stores the reference, not a copy. An adapter already built keeps the list it got in
		 * onCreateView, so later calls only reach it when the same list object is passed.
		 */
		public void setData(ArrayList<Map<String, Object>> data) {
			itemData = data;
		}
		
		public void setActivity(Activity act) {
			activity = act;
		}
		
		public void setIndex(int index) {
			tabIndex = index;
		}
		public PullToRefreshListView getListView(){
			return listView;
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.layout_listview, container, false);
			
			listView = (PullToRefreshListView)view.findViewById(R.id.listview);
			// Only pull from the top is enabled; paging forward goes through the "more" row
			// instead.
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			listView.setOnRefreshListener(this);
			
			// The adapter reads the same list the activity mutates, so notifyDataSetChanged alone
			// is enough to show new rows.
			trainAdapter = new TrainAdapter(inflater.getContext(), itemData);
			listView.setAdapter(trainAdapter);
			
			listView.getRefreshableView().setDivider(null);
			listView.getRefreshableView().setDividerHeight(0);
			listView.setBackgroundColor(0xFFF7F7F7);
			
			return view;
		}

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			((ConsultationsActivity) activity).requestConsultationsList(START_PAGE);
		}

		private class TrainAdapter extends BaseAdapter {
			private Context mContext;
			ArrayList<Map<String, Object>> itemArray;

			public TrainAdapter(Context context, ArrayList<Map<String, Object>> itemData) {
				mContext = context;
				itemArray = itemData;
			}

			@Override
			public int getCount() {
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
			
			/**
			 * Holds the looked-up child views of one row. The more flag records which layout the
			 * view was inflated from; for a "more" row, every view field stays null.
			 */
			private class ItemViewCache {
				public TextView mTextView1;
				public TextView mTextView2;
				public TextView mTextView3;
				public TextView mTextView4;
				public TextView mTextView5;
				public TextView mTextView6;

				public ImageView mImageView1;
				
				public ImageView mVipReplyIV;
				
				boolean more;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				final Map<String, Object> dic = itemArray.get(position);
				
				// Every row map must carry "more", or unboxing this null value throws.
				boolean more = (boolean)dic.get("more");
				
				// A recycled view is reused only if it was built for the same kind of row;
				// otherwise it is dropped and a new one is inflated.
				if(convertView != null) {
					ItemViewCache cache = (ItemViewCache)convertView.getTag();
					if(cache.more != more) {
						convertView = null;
					}
				}

				if (convertView == null) {
					final ItemViewCache viewCache = new ItemViewCache();
					if(more) {
						convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_more, null);
					}
					else {
						convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_consultation, null);
						
						viewCache.mTextView1 = (TextView)convertView.findViewById(R.id.textView1);
						viewCache.mTextView2 = (TextView)convertView.findViewById(R.id.textView2);
						viewCache.mTextView3 = (TextView)convertView.findViewById(R.id.textView3);
						viewCache.mTextView4 = (TextView)convertView.findViewById(R.id.TextView01);
						viewCache.mTextView5 = (TextView)convertView.findViewById(R.id.TextView02);
						viewCache.mImageView1 = (ImageView)convertView.findViewById(R.id.imageView1);
						viewCache.mTextView6 = (TextView)convertView.findViewById(R.id.textView5);
						viewCache.mVipReplyIV = (ImageView)convertView.findViewById(R.id.vip_iv);
					}
					
					viewCache.more = more;
					convertView.setTag(viewCache);
				}

				// The listener is set again on each bind, because recycled views may have carried
				// a different row's listener.
				if (more) {
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Works out the next page from the shown tab: for example, after page
							// 1 is merged currentPage is 1, so a tap requests page 2.
							int tabIndex = currentTabIndex;
							int curPage = ((ConsultationsActivity) TrainFragment.this.activity).currentPage[tabIndex];
							curPage++;
							((ConsultationsActivity) TrainFragment.this.activity).requestConsultationsList(curPage);
						}
					});
				} else {
					ItemViewCache cache = (ItemViewCache)convertView.getTag();
					
					final String title = (String) dic.get("title");
					final String content = (String) dic.get("content");
					// These casts unbox Integer values stored by dealRequestNewTrainsList.
					int isConsultation = (int)dic.get("isConsultation");
					final String createName = (String) dic.get("createName");
					
					cache.mTextView1.setText(Utils.replaceEmojiStrToEmoji(title));
					
					if(isConsultation == 1) {
						cache.mVipReplyIV.setVisibility(View.VISIBLE);
					}
					else {
						cache.mVipReplyIV.setVisibility(View.GONE);
					}
					
					cache.mTextView2.setText(Utils.replaceEmojiStrToEmoji(content));
					
					cache.mTextView3.setText((String) dic.get("time"));
					
					int replyNum = (int) dic.get("replyNum");
					// The shown count is expert plus origin (stored as replyNum) plus doctor
					// (stored as commentNum); for example 2, 1 and 4 give 7.
					Integer commentNum = replyNum + (int) dic.get("commentNum");
					cache.mTextView4.setText(commentNum.toString());
					
					cache.mTextView6.setText(createName);
					
					JSONArray hrefs = (JSONArray)dic.get("hrefs");
					
					// The image marker appears only when the row has at least one href.
					if (hrefs.length()>0) {
						cache.mImageView1.setVisibility(View.VISIBLE);
					}
					else {
						cache.mImageView1.setVisibility(View.GONE);
					}
					
					// Passes the row's fields to ConsultationDetailsActivity; the hrefs array is
					// sent as its JSON text, and the counts are sent as ints.
					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							
							String cNo = (String) dic.get("cNo");
							JSONArray hrefs = (JSONArray) dic.get("hrefs");
							int isAttention = (int) dic.get("isAttention");
							int cType = (int) dic.get("cType");
							int createId = (int) dic.get("createId");
							String createTime = (String) dic.get("createTime");
							String createTime0 = (String) dic.get("createTime0");
							
							Intent intent = new Intent(TrainAdapter.this.mContext,
									ConsultationDetailsActivity.class);

							intent.putExtra("cNo", cNo);
							intent.putExtra("hrefs", hrefs.toString());
							intent.putExtra("cType", cType);
							intent.putExtra("createId", createId);
							
							intent.putExtra("title", title);
							intent.putExtra("content", content);
							
							intent.putExtra("createTime", createTime);
							intent.putExtra("createTime0", createTime0);
							
							intent.putExtra("createName", createName);
							intent.putExtra("isAttention", isAttention);
							intent.putExtra("expertNum", (int)dic.get("expertNum"));
							intent.putExtra("originNum", (int)dic.get("originNum"));
							intent.putExtra("doctorNum", (int)dic.get("doctorNum"));
							
							startActivity(intent);
						}
					});
				}

				return convertView;
			}
		}
	}
	
	@Override
	protected void initSubMenuView() {
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// The submenu is inflated once, starts hidden and sits on top of the content layout;
		// onRightButtonClicked toggles it.
		if(view_subMenu == null) {
			view_subMenu = inflater.inflate(R.layout.layout_submenu, null, false);
			view_subMenu.setVisibility(View.GONE);
			mContentLayout.addView(view_subMenu);
		}		
		
		// Screen density turns the 40 dp row height into pixels; for example, a density of 2.0
		// gives 80 px.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		LinearLayout linearlayout = (LinearLayout)view_subMenu.findViewById(R.id.linearLayout3);
		
		
		TextView btn_all = new TextView(this);
		LinearLayout allLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp_all = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(40*dm.density));
		allLayout.setLayoutParams(lp_all);
		allLayout.setBackgroundResource(R.drawable.normal_bk_4);
		allLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(v != null) {
					
					// The previously pressed entry's text is reset through its tag, which holds
					// its TextView (set below), so the tag must stay a TextView.
					if(btn_pressed != null) {
						((TextView)btn_pressed.getTag()).setTextColor(0xFF444444);
					}
					
					btn_pressed = v;
					onClickSubMenuAllButton();
					closeSubMenu();
				}
			}			
		});
		
		btn_all.setText("发起申请");
		
		LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp0.setMargins(20, 5, 5, 5);
		btn_all.setLayoutParams(lp0);
		btn_all.setTextColor(0xFF444444);
		btn_all.setGravity(Gravity.CENTER_VERTICAL);
		
		allLayout.setGravity(Gravity.CENTER_VERTICAL);
		allLayout.addView(btn_all);
		
		linearlayout.addView(allLayout);
		
		// The tag is set after the listener, but before any click can happen, and must be the
		// label TextView because the click handler casts it.
		allLayout.setTag(btn_all);
		
	}
	
	@Override
	public void onClickSubMenuAllButton() {
		// The submenu is hidden before the new screen starts, so it is closed when the user comes
		// back.
		view_subMenu.setVisibility(View.GONE);
		
		Intent intent = new Intent(this, ConsultationReplyActivity.class);
		startActivity(intent);
	}
	
	@Override
	public void onRightButtonClicked() {
		// Only VISIBLE and GONE are toggled; any other visibility is left unchanged.
		if(view_subMenu.getVisibility() == View.VISIBLE) {
			view_subMenu.setVisibility(View.GONE);
		}
		else if(view_subMenu.getVisibility() == View.GONE) {
			view_subMenu.setVisibility(View.VISIBLE);
		}
	}
	
	public void requestConsultationsList(final int page) {
		
		// The page number and the tab type go as form parameters, and the session id is added to
		// the request path.
		ActivityToolkit.getInstance().logDebug("current page: " + page);
		
		RequestParams params = new RequestParams();
		params.put("page_number", ""+page);
		params.put("type", ""+types[currentTabIndex]);
		// The reply goes to the tab it was asked for, even if another tab is shown by then.
		final int tabIndex = currentTabIndex;
		
		// The loading dialog is hidden in both the success and the failure callbacks.
		ActivityToolkit.getInstance().showLoadingDialog();
		
		String jsessionid = UserDataManager.getInstance().getSessionID();
		PBHttpHelper.post(UserDataManager.SERVER_URL_NEW + "consultation/get_consultation_list;jsessionid=" + jsessionid, params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String data) {
						ActivityToolkit.getInstance().hideLoadingDialog();
						// Every reply ends the pull-to-refresh indicator, whatever it holds.
						fragments[tabIndex].getListView().onRefreshComplete();
						
						try {
							JSONObject obj = new JSONObject(data);
							// Replies without success true are ignored apart from ending the
							// indicator. An errorCode of 1 starts autoLogin and leaves the list
							// untouched.
							boolean success = obj.optBoolean("success");
							if (success) {
								int errorCode = obj.optInt("errorCode");
								
								if(errorCode == 1) {
									ActivityToolkit.getInstance().autoLogin();
								}
								else{
									// If "data" is missing this is null; dealRequestNewTrainsList
									// then records the page but merges nothing.
									final JSONArray dataArray = obj.optJSONArray("data");
									
									// Merging runs on the UI thread because it changes adapter
									// data and calls notifyDataSetChanged.
									ConsultationsActivity.this.currentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ConsultationsActivity.this.dealRequestNewTrainsList(page, dataArray, tabIndex);
										}
									});
								}
							}
						}
						catch(Exception e) {
							// Parsing errors are only printed; the list keeps its previous rows.
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable e) {
						e.printStackTrace();
						ActivityToolkit.getInstance().hideLoadingDialog();
						// 请求失败：提示网络异常
						ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
						// The indicator on the requested tab is ended so the list does not stay in
						// its refreshing state.
						fragments[tabIndex].getListView().onRefreshComplete();
					}

				});
	}

	/**
	 * Merges one page of results into the list of the tab it was requested for (tabIndex). Page 1
	 * replaces the list, and later pages are appended after the placeholder row is removed.
	 */
	public void dealRequestNewTrainsList(int curPage, JSONArray dataArray, int tabIndex) {
		// Called again here, since this method can also run outside the request callbacks.
		fragments[tabIndex].getListView().onRefreshComplete();
		
		// The page is recorded before the null check, so a reply without data still moves the
		// counter.
		currentPage[tabIndex] = curPage;
		
		if(dataArray != null) {
			// For a later page, the last row is removed first; it is the "more" placeholder added
			// when the previous page was full.
			if(curPage != START_PAGE) {
				
				if(tabIndex == 0) {
					if (_itemArray1.size() > 0) {
						_itemArray1.remove(_itemArray1.size() - 1);
					}
				} else if(tabIndex == 1) {
					if (_itemArray2.size() > 0) {
						_itemArray2.remove(_itemArray2.size() - 1);
					}
					
				} else if(tabIndex == 2) {
					if (_itemArray3.size() > 0) {
						_itemArray3.remove(_itemArray3.size() - 1);
					}
				} else if(tabIndex == 3) {
					if (_itemArray4.size() > 0) {
						_itemArray4.remove(_itemArray4.size() - 1);
					}
				}
				
			} else {
				
				// Page one replaces the tab's rows, so a refresh does not duplicate items.
				switch(tabIndex) {
					case 0:
						_itemArray1.clear();
						break;
					case 1:
						_itemArray2.clear();
						break;
					case 2:
						_itemArray3.clear();
						break;
					case 3:
						_itemArray4.clear();
				}
			}
			
			// Each item becomes a row map; missing fields fall back to the opt defaults, such as 0
			// or an empty string.
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject dataObject = dataArray.optJSONObject(i);
				String cNo = dataObject.optString("cNo");
				String title = dataObject.optString("cTitle");
				String content = dataObject.optString("cContent");
				String createName = dataObject.optString("createName");
				String cIcon = dataObject.optString("cIcon");
				
				int cType = dataObject.optInt("cType");
				
				JSONArray hrefsAry = dataObject.optJSONArray("hrefs");
				
				long time = dataObject.optLong("updateTime");
				long time0 = dataObject.optLong("createTime");
				int createId = dataObject.optInt("createId");
				
				int expertNum = dataObject.optInt("expertNum");
				int originNum = dataObject.optInt("originNum");
				int doctorNum = dataObject.optInt("doctorNum");
				int isAttention = dataObject.optInt("isAttention");
				int isConsultation = dataObject.optInt("isConsultation");

				// 处理时间类型，成可显示的时间格式
				String timeStr = UserDataManager.getInstance().convertTime2DataFormat(time);
				String time0Str = UserDataManager.getInstance().convertTime2DataFormat(time0);
				// The "createTime" entry is formatted from updateTime with the second format,
				// while "createTime0" comes from the creation time.
				String createTime = UserDataManager.getInstance().convertTime2DataFormat2(time);

				Map<String, Object> dic = new HashMap<String, Object>();
				dic.put("more", false);
				dic.put("title", title);
				dic.put("content", content);
				dic.put("createId", createId);
				dic.put("createName", createName);
				dic.put("time", timeStr);
				dic.put("createTime", createTime);
				dic.put("createTime0", time0Str);
				// Stored split like this so the adapter can add the two numbers for its count,
				// while the three raw counts are kept below for the details screen.
				dic.put("replyNum", expertNum + originNum);
				dic.put("commentNum", doctorNum);
				dic.put("cNo", cNo);
				dic.put("hrefs", hrefsAry);
				dic.put("cIcon", cIcon);
				dic.put("cType", cType);
				dic.put("isAttention", isAttention);
				dic.put("isConsultation", isConsultation);
				
				dic.put("expertNum", expertNum);
				dic.put("originNum", originNum);
				dic.put("doctorNum", doctorNum);
				
				if(tabIndex == 0) {
					_itemArray1.add(dic);
				} else if(tabIndex == 1) {
					_itemArray2.add(dic);
				} else if(tabIndex == 2) {
					_itemArray3.add(dic);
				} else if(tabIndex == 3) {
					_itemArray4.add(dic);
				}
			}
			
			// A full page gets a placeholder: 20 items add a "more" row and 15 do not. A last page
			// of exactly 20 still gets one, and the next request then returns fewer.
			if (dataArray.length() >= PAGE_MAX_NUM) {
				Map<String, Object> dic = new HashMap<String, Object>();
				dic.put("more", true);
				
				if(tabIndex == 0) {
					_itemArray1.add(dic);
				} else if(tabIndex == 1) {
					_itemArray2.add(dic);
				} else if(tabIndex == 2) {
					_itemArray3.add(dic);
				} else if(tabIndex == 3) {
					_itemArray4.add(dic);
				}
			}
			
			// The same list object is passed again, so the fragment's reference does not change.
			if(tabIndex == 0) {
				fragments[tabIndex].setData(_itemArray1);
			} else if(tabIndex == 1) {
				fragments[tabIndex].setData(_itemArray2);
			} else if(tabIndex == 2) {
				fragments[tabIndex].setData(_itemArray3);
			} else if(tabIndex == 3) {
				fragments[tabIndex].setData(_itemArray4);
			}
			
			// The adapter exists only after the fragment's view has been created; before that, the
			// new rows appear when onCreateView builds it.
			if(fragments[tabIndex].trainAdapter != null) {
				fragments[tabIndex].trainAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public void showTab(int index) {
		// All four tabs are reset first, then the chosen one is highlighted in both text and
		// underline.
		for(int i=0;i<4;++i) {
			topBtns[i].setTextColor(0xFF444444);
			bottomLine[i].setBackgroundColor(0x00000000);
		}
		
		topBtns[index].setTextColor(0xFF3CC8FC);
		
		currentTabIndex = index;
		bottomLine[index].setBackgroundColor(0xFF1D82E2);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
    	// Replacing the container's fragment shows only the chosen tab; the others keep their row
    	// lists in the activity.
    	transaction.replace(R.id.fragments_parent, fragments[currentTabIndex]);
    	transaction.commit();

    	// A tab that already has rows is not reloaded, so going back to a tab shows its earlier
    	// list and page.
    	boolean needRequest = true;
    	
		if(currentTabIndex == 0) {
			if (_itemArray1.size() > 0) {
				needRequest = false;
			}
		} else if(currentTabIndex == 1) {
			if (_itemArray2.size() > 0) {
				needRequest = false;
			}
			
		} else if(currentTabIndex == 2) {
			if (_itemArray3.size() > 0) {
				needRequest = false;
			}
		} else if(currentTabIndex == 3) {
			if (_itemArray4.size() > 0) {
				needRequest = false;
			}
		}
		
		if(needRequest) {
			this.requestConsultationsList(START_PAGE);
		}
	}
	
	public void onTopBtnClicked(View v) {
		// Stays -1 if the view matches no tab button, and then nothing changes.
		int currentIndex = -1;
		for(int i=0;i<topBtns.length;++i) {
			if(v.getId() == topBtns[i].getId()) {
				currentIndex = i;
				break;
			}
		}
		
		if(currentIndex != -1) {
			showTab(currentIndex);
		}
	}
}
