/*
 * Resizes an activity's content view to the part of the window left visible when the soft keyboard
 * opens, so the layout shrinks instead of being covered. attach creates an instance that registers
 * a global layout listener on the first child of android.R.id.content and keeps its FrameLayout
 * params. Every layout pass then calls adjustLayout, which sets a new height only when the visible
 * height has changed.
 */
package cn.norvavio.note.login.web;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

import cn.norvavio.note.login.miui.MiuiCompat;

/**
 * 当键盘弹出时调用
 * 使布局调整
 */

public final class SoftInputAdjuster {
	private View contentView;
	private FrameLayout.LayoutParams contentParams;
	
	private int lastVisibleHeight;
	
	private SoftInputAdjuster(Window window){
		// Any failure here, such as a missing content child or a parent that is not a FrameLayout,
		// is printed and leaves a field null. adjustLayout then returns without doing anything.
		try{
			View content = window.findViewById(android.R.id.content);
			this.contentView = ((FrameLayout)content).getChildAt(0);

			ViewTreeObserver observer = this.contentView.getViewTreeObserver();
			observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {				
					adjustLayout();
				}
			});
			
			this.contentParams = (FrameLayout.LayoutParams)this.contentView.getLayoutParams();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private int getVisibleHeight() {
		Rect r = new Rect();
		contentView.getWindowVisibleDisplayFrame(r);
		return (r.bottom - r.top);
	}
	
	public static void attach(Window window){
		new SoftInputAdjuster(window);
	}
	
	private void adjustLayout(){	
		if(contentView == null || contentView.getRootView() == null || contentParams == null){
			System.out.println("null view or params");
			return;
		}
		
		int visibleHeight = getVisibleHeight();
		if (visibleHeight != lastVisibleHeight) {			
			int rootHeight = contentView.getRootView().getHeight();
			int heightDifference = rootHeight - visibleHeight;
			// A gap above a quarter of the root height counts as an open keyboard. With root 2000
			// and visible 1200, the gap of 800 is above 500, so the height becomes 1200 plus any
			// MIUI bar height. A gap of 100 restores the full 2000.
			if (heightDifference > (rootHeight / 4)) {
				int statusBarHeight = 0;
				if(MiuiCompat.shouldFitSystemWindows()){
					statusBarHeight = MiuiCompat.getActionBarHeight(contentView.getContext());
				}
				contentParams.height = rootHeight - heightDifference + statusBarHeight;
			} else {
				contentParams.height = rootHeight;
			}
			contentView.requestLayout();
			
			// Remembering the handled height stops the requestLayout from starting the same
			// adjustment again on the next layout pass.
			lastVisibleHeight = visibleHeight;
		}
	}
}
