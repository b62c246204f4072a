/*
 * Shows one bitmap in MATRIX scale mode. imageInit first fits it to the screen width and centres
 * it vertically; after that, one-finger drags move it and two-finger pinches scale it. The owner
 * must forward touches in order: mouseDown on the first finger, mousePointDown on the second,
 * mouseMove on moves and mouseUp on release. Each gesture rebuilds matrix from the copy saved at
 * its start.
 */
package com.app.dajiayiguan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/** 大图查看：单指拖动，双指缩放；缩小到初始大小以下时通过ICustomMethod回调false */
public class ImageControl extends ImageView {

	public interface ICustomMethod {
		void customMethod(Boolean currentStatus);
	}

	private static final int MODE_NONE = 0;
	private static final int MODE_DRAG = 1;
	private static final int MODE_ZOOM = 2;

	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	private int mode = MODE_NONE;
	private float startX, startY, startDistance;
	private float scale = 1f, startScale = 1f, initScale = 1f;
	private int statusBarHeight;
	private ICustomMethod customMethod;

	public ImageControl(Context context) {
		super(context);
	}

	public ImageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 按屏幕宽度缩放并居中显示图片 */
	public void imageInit(Bitmap bitmap, int screenW, int screenH, int statusBarHeight, ICustomMethod method) {
		this.statusBarHeight = statusBarHeight;
		this.customMethod = method;
		setScaleType(ScaleType.MATRIX);
		setImageBitmap(bitmap);
		// E.g. a 1080×1920 screen and a 540×800 bitmap give scale 2 and a drawn height of 1600,
		// shifted down by (1920 − 1600) / 2 = 160.
		scale = (float) screenW / bitmap.getWidth();
		initScale = scale;
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate(0, (screenH - bitmap.getHeight() * scale) / 2);
		setImageMatrix(matrix);
	}

	public void mouseDown(MotionEvent event) {
		mode = MODE_DRAG;
		startX = event.getRawX();
		// statusBarHeight is subtracted here and again in mouseMove, so it cancels out of the drag
		// offset.
		startY = event.getRawY() - statusBarHeight;
		savedMatrix.set(matrix);
	}

	public void mousePointDown(MotionEvent event) {
		startDistance = distance(event);
		// Zoom starts only if the two fingers are more than 10 px apart; otherwise the drag
		// continues.
		if (startDistance > 10f) {
			mode = MODE_ZOOM;
			startScale = scale;
			savedMatrix.set(matrix);
		}
	}

	public void mouseMove(MotionEvent event) {
		if (mode == MODE_DRAG) {
			matrix.set(savedMatrix);
			matrix.postTranslate(event.getRawX() - startX, event.getRawY() - statusBarHeight - startY);
			setImageMatrix(matrix);
		} else if (mode == MODE_ZOOM && event.getPointerCount() > 1) {
			// factor is the current finger spread divided by the spread at the start, applied
			// about the fingers' midpoint. E.g. 200 px growing to 300 px scales by 1.5 from
			// startScale.
			float factor = distance(event) / startDistance;
			matrix.set(savedMatrix);
			matrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
			scale = startScale * factor;
			setImageMatrix(matrix);
		}
	}

	public void mouseUp() {
		// Fires customMethod(false) only after a pinch that ends below the initial fit-to-width
		// scale.
		if (mode == MODE_ZOOM && scale < initScale && customMethod != null) {
			customMethod.customMethod(false);
		}
		mode = MODE_NONE;
	}

	private float distance(MotionEvent event) {
		if (event.getPointerCount() < 2) {
			return 0f;
		}
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
