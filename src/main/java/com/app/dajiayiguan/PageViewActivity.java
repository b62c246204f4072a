/*
 * Shows a full-screen, swipeable gallery of images whose URLs arrive as a JSON array string in the
 * "hrefsAry" extra, opening at the page given by the "index" extra. onCreate builds one inflated
 * page per URL, filling it from the local bitmap cache when available, and adds a row of dot
 * indicators. The adapter hands these prebuilt pages to the ViewPager and attaches click handling:
 * a single click finishes the activity, a double click opens BigScalePicActivity for that URL.
 * onPageSelected retries the cache for pages still marked unloaded and moves the highlighted dot.
 * Pooled bitmaps are recycled in onDestroy.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 使用viewpager实现滑动屏幕实现大图浏览器
 *
 */
public class PageViewActivity extends Activity implements ViewPager.OnPageChangeListener {
	private Button btnStart;
	private View[] mScrollViews;
	private ImageView[] tips;
	private ViewPager viewPager;
	/**
	 * Image URLs; index i here matches mScrollViews[i] and tips[i], so one position refers to the
	 * same image everywhere.
	 */
	JSONArray hrefsAry = new JSONArray();
	/**
	 * Bitmaps set on page images in onCreate, keyed by their view, so they can be recycled on
	 * destroy or when a view's bitmap is replaced.
	 */
	private HashMap<ImageView, Bitmap> bitmapPool = new HashMap<ImageView, Bitmap>();
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 通过代码去掉电量条显示实现全屏
		final int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		Window myWindow = getWindow();
		myWindow.setFlags(flag, flag);
		// 加载布局
		setContentView(R.layout.activity_start);
		// 获取布局容器中的viewpager控件
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		
		// Starting page; it stays 0 when no extras are supplied.
		int index = 0;
		
