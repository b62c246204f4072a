/*
 * Shows a fragment whose layout is set with setContentResId; the tab1 and tab3 layouts also get an
 * auto-scrolling image banner. onCreateView builds the indicator dots and two placeholder pages.
 * If no ad data is held yet, it posts a request for ad entries; otherwise it reuses the held
 * entries. downloadFiles caches each entry's image in a file named by the MD5 of its URL, and
 * updatePageViewer rebuilds the dots and pages from those files. A Timer posts a message through a
 * Handler every five seconds, and the handler moves the pager one page forward.
 */
package com.app.dajiayiguan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeftMainFragment extends Fragment implements ViewPager.OnPageChangeListener
{
	private View contentView = null;
	private int contentId;
	private ViewPager viewPager;
	Context _context;
	Timer timer = null;
	/**
	 * Ad entries from the server. Entry i backs page i and its click target. The field outlives
	 * the view, so a later onCreateView downloads from these entries instead of requesting them
	 * again.
	 */
	JSONArray _dataArray = null;
	
	/**
	 * Must be called before onCreateView, which inflates this layout id.
	 */
	public void setContentResId(int id) {
		this.contentId = id;
	}

	private int[] imgIdArray;
	private ImageView[] tips;
	private ImageView[] mImageViews;
	private Bitmap[] mImages;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(contentId, container, false);
		Context context = inflater.getContext();
		_context = context;
		this.contentView = contentView;
		// Only these two layouts have the viewGroup and viewPager ids used below; any other layout
		// is returned as inflated.
		if (contentId == R.layout.layout_tab1 || contentId == R.layout.layout_tab3)
		{
			/**
			 * viewGroup: container holding the page indicator dots
			 */
			ViewGroup viewGroup = (ViewGroup) contentView.findViewById(R.id.viewGroup);
	        viewPager = (ViewPager) contentView.findViewById(R.id.viewPager);
	        _viewGroup = viewGroup;
		/**
		 * Placeholder banner images shown until the ads are loaded
		 */
	        imgIdArray = new int[] {
	        		R.drawable.pic_banner1,R.drawable.pic_banner2
	        };
	        /**
			 * Page indicator dots
			 */
			tips = new ImageView[imgIdArray.length];
			for (int i = 0; i < tips.length; i++) {
				ImageView imageView = new ImageView(context);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
				tips[i] = imageView;
				if (i == 0) {
					tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
				} else {
					tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
				}

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				layoutParams.leftMargin = 5;
				layoutParams.rightMargin = 5;
				viewGroup.addView(imageView, layoutParams);
			}

			mImageViews = new ImageView[imgIdArray.length];
			for (int i = 0; i < mImageViews.length; i++) {
				ImageView imageView = new ImageView(context);
				mImageViews[i] = imageView;
				imageView.setBackgroundResource(imgIdArray[i]);
			}

			// The count of 2 matches the two placeholder pages until updatePageViewer sets an
			// adapter sized to the downloaded files.
			viewPager.setAdapter(new MyAdapter(2));
			viewPager.setOnPageChangeListener(this);
			viewPager.setCurrentItem(0);
			if (_dataArray == null)
			{
				if (contentId == R.layout.layout_tab1)
				{
					// Type 1 asks for the tab1 banner ads and type 2 for the tab3 banner ads.
					requestAdImageUrls(1);
				}
				else
				{
					requestAdImageUrls(2);
				}
			}
			else
			{
				downloadFiles(_dataArray);
			}
			// A TimerTask can be scheduled only once, so the timer and the task field are set up
			// the first time the view is created and not again.
			if (timer == null)
			{
				timer = new Timer(true);
				// The Timer is created as a daemon. Its first tick comes after 5000 ms and then
				// one comes every 5000 ms.
				timer.schedule(task, 5000, 5000);
			}
		}
		return contentView;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// the auto-scroll stops with the fragment
		if (timer != null)
		{
			timer.cancel();
		}
	}

	/**
	 * The Timer thread must not touch views, so ticks come through this Handler and the page
	 * change runs on the handler's thread. For example, with 3 pages and current 2, 2 + 1 is not
	 * less than 3, so the pager wraps to 0.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int current = viewPager.getCurrentItem();
			// Advance to the next page, wrapping back to the first one at the end
			if (current + 1 < viewPager.getAdapter().getCount())
			{
				viewPager.setCurrentItem(current + 1);
			}
			else 
			{
				viewPager.setCurrentItem(0);
			}
		}
	};
	/**
	 * Periodic tick that triggers the ViewPager auto-scroll
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			// The handler does not check what; every message advances one page.
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	};
	
	ViewGroup _viewGroup;
	/**
	 * Replaces the dots and pages with one per file path, in list order. It focuses dot 0 and
	 * gives the pager a new adapter sized to the list.
	 */
	private void updatePageViewer(final ArrayList<String> files)
	{
		for (int i = 0; i < tips.length; i++)
		{
			_viewGroup.removeView(tips[i]);
		}
		/**
		 * Rebuild the page indicator dots
		 */
		tips = new ImageView[files.size()];
		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(_context);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			tips[i] = imageView;
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			_viewGroup.addView(imageView, layoutParams);
		}
		/**
		 * Rebuild the page images
		 */
		for (int i=0;i<mImageViews.length; i++)
		{
			// Detaches the old page views before the arrays are replaced, so none stays in the
			// pager.
			viewPager.removeView(mImageViews[i]);
		}
		mImageViews = new ImageView[files.size()];
		// mImages is reallocated here, so every slot is null below and each file is decoded again
		// on each call.
		mImages = new Bitmap[files.size()];
		for (int i = 0; i < mImageViews.length; i++) {
			ImageView imageView = new ImageView(_context);
			mImageViews[i] = imageView;
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setClickable(true); 
			final int index = i;
			// Opens the ad's link in a web view
			imageView.setOnClickListener(new View.OnClickListener() {  
					@Override  
					public void onClick(View v) {  
						JSONObject obj;
						try {
							// index is the page position, which matches the entry's position in
							// _dataArray because paths are added in entry order.
							obj = (JSONObject)_dataArray.get(index);
						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}
						String webUrl = obj.optString("href");
						String title = obj.optString("adName");
						// optString returns an empty string for a missing key, so an entry without
						// an href leaves the page with no click action.
						if (webUrl != null && webUrl.length() != 0)
						{
							Intent intent=new Intent(_context,WebviewActivity.class);
							intent.putExtra("url",webUrl);  
							intent.putExtra("title",title);  
							intent.putExtra("share","1");  
							startActivity(intent);  
						}
					}  
			}); 
			
			if (mImages[i] == null)
			{
			    	Bitmap bm = BitmapFactory.decodeFile(files.get(i));  
			    	imageView.setImageBitmap(bm);
			    	mImages[i] = bm;
			}
			else
			{
				imageView.setImageBitmap(mImages[i]);
			}
		}
		viewPager.setAdapter(new MyAdapter(files.size()));
	}
	
