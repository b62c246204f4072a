/*
 * Full-screen viewer for one locally cached image. onCreate looks up the bitmap named by the
 * fileUrl extra and hands it to an ImageControl, together with the screen size less the status
 * bar. onTouchEvent then passes each touch action to ImageControl. A release close to where the
 * press began closes the activity. The bitmap is kept in bmp so that onDestroy can recycle it.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.Toast;

public class BigScalePicActivity extends Activity {

	ImageControl imgControl = null;
	Bitmap bmp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_pageview_bigpic_item2);

		String fileUrl = getIntent().getExtras().getString("fileUrl");
		if (fileUrl != null && fileUrl.length() > 0) {
			
			// When the cache has no bitmap, imgControl is still assigned but never initialised,
			// and only a toast is shown.
			bmp = ActivityToolkit.getInstance().getLocalCacheBitmap(fileUrl);			
			imgControl = (ImageControl) findViewById(R.id.common_imageview_imageControl1);			
			if (bmp != null) {
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// The visible display frame starts below the status bar, so its top edge gives the
				// status bar height.
				int statusBarHeight = frame.top;
				final int screenW = getWindowManager().getDefaultDisplay().getWidth();
	            final int screenH = getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight;
				
				// ImageControl reports a status through this callback, and a false status closes
				// the viewer.
				imgControl.imageInit(bmp, screenW, screenH, statusBarHeight, new ImageControl.ICustomMethod() {            		
					@Override
					public void customMethod(Boolean currentStatus) {
	            		if (!currentStatus)
	            			finish();             
					}
	            });
			} 
			else 
			{
				Toast.makeText(BigScalePicActivity.this, "图片加载失败，请稍候再试！", Toast.LENGTH_SHORT).show();				
			}
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clearing bmp after recycling means a repeated call finds null and skips the recycle.
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
			bmp = null;
		}
			
		System.gc();
	}
	
	MotionEvent event_down;
	/**
	 * These hold the raw screen coordinates of the last press, which ACTION_UP compares against.
	 */
	float x_down = 0;
	float y_down = 0;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (imgControl != null) {
			// Masking removes the pointer index bits, so a second finger's press matches
			// ACTION_POINTER_DOWN.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					imgControl.mouseDown(event);
					
					x_down = event.getRawX();
					y_down = event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					imgControl.mouseUp();
					
					// A tap without noticeable movement closes the viewer
					float x_move = Math.abs(event.getRawX() - x_down);
					float y_move = Math.abs(event.getRawY() - y_down);
					// Example: a press at (100,200) and a release at (102,203) move 2 and 3
					// pixels, both under 4, so the viewer closes.
					if (x_move < 4 && y_move < 4)
						finish();
					break;
				case MotionEvent.ACTION_MOVE:
					imgControl.mouseMove(event);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					imgControl.mousePointDown(event);
					break;
			}
		}
		
		return super.onTouchEvent(event);
	}
	
}