		Bundle bundle = getIntent().getExtras();
		if (bundle!=null) {
			String hrefsStr = bundle.getString("hrefsAry");
			index = bundle.getInt("index");
			try {
				hrefsAry = new JSONArray(hrefsStr);
				
				// One page per URL; an empty array gives zero pages, zero dots and zero adapter
				// items.
				mScrollViews = new RelativeLayout[hrefsAry.length()];
		        for(int i=0; i<mScrollViews.length; i++) {
		        	String fileUrl = hrefsAry.getString(i);
		        	Bitmap bitmap = ActivityToolkit.getInstance().getLocalCacheBitmap(fileUrl);
					
					View scrollView = View.inflate(this, R.layout.layout_pageview_bigpic_item, null);
					mScrollViews[i] = scrollView;
					
					ImageView imageView = (ImageView)scrollView.findViewById(R.id.imageView1);
					
					if (bitmap!=null) {
						imageView.setImageBitmap(bitmap);
						addBitmapPool(imageView, bitmap);
						imageView.setTag("2");		//标示为已进行图片获取
					} else {
						imageView.setImageResource(R.drawable.pic_transparent);
						imageView.setTag("1");		//标示准备进行获取
					}
		        }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
		tips = new ImageView[mScrollViews.length];
	
		for (int i = 0; i < tips.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			tips[i] = imageView;
			// Dot 0 starts highlighted; onPageSelected moves the highlight when the pager reports
			// another page.
			if (i == 0) {
				tips[i].setBackgroundResource(R.drawable.dot_blue);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
	
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			group.addView(imageView, layoutParams);
		}
		
		viewPager.setAdapter(new MyAdapter());
		

		// The listener is attached before setCurrentItem, so a move to the starting page is
		// reported to onPageSelected.
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(index);
		
	    btnStart = (Button) findViewById(R.id.button1);
	    btnStart.setVisibility(View.GONE);
	    
	    // The toolkit singleton is pointed at this activity; onResume repeats this so it refers
	    // here again after resuming.
	    ActivityToolkit.getInstance().setContext(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseBitmapPool();
	}
		
    public class MyAdapter extends PagerAdapter { 
    	
        @Override 
        public int getCount() { 
            // The count equals the number of URLs with no extra wrap-around pages. Positions
            // therefore stay within range, and the modulo elsewhere leaves them unchanged: with 3
            // pages, position 2 gives index 2.
            return mScrollViews.length; 
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) { 
            // Each page is its own key, because instantiateItem returns the view itself.
            return arg0 == arg1; 
        }
                
        @Override 
        public void destroyItem(View container, int position, Object object) {                
            ((ViewPager)container).removeView(mScrollViews[position % mScrollViews.length]);
        }
        
        @Override
        public Object instantiateItem(View container, int position) {
			final int index = position % mScrollViews.length;
			((ViewPager)container).removeView(mScrollViews[index]);
			((ViewPager)container).addView(mScrollViews[index], 0);

			ImageView imageView = (ImageView)mScrollViews[index].findViewById(R.id.imageView1);
			final String fileUrl = hrefsAry.optString(index);
			
			//连点监听（单击和双击）
			ActivityToolkit.registerDoubleClickListener(imageView, new ActivityToolkit.OnDoubleClickListener() {
				
				@Override
				public void OnSingleClick(View v) {
					
					finish();
				}
				
				@Override
				public void OnDoubleClick(View v) {
					Intent intent = new Intent(PageViewActivity.this, BigScalePicActivity.class);
					intent.putExtra("fileUrl", fileUrl);
					PageViewActivity.this.startActivity(intent);
				}
			});
			return mScrollViews[index];
		} 
        
	}
    
    public void openLoginActivity(){
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
        this.finish();
   }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
        return true; 
    } 
    
    @Override
    public void onStart(){
    	super.onStart();
    }  
    
    @Override
    public void onResume(){
    	super.onResume();
    	ActivityToolkit.getInstance().setContext(PageViewActivity.this);
    }

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}
	
	@Override
	public void onPageSelected(int arg0) {
		int index = arg0 % mScrollViews.length;
		
		ImageView imageView = (ImageView)mScrollViews[index].findViewById(R.id.imageView1);
		String fileUrl = hrefsAry.optString(index);
		
		Object tag = imageView.getTag();
		// Only pages tagged "1" retry the cache. If the cache still has nothing, the tag stays "1"
		// so the next selection tries again.
		if (tag != null && ((String)tag).equals("1")) {
			Bitmap bitmap = ActivityToolkit.getInstance().getLocalCacheBitmap(fileUrl);
			if (bitmap!=null) {
				imageView.setImageBitmap(bitmap);
				imageView.setTag("2");
			}				
		}
		
		setImageBackground(index);
	}
	
	/**
	 * Highlights exactly one dot: selectItems 2 with 4 dots makes dot 2 blue and dots 0, 1 and 3
	 * unfocused.
	 */
	private void setImageBackground(int selectItems) {
		for (int i = 0; i < tips.length; i++) {
			if (i == selectItems) {
				tips[i].setBackgroundResource(R.drawable.dot_blue);
			} else {
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}
	
	//处理图片回收
    public void addBitmapPool(ImageView iv, Bitmap bm) {
		
		// Before a view's new bitmap is stored, its previous one is recycled unless it was already
		// recycled.
		Bitmap oldBitmap = bitmapPool.get(iv);
		if (oldBitmap != null) {
			if (!oldBitmap.isRecycled()) {
				oldBitmap.recycle();
			}
			System.gc();
		}
		
		bitmapPool.put(iv, bm);
    }
	
    public void releaseBitmapPool() {
		
		// Recycles every pooled bitmap not yet recycled; the map itself is left filled.
		for (ImageView iv : bitmapPool.keySet()) {
			Bitmap bitmap = bitmapPool.get(iv);
			if (bitmap != null) {
				 if (!bitmap.isRecycled()) {
					 bitmap.recycle();
				 }
			}
		}
		
		// Requests a collection once all bitmaps have been recycled.
		System.gc();
	}
}
