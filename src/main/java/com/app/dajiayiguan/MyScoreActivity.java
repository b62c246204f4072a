/*
 * Shows the user's training credits: a total, a per-type line and a list of trainings. onCreate
 * inflates the layout into the base content area, builds a ListView whose adapter reads
 * _itemArray, and then sends the request. The reply fills the text views, and its data array is
 * turned into maps appended to _itemArray before the adapter is notified. The keys and boxed types
 * written in dealRequestMyScore must match the casts in getView.
 */
package com.app.dajiayiguan;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class MyScoreActivity extends BaseActivity {
	
    private MyScoreAdapter myScoreAdapter = null;
    /**
     * Rows shared by dealRequestMyScore, which appends, and the adapter, which reads. The list is
     * never cleared in this class, so each call appends after any existing rows.
     */
    ArrayList<Map<String, Object>> _itemArray = new ArrayList<Map<String, Object>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The same fill-parent params size both the inflated content and the list added below.
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(0, 0);
		p.width   = ViewGroup.LayoutParams.FILL_PARENT;
		p.height  = ViewGroup.LayoutParams.FILL_PARENT;

		View v = View.inflate(this, R.layout.layout_myscore, null);
		this.mContentLayout.addView(v, p);
		 
		mTitleView.setText("我的学分");  
		

	    // Adapter  
	    ListView listView = new ListView(this);
	    myScoreAdapter = new MyScoreAdapter(this);
	    listView.setAdapter(myScoreAdapter);

	    RelativeLayout score_view = (RelativeLayout) mContentLayout.findViewById(R.id.RelativeLayout_score_view);
	    score_view.addView(listView, p);
	    
	    // Both calls are used so that no divider and no gap appear between rows.
	    listView.setDivider(null);
	    listView.setDividerHeight(0);
	    
	    // The request is sent last, so the adapter already exists when the reply arrives.
	    requestMyScore();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void requestMyScore() {
		ActivityToolkit.getInstance().showLoadingDialog();
		final RequestParams params = new RequestParams();
    	String jsessionid = UserDataManager.getInstance().getSessionID();
    	// The session id is appended as a ;jsessionid= path parameter, and the params stay empty.
    	final String path = UserDataManager.API_PATH + "user/getMyCredit;jsessionid=" + jsessionid;

        PBHttpHelper.post(path, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String data) {
            	
	            ActivityToolkit.getInstance().hideLoadingDialog();
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.optBoolean("success");
					// An unsuccessful reply returns silently; the loading dialog is already
					// hidden.
					if (!success) {
						return;
					}
					int errorCode = obj.optInt("errorCode");
					// errorCode 1 starts autoLogin and skips rendering.
					if (errorCode == 1) {
						ActivityToolkit.getInstance().autoLogin();
						return;
					}
					
					
					
					setCreditTotal(obj.optInt("allCredit"));

					  // Both values are read as strings, so oneCredit 12 and twoCredit 3 give "I
					  // 类学分: 12  II 类学分: 3".
					  String text = String.format("I 类学分: %s  II 类学分: %s", obj.optString("oneCredit"), obj.optString("twoCredit"));
					  TextView tv = (TextView) mContentLayout.findViewById(R.id.TextView02);
					  tv.setText(text);
		            
					  
					  JSONArray dataArray = obj.optJSONArray("data");
					  
					  // A missing or empty data array leaves the list unchanged, while the totals
					  // above are still shown.
					  if (dataArray == null || dataArray.length() == 0) {
						  return;
					  }
					  
					  // The list update is posted to the UI thread because the adapter
					  // notification must run there.
					  currentActivity.runOnUiThread(new Runnable() {
						  public void run() {
							  dealRequestMyScore(dataArray);
						  }
					  });				  
					  
					  
				}
				catch (Exception e) {
					e.printStackTrace();
				}

		    }
            public void onFailure(Throwable e) {
            	ActivityToolkit.getInstance().hideLoadingDialog();
                ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				e.printStackTrace();
            }
        });
	}
	
	
	/**
	 * Converts each array element into a map with four keys and notifies the adapter once after
	 * the whole batch.
	 */
	private void dealRequestMyScore(JSONArray array) {
		if (array == null || array.length() == 0) {
			return;			
		}
		
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			
			// opt getters give 0 for missing numeric fields and an empty value for a missing name.
			long trainTime = item.optLong("trainTime");
			String trainName = item.optString("trainName");
			int credit = item.optInt("credit");
			int creditType = item.optInt("creditType"); // 培训类型(1:I类 2:II类)
			
			Map<String, Object> dic = new HashMap<String, Object>();
			// Autoboxing stores trainTime as Long and the other numbers as Integer; getView casts
			// them back to these types, so changing a type here breaks that cast.
			dic.put("trainTime", trainTime);
			dic.put("trainName", trainName);
			dic.put("credit", credit);
			dic.put("creditType", creditType);
			
			_itemArray.add(dic);
		}
		
		
        myScoreAdapter.notifyDataSetChanged();
	}

	
	
    /**
     * Reads the enclosing activity's _itemArray directly; rows are identified only by position,
     * and getItem and getItemId carry no data.
     */
    class MyScoreAdapter extends BaseAdapter {  
    	private Context mContext;
        
        public MyScoreAdapter(Context context) {
        	mContext = context;
        } 
        
        public int getCount()  
        {  
            return _itemArray.size();   
        }  
        
        public Object getItem(int position)  
        {   
            return null;   
        }  
  
        public long getItemId(int position)  
        {   
            return 0;  
        }  
  
        /**
         * Inflates a row only when there is no view to reuse, caching its three TextViews in the
         * tag so later reuse skips findViewById.
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        { 
        	if (convertView == null) {
        		convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_myscore_item, null);
        		
        		ItemViewCache viewCache = new ItemViewCache();
        		viewCache.mTextView1 = (TextView)convertView.findViewById(R.id.textView4);
        		viewCache.mTextView2 = (TextView)convertView.findViewById(R.id.TextView02);
        		viewCache.mTextView3 = (TextView)convertView.findViewById(R.id.TextView03);
        		       		
        		convertView.setTag(viewCache);
        	}
        	
        	// Every view created above has its tag set, so this cast holds for rows that this
        	// adapter built.
        	ItemViewCache cache = (ItemViewCache) convertView.getTag();
        	
        	
        	Map<String, Object> dic = _itemArray.get(position);
			
			long trainTime = (Long) dic.get("trainTime");
			int creditType = (Integer) dic.get("creditType");
	        String _trainTime = UserDataManager.getInstance().convertTime2DataFormat(trainTime);
	        
	        cache.mTextView1.setText(_trainTime);
	        // Any creditType other than 1 shows II, so type 2 with trainName X gives "[II类]X".
	        cache.mTextView2.setText("[" + (creditType == 1 ? "I" : "II") + "类]" + (String)dic.get("trainName"));
	        // Prefixing an empty string passes text, because setText with a plain int would treat
	        // the number as a resource id.
	        cache.mTextView3.setText(""+(Integer)dic.get("credit"));
        	
	        return convertView;    	    
        }  
        
        private class ItemViewCache {       	
    		public TextView mTextView1;
    		public TextView mTextView2;
    		public TextView mTextView3;
        }
        
    }	
	
	
	private void setCreditTotal(int creditTotal) {
        TextView tv = (TextView) mContentLayout.findViewById(R.id.TextView01);
        // Concatenated to a String for the same resource-id reason as the row credit text.
        tv.setText("" + creditTotal);
	}

	

	
	
}
