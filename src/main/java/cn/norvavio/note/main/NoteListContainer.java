/*
 * A RelativeLayout that takes over vertical drags from its children when a ScrollCallback allows
 * it, turning them into onDrag and onRelease calls. onInterceptTouchEvent passes events to a
 * GestureDetector. onDown asks the callback whether to intercept at the touch point and stores the
 * start y. onScroll returns true, which takes the event stream, only in an allowed direction.
 * After that, onTouchEvent reports each move's y step and the release. Without a callback, no
 * event is intercepted or handled.
 */
package cn.norvavio.note.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class NoteListContainer extends RelativeLayout {
    
	public NoteListContainer(Context context) {
		this(context, null);
	}
    
	public NoteListContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NoteListContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	    setupGesture();
	}
    
	private void setupGesture() {
		gestureDetector = new GestureDetector(getContext(), new GestureListener());
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {

			intercepting = callback.shouldIntercept(e.getX(), e.getY());
			lastY = e.getY();
	        // Returning false keeps the children receiving the gesture until a scroll qualifies.
	        return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!intercepting) return false;

			// distanceY is the previous y minus the new y, so a negative value means the finger
			// moves down. At the top, a downward drag is taken when canPullUp allows it. Below the
			// top, an upward drag is taken only if both canPullDown and canPullUp are true.
			if (callback.isAtTop()) {
				// 顶部
				if (distanceY < 0 && callback.canPullUp()) return true;
			} else {
				// 不在顶部
				if (!callback.canPullDown()) return false;
				if (distanceY > 0 && callback.canPullUp()) return true;
			}

			return false;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (callback == null)
			return false;

		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (callback == null)
			return false;

		// onTouchEvent could occur without onInterceptTouchEvent being called
		if (!intercepting) {
			return false;
		}
		
		final float y = event.getY();
		switch(event.getAction()) {
		case MotionEvent.ACTION_UP:
			callback.onRelease();
			break;

		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down, the opposite sign to onScroll's distanceY. For
			// example, lastY 300 and y 320 pass 20.
			float distanceY = y - lastY;
			callback.onDrag(distanceY);
			break;
		}
		
		// Updated after every event, so each move reports only its own step.
		lastY = event.getY();
		return true;
	}
    
	public interface ScrollCallback {
		/**
		 * 是否拦截下滑事件
		 */
		public boolean shouldIntercept(float x, float y);

		/**
		 * 是否可以上拉
		 */
		public boolean canPullUp();

		/**
		 * 是否可以下拉
		 */
		public boolean canPullDown();

		/**
		 * 是否在顶部
		 */
		public boolean isAtTop();

		/**
		 * Callback when drag event occurs
		 */
		public void onDrag(float dy);

		/**
		 * Callback when the touches is released
		 */
		public void onRelease();
	}

	/**
	 * Set scroll callback.
	 */
	public void setCallback(ScrollCallback callback) {
		this.callback = callback;
	}

	
	private ScrollCallback callback;
	/**
	 * Set on each down by shouldIntercept, then checked by both onScroll and onTouchEvent.
	 */
	private boolean intercepting;

	private float lastY;
	private GestureDetector gestureDetector;
}
