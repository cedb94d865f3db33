/*
 * Draws a vertical picker of text rows, three rows tall, with the centered row painted in the
 * selected color. Touches go through a GestureDetector: drags move the scroll position directly,
 * and flings pass a velocity to the Scroller, whose positions computeScroll applies frame by
 * frame. When no finger is down and the scroller has stopped, snapToNearestItem scrolls so that
 * one row sits exactly in the middle. Once the rows are aligned, it reports the centered index to
 * the listener. Subclasses supply the item count and the item texts.
 */
package cn.norvavio.note.base.remind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import androidx.core.view.ViewCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import cn.norvavio.note.base.DimenRes;

public abstract class WheelView extends View implements
		GestureDetector.OnGestureListener {
	public interface OnIndexChangedListener {
		/**
		 * 滚动对正后通知当前选中的 index
		 */
		public void onIndexChanged(int index);
	}

	private Scroller scroller;
	private int itemHeight;// 每个item的高度
	private GestureDetector gestureDetector;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; while it is true,
	 * computeScroll does not snap, so a finger held still is not fought by an alignment animation.
	 */
	private boolean touching;
	protected TextPaint itemPaint;// 不被选中的item的画笔
	private TextPaint selectedPaint;;// 选中item的画笔
	private Rect contentBounds = new Rect();
	private OnIndexChangedListener listener;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	/**
	 * 通过滚动的位置判断选中是哪一个 index
	 */
	private void notifyCurrentIndex() {
		onItemSelected(getCurrentIndex());
	}

	/**
	 * 初始化滚动、手势监听和画笔
	 */
	private void initViews(Context context) {
		// 滚动对象
		scroller = new Scroller(context);
		itemHeight = context.getResources().getDimensionPixelSize(
				DimenRes.public_wheel_view_item_height);
		// 添加手势监听
		gestureDetector = new GestureDetector(context, this);
		// 创建一个不选中item的画笔
		itemPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		itemPaint.setTextSize(context.getResources().getDimensionPixelSize(
				DimenRes.public_wheel_view_item_text_size));
		itemPaint.setColor(0xFFBDBDBD);
		// 创建一个被选中的画笔
		selectedPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		selectedPaint.setTextSize(context.getResources().getDimensionPixelSize(
				DimenRes.public_wheel_view_item_text_size));
		selectedPaint.setColor(0xFF0F0F0F);
	}

	/**
	 * 判断是否完成对正
	 */
	private void settleIfFinished() {
		if (scroller.isFinished()) {
			snapToNearestItem();
		}
	}

	/**
	 * 对正每一个item
	 */
	private void snapToNearestItem() {
		// Already aligned, so no animation is needed and the centered index is reported; a
		// finished snap animation also reaches this branch through computeScroll.
		if (getScrollY() % itemHeight == 0) {
			notifyCurrentIndex();
			return;
		}
		int index = getCurrentIndex();
		if (index == 0) {
			return;
		}
		// Offset index - 1 is the scroll position that centers the current item; e.g. with
		// itemHeight 100, height 300 and scroll Y 130, the current index is (130 + 150) / 100 - 1
		// = 1 and the target is 100.
		index = index - 1;
		int y = getItemOffset(index);
		int deltaY = y - getScrollY();
		// Half an item of travel takes 500 ms: with itemHeight 100 and deltaY -30 the duration is
		// 30 * 500 / 50 = 300 ms.
		int duration = Math.abs(deltaY) * 500 / (itemHeight / 2);
		smoothScrollTo(0, y, duration);
	}

	/**
	 * 根据纵向偏移计算对应item的下标
	 */
	private int getFooterItemViewType(int offset) {
		// Undoes the one-row shift of getItemOffset: with itemHeight 100, offsets 100 to 199 give
		// 0 and the top empty row gives -1.
		return offset / itemHeight - 1;
	}

	/**
	 * 确定滚动条X轴的滚动范围
	 */
	protected int clampScrollX(int x) {
		return Math.max(getMinScrollX(), Math.min(x, getMaxScrollX()));
	}

	/**
	 * 平滑地移动到x,y位置
	 */
	public void smoothScrollTo(int x, int y, int duration) {
		x = clampScrollX(x);
		y = getItemViewType(y);
		int dx = x - getScrollX();
		int dy = y - getScrollY();
		scroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	/**
	 * 确定滚动条y轴的滚动范围
	 */
	protected int getItemViewType(int y) {
		return Math.max(getMinScrollY(), Math.min(y, getMaxScrollY()));
	}

	public void fling(int velocityY) {
		scroller.forceFinished(true);
		// Bounds are left open; every frame passes through the clamping scrollTo, so the view
		// stops at the ends.
		scroller.fling(getScrollX(), getScrollY(), 0, velocityY, -Integer.MAX_VALUE,
				Integer.MAX_VALUE, -Integer.MAX_VALUE, Integer.MAX_VALUE);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			ViewCompat.postInvalidateOnAnimation(this);
			return;
		}

		if (!scroller.isFinished()) { // 如果动画还在运行，等待下次运行
			return;
		}
		if (touching) { // 用户还在触摸，不用对正
			return;
		}
		snapToNearestItem();
	}

	abstract String getItemText(int index);

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Keeps parent views from intercepting the gesture that starts here, and releases them
			// when it ends.
			getParent().requestDisallowInterceptTouchEvent(true);
		} else if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
		}
		// Runs before the UP handling below, so a fling detected on ACTION_UP has already started
		// the scroller; settleIfFinished then sees it running and leaves snapping to
		// computeScroll.
		boolean consumed = gestureDetector.onTouchEvent(ev);
		if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
			touching = false;
			settleIfFinished();
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// onDown returns false, so the detector reports DOWN as unconsumed; returning true
			// anyway keeps the rest of the gesture coming to this view.
			return true;
		}
		return consumed;
	}

	/**
	 * 根据index获取item的纵向偏移
	 */
	protected int getItemOffset(int index) {
		// Rows start one row down, so item 0 spans itemHeight to 2 * itemHeight below an empty
		// row; with the view three rows tall, scroll Y of itemHeight * k centers item k.
		return itemHeight * (index + 1);
	}

	protected void onItemSelected(int index) {
		if (null != listener) {
			listener.onIndexChanged(index);
		}
	}

	protected int getCurrentIndex() {
		return getFooterItemViewType(getScrollY() + getHeight() / 2);
	}

	abstract int getItemCount();

	public int getMaxScrollX() {
		return 0;
	}

	public int getMaxScrollY() {
		// With the three-row height set in onMeasure, this equals itemHeight * (itemCount - 1).
		return contentBounds.bottom - getHeight();
	}

	public int getMinScrollX() {
		return 0;
	}

	public int getMinScrollY() {
		return contentBounds.top;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	/**
	 * 绘制WheelView控件
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// 获取当前选中的item的下标
		int currentIndex = getCurrentIndex();
		// 获取第一个可见item的下标
		int start = Math.max(0, getFooterItemViewType(getScrollY()));
		for (int i = start; i < getItemCount(); ++i) {
			int y = getItemOffset(i);
			if (y > getScrollY() + getHeight()) {
				break;
			}
			// 获取当前index的 item的内容
			String text = getItemText(i);
			TextPaint paint;
			if (i == currentIndex) {// 如果为当前位置，选用被选择的画笔
				paint = selectedPaint;
			} else {
				paint = itemPaint;
			}
			int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();

			StaticLayout layout = new StaticLayout(text, paint, contentWidth,
					Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
			canvas.save();
			// 开始绘制每一个Item
			canvas.translate(getPaddingLeft(), y
					+ (itemHeight - layout.getHeight()) / 2);
			layout.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * 快速滑动时按纵向速度惯性滚动
	 */
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		// Negated because scroll Y must grow when the finger moves up, which reports a negative
		// velocity.
		fling(-(int) arg3);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height is fixed at three rows whatever the parent's spec, and the content bounds are
		// recomputed, so a changed item count applies on the next measure.
		setMeasuredDimension(getMeasuredWidth(), itemHeight * 3);
		contentBounds.set(0, 0, getWidth(), itemHeight * (getItemCount() + 2));
	}

	/**
	 * 拖动时停止当前滚动并跟随手指移动
	 */
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		// Dragging cancels a running fling or snap; the detector's distances are the previous
		// position minus the current one, so adding them moves the content with the finger.
		scroller.forceFinished(true);
		scrollBy((int) arg2, (int) arg3);
		return true;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public void scrollBy(int x, int y) {
		scrollTo(getScrollX() + x, getScrollY() + y);
	}

	/**
	 * 对Item进行滚动
	 */
	@Override
	public void scrollTo(int x, int y) {
		// Both axes are clamped first, so scroll X stays 0 and scroll Y stays within the content
		// limits.
		x = clampScrollX(x);
		y = getItemViewType(y);
		if (x == getScrollX() && y == getScrollY()) {
			return;
		} else {
			super.scrollTo(x, y);
		}
	}

	public void setListener(OnIndexChangedListener listener) {
		this.listener = listener;
	}
}