boolean isloading = false;	
private void requestAdImageUrls(final int type)
{	
	// While a request is in flight, further calls return without posting a second one.
	if (isloading) return;
	/*
	 * type: 1 for the tab1 banner, 2 for the tab3 banner
	 */
		RequestParams params = new RequestParams();       
		params.put("type", "" + type);       
        String sessionId = UserDataManager.getInstance().getSessionID();
        String apiUrl = "advertisement/getad;jsessionid=";
        isloading = true;
        // The session id is appended to the path as a jsessionid path parameter, and type goes in
        // the POST parameters.
        PBHttpHelper.post(UserDataManager.API_PATH + apiUrl + sessionId, params, new AsyncHttpResponseHandler() {		
		@Override
		public void onSuccess(String arg0) {
			isloading = false;
			try
			{
				JSONObject json = new JSONObject(arg0);
				boolean success = json.optBoolean("success");
				if (!success) return;
				int errorCode = json.optInt("errorCode");
				// errorCode 1 triggers an automatic login. The ad request is not repeated here, so
				// the banner keeps its current pages.
				if (errorCode == 1)
				{
					ActivityToolkit.getInstance().autoLogin();
				}
				else
				{
					JSONArray jsonArray = json.optJSONArray("data");
					// An empty or missing data array leaves _dataArray and the current pages
					// unchanged.
					if (jsonArray == null || jsonArray.length() == 0)
					{
						return;
					}
					_dataArray = jsonArray;
					downloadFiles(jsonArray);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}				
		}
		@Override
		public void onFailure(Throwable arg0) {
			isloading = false;
			arg0.printStackTrace();
			// The failure is logged and a toast is shown.
			ActivityToolkit.getInstance().showToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
		}					
	});
}
int fileCount = 0;
ArrayList<String> _imageList = null;
boolean _isdownloadingfiles = false;
	/**
	 * Starts a load for each entry's imageHref, or uses the file already cached for that URL.
	 * fileCount starts at the number of entries on each call and counts down as each entry is
	 * cached or loaded. A bad entry or an empty imageHref returns at once and skips the remaining
	 * entries.
	 */
	public void downloadFiles(JSONArray jsonArray)
	{
		// _imageList is shared with the load callbacks, and updatePageViewer reads it.
		if (_imageList == null)
		{
			_imageList = new ArrayList<String>();
		}
		// While loads from an earlier call are pending, a new call is ignored. Only the last
		// callback, when fileCount reaches 0, clears the flag.
		if (_isdownloadingfiles) return;
		fileCount = jsonArray.length();
		_imageList.clear();
		for (int i=0;i<jsonArray.length();i++)
		{
			JSONObject jsonObject ;
			try {
				jsonObject = jsonArray.getJSONObject(i);
			} catch (JSONException e) {
			e.printStackTrace();
			return;
			}
			String urlStr = jsonObject.optString("imageHref");
			if (urlStr == null || urlStr.length() == 0)
			{
				return;
			}

			// Local cache file is named by the MD5 of the image URL
			String fileName;
			try 
			{
					// MD5 is an inner class of ActivityToolkit, so it needs an ActivityToolkit
					// instance to construct.
					ActivityToolkit.MD5 md5 = ActivityToolkit.getInstance().new MD5();
					fileName = md5.getMD5(urlStr);
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
				return;
			}
			final String localFile = UserDataManager.getInstance().getLocalFileFullPath(fileName);

			File file = new File(localFile);
			if (!file.exists())
			{
				PBAsyncFileLoader fileLoader = new PBAsyncFileLoader(urlStr, localFile, new FileLoaderCallback() {

			    	    @Override
			    	    public void fileLoadingPercent(PBAsyncFileLoader loader, int percent) {

			    	    }

			    	    @Override
			    	    public void fileLoaded(PBAsyncFileLoader loader, boolean success) {

			    	    	// This counts down on failure as well.
			    	    	fileCount--;
			    	    	// With 3 uncached entries, fileCount starts at 3 and the third
			    	    	// callback brings it to 0, so the pages are rebuilt once, from all
			    	    	// three paths.
			    	    	if (fileCount <= 0)
			    	    	{
			    	    		_isdownloadingfiles = false;
			    	    		updatePageViewer(_imageList);
			    	    	}
			    	    }
			    	});
				// The path is added in the order of _dataArray, not when its load ends.
				_imageList.add(localFile);
				_isdownloadingfiles = true;
			    fileLoader.load();
			}
			else
			{
				// A cached file rebuilds the pages at once from the paths gathered so far. For
				// example, 3 cached entries rebuild the pages three times, with 1, 2 and 3 images.
				fileCount--;
				_imageList.add(localFile);
				updatePageViewer(_imageList);
			}
			
		}
	}
	/**
	 * Pages are the ImageViews in mImageViews. Each position maps to position modulo the array
	 * length.
	 */
	public class MyAdapter extends PagerAdapter {
		private int _count = 0;
		public MyAdapter(int count)
		{
			_count = count;
		}

		@Override
		public int getCount() {
			return _count;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mImageViews[position % mImageViews.length]);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// For example, with 2 views, position 3 maps to view 1. The view is removed before it
			// is added because a view that already has a parent cannot be added again.
			int id = position % mImageViews.length;
				((ViewPager) container).removeView(mImageViews[id]);
			((ViewPager) container).addView(mImageViews[id], 0);
			return mImageViews[id];
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// The modulo maps the position to a dot index the same way the adapter maps it to a view.
		setImageBackground(arg0 % mImageViews.length);
	}

	/**
	 * Highlights the indicator dot at the given position.
	 *
	 * @param selectItems index of the selected page
	 */
	private void setImageBackground(int selectItems) {
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}
}
