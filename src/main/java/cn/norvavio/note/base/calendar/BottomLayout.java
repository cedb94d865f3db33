/*
 * Frame layout that stops touches starting on it from reaching views behind it, and reports its
 * top margin to a listener whenever its layout params are replaced.
 */
package cn.norvavio.note.base.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomLayout extends FrameLayout {
	public BottomLayout(Context context) {
		super(context);
	}

	public BottomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Claiming the down event makes this view the gesture target; later events return false
		// and are not handled here.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				return true;
			default:
				return false;
		}
	}

	public interface MarginChangeListener {
		void onTopMarginChanged(int newTopMargin);
	}

	private MarginChangeListener marginListener;
	public void setCallback(MarginChangeListener callback) {
		marginListener = callback;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		if (marginListener != null) {
			// The cast requires margin-based layout params once a callback is set; any other
			// params type throws ClassCastException.
			marginListener.onTopMarginChanged(((MarginLayoutParams) params).topMargin);
		}
	}
}
