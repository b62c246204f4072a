/*
 * Shows a paged list of surveys in a ListView placed inside the base activity's content layout.
 * Intent extras set an optional train number and choose between the general survey list and the
 * user's own surveys. The sub-menu resets the list to all surveys or filters it by department.
 * requestSurveyList posts the filters and page number, and on the UI thread dealRequestSurveyList
 * appends rows to _itemArray, which the adapter reads directly. When a full page of 20 arrives, a
 * trailing "more" row is added; tapping it loads the next page, whose rows replace that
 * placeholder.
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

public class SurveyActivity extends BaseActivity {
	
	/**
	 * Pages are numbered from 1. A START_PAGE result is treated as a fresh list, so no trailing
	 * placeholder is removed for it.
	 */
	private static final int START_PAGE = 1;
	/**
	 * A page with at least this many items is taken to mean more may follow, which adds the "more"
	 * row.
	 */
	private static final int PAGE_MAX_NUM = 20;
	
	/**
	 * Each map is one row: display strings, survey link data, and a "more" flag that tells the
	 * adapter which layout to use. It is changed only on the UI thread, followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<Map<String, Object>> _itemArray = new ArrayList<Map<String, Object>>();
	
	SurveyAdapter surveyAdapter = null;
	
	/**
	 * -1 means no department filter, and departmentId is then left out of the request.
	 */
	protected int curDepartmentId = -1;
	
	protected String curTrainNo = null;
	
	protected boolean mySurveyFlag = false;
	
	/**
	 * The last page applied to the list; the "more" row asks for currentPage + 1.
	 */
	private int currentPage = START_PAGE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ViewGroup.LayoutParams  layout = new ViewGroup.LayoutParams(0, 0);
		layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
		
		surveyAdapter = new SurveyAdapter(this);
		
		ListView lv = new ListView(this);
		mContentLayout.addView(lv, layout);
		lv.setAdapter(surveyAdapter);
		lv.setBackgroundColor(0xfff7f7f7);
		lv.setDivider(null);
		lv.setDividerHeight(0);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Missing extras leave the defaults in place: no train filter and the general list.
			Object objTrainNo = bundle.get("trainNo");
			if (objTrainNo != null) {
				curTrainNo = (String)objTrainNo;
			}
			
			Object objFlag = bundle.get("mySurveyFlag");
			if (objFlag != null) {
				mySurveyFlag = (Boolean)objFlag;
			}
		}
		
		// The title depends on mySurveyFlag, so it is set only after the extras are read.
		mTitleView.setText(mySurveyFlag ? "我的问卷" : "调查问卷");
		
		initSubMenuView();
		
		requestSurveyList(START_PAGE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void onRightButtonClicked() {
		// Toggles the sub-menu between VISIBLE and GONE. A view that is INVISIBLE is left
		// unchanged.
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
		// "All" clears both filters and the current rows, then always refetches page 1.
		curTrainNo = null;
		curDepartmentId = -1;
		_itemArray.clear();
		surveyAdapter.notifyDataSetChanged();
		requestSurveyList(START_PAGE);
	}
	
	@Override
	protected void onClickSubMenuOfficeButton(int officeId) {
		// The train filter is always dropped. A refetch happens only when the department actually
		// changes, so picking the same department again leaves the list as it is.
		curTrainNo = null;
		if (officeId != curDepartmentId) {
			curDepartmentId = officeId;
			_itemArray.clear();
			surveyAdapter.notifyDataSetChanged();
			requestSurveyList(START_PAGE);
		}
	}
	
	private void requestSurveyList(final int page) {
		if (page == 0) {
			_itemArray.clear();
		}
		RequestParams params = new RequestParams();
		// train_no is sent only when non-empty, and departmentId only when a department is chosen.
		if (curTrainNo != null && curTrainNo.length() > 0) {
			params.put("train_no", curTrainNo);
		}
		if (curDepartmentId != -1) {
			params.put("departmentId", ""+curDepartmentId);
		}
		params.put("page_number", ""+page);
		
		ActivityToolkit.getInstance().showLoadingDialog();
		
		String jsessionid = UserDataManager.getInstance().getSessionID();
		// mySurveyFlag swaps the endpoint, while the parameters stay the same; the session id is
		// appended to the path.
		String url = "survey/get_survey_list;jsessionid=";
		if (mySurveyFlag) {
			 url = "survey/get_my_survey;jsessionid=";
		}
		PBHttpHelper.post(UserDataManager.API_PATH + url+jsessionid, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(final String data) {
				// The loading dialog is hidden on both success and failure, before the reply is
				// parsed.
				ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					if (success) {
						int errorCode = obj.optInt("errorCode");
						// With errorCode 1 the toolkit's autoLogin takes over and the list is not
						// updated. A reply with success false changes nothing.
						if (errorCode == 1) {
							// Session 失效
							ActivityToolkit.getInstance().autoLogin();
						} else {
							final JSONArray dataArray = obj.optJSONArray("data");
							
							// Rows are applied on the UI thread because the adapter reads
							// _itemArray while drawing.
							currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dealRequestSurveyList(page, dataArray);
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
	
	private void dealRequestSurveyList(int curPage, JSONArray dataArray) {
		// currentPage is updated even when the reply carries no data array.
		currentPage = curPage;
		if (dataArray != null) {
			
			ActivityToolkit.getInstance().logDebug("dataarray.size: " + dataArray.length());

			// On later pages, the last row is the previous page's "more" placeholder, which is
			// dropped before appending. For example, page 1 returns 20 items, giving 21 rows; page
			// 2 returns 5, so index 20 is removed and 5 are added, giving 25 rows and no new
			// placeholder.
			if (curPage != START_PAGE && _itemArray.size() > 0) {
				_itemArray.remove(_itemArray.size()-1);
			}
			
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject dataObject = dataArray.optJSONObject(i);
				final String title = dataObject.optString("departmentName");
				final String content = dataObject.optString("surveyName");
				final long time = dataObject.optLong("createTime");
				final int surveyObject = dataObject.optInt("surveyObject");
				final String surveyHref = dataObject.optString("surveyHref");
				final String surveyNo = dataObject.optString("surveyNo");
				String timeStr = UserDataManager.getInstance().convertTime2DataFormat(time);
				
				int loadTimes = dataObject.optInt("loadTimes");
				Map<String, Object>	dic = new HashMap<String, Object>();
				dic.put("title", title);
				dic.put("content", content);
				dic.put("time", timeStr);
				dic.put("surveyHref", surveyHref);
				dic.put("surveyObject", surveyObject);
				dic.put("surveyNo", surveyNo);
				// Every real row carries "more" = false, because getView casts this key on every
				// row.
				dic.put("more", false);
				dic.put("loadTimes", loadTimes);
				_itemArray.add(dic);
			}
			
			// The placeholder carries only "more" and blank strings; getView reads no other keys
			// for it.
			if (dataArray.length() >= PAGE_MAX_NUM) {
	    		// 还有更多
	    		Map<String, Object>	dic = new HashMap<String, Object>();
				dic.put("more", true);
				dic.put("title", "");
				dic.put("content", "");
				dic.put("time", "");
				_itemArray.add(dic);
	    	}
			
			surveyAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Reads the outer _itemArray by position. getItem and getItemId are not used for data.
	 */
	private class SurveyAdapter extends BaseAdapter {

        private Context mContext;

        public SurveyAdapter(Context context) {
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
        
        /**
         * The holder is stored in the row's tag. The "more" field records which of the two layouts
         * the row was inflated from.
         */
        private class ItemViewCache {
            public TextView  mTextView1;
            public TextView  mTextView2;
            public TextView  mTextView3;
            public TextView  mTextView4;
            public TextView  mTextView02;
            public ImageView mImageView1;
            public boolean   more;
            public TextView  mTextView5;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

        	final Map<String, Object>	dic = _itemArray.get(position);
        	Boolean more = (Boolean)dic.get("more");
        	
        	// A recycled row is reused only when its layout kind matches this position. For
        	// example, a survey row offered for the "more" position is discarded and re-inflated.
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
                	convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_survey, null);
                	viewCache.mTextView1 = (TextView) convertView.findViewById(R.id.textView1);
                	viewCache.mTextView2 = (TextView) convertView.findViewById(R.id.textView2);
                	viewCache.mTextView3 = (TextView) convertView.findViewById(R.id.textView3);
                	viewCache.mTextView4 = (TextView) convertView.findViewById(R.id.TextView01);
                	viewCache.mImageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
                	viewCache.mTextView5 = (TextView) convertView.findViewById(R.id.textView4);
                	viewCache.mTextView02 = (TextView) convertView.findViewById(R.id.TextView02);
                }
                viewCache.more = more;
                convertView.setTag(viewCache);
            }
            if (more) {
            	convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestSurveyList(currentPage+1);
					}
				});
            } else {
            	ItemViewCache cache = (ItemViewCache) convertView.getTag();
                
        		cache.mTextView1.setText((String)dic.get("title"));
        		cache.mTextView2.setText((String)dic.get("content"));
        		cache.mTextView3.setText((String)dic.get("time"));
        		cache.mTextView02.setText("转发次数: "+dic.get("loadTimes"));
        		// surveyObject 1 shows the doctor label in green and 2 the patient label in red.
        		final int surveyObject = (Integer)dic.get("surveyObject");
        		if (surveyObject == 1) {
        			cache.mTextView4.setText("面向医生");
        			cache.mTextView4.setTextColor(0xff7fcf77);
        			cache.mImageView1.setImageResource(R.drawable.icon_doc_green);
        		} else if (surveyObject == 2) {
        			cache.mTextView4.setText("面向患者");
        			cache.mTextView4.setTextColor(0xfff46845);
        			cache.mImageView1.setImageResource(R.drawable.icon_doc_red);
        		} else {
        			// neither audience: nothing left from a recycled row
        			cache.mTextView4.setText("");
        			cache.mImageView1.setImageDrawable(null);
        		}
        		
        		// The listener is reassigned on every bind and captures this position's map, so a
        		// recycled row opens the survey it now shows. It does nothing when canClick()
        		// returns false.
        		convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!canClick()) {
							return;
						}
						
						final String surveyHref = (String)dic.get("surveyHref");
						final String surveyNo = (String)dic.get("surveyNo");
						
						// Opens the survey link in WebviewActivity, passing surveyNo and share "1"
						// along with the URL and title.
						Intent intent = new Intent(mContext, WebviewActivity.class);
						intent.putExtra("url", surveyHref);
						intent.putExtra("title", "调查问卷");
						intent.putExtra("surveyNo", surveyNo);
						intent.putExtra("share", "1");
						startActivity(intent);
					}
				});
            }
            return convertView;
        }
    }
}
