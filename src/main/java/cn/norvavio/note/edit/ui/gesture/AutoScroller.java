/*
 * Decides from each drag position whether the editor should keep scrolling because the finger is
 * near the top or bottom of its render area, and by how many pixels per step. updateScroll sets a
 * signed delta and the active flag. A consumer reads getLastX, getLastY and getScrollDelta on each
 * step and writes the advanced Y back through setLastY. stopAutoScroll clears only the flag.
 */
package cn.norvavio.note.edit.ui.gesture;

import androidx.core.view.ViewCompat;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.edit.NoteEditView;

public class AutoScroller {
    private boolean isActive;
    private int scrollDelta;
    private int lastX;
    private int lastY;
    private final NoteEditView editor;
    
    /**
     * Pixel sizes computed once, at class load, from the app density; at density 2 they give a 140
     * px zone, a 40 px margin and steps of 12 and 4 px.
     */
    private static final int EDGE_ZONE = (int)(DisplayUtil.getDensity(AppBase.getInstance()) * 70.0F);
    private static final int EDGE_MARGIN = (int)(DisplayUtil.getDensity(AppBase.getInstance()) * 20.0F);
    private static final int FAST_SPEED = (int)(DisplayUtil.getDensity(AppBase.getInstance()) * 6.0F);
    private static final int SLOW_SPEED = (int)(DisplayUtil.getDensity(AppBase.getInstance()) * 2.0F);
    
    public AutoScroller(NoteEditView editor) {
      this.editor = editor;
    }
    
    public void stopAutoScroll() {
      this.isActive = false;
    }
    
    public void setLastY(int y) {
      this.lastY = y;
    }
    
    public void updateScroll(int x, int y) {
      // A mostly horizontal move cancels auto scrolling
      if (Math.abs(this.lastY - y) < Math.abs(this.lastX - x)) {
        stopAutoScroll();
      } else {
        this.lastX = x;
        int bottomDistance = y - this.editor.getRenderBottom();
        int topDistance = y - this.editor.getRenderTop();
        // A finger more than EDGE_ZONE from both edges stops scrolling; if it is near both edges,
        // the bottom branch wins and the delta is positive.
        if (topDistance > EDGE_ZONE && bottomDistance < -EDGE_ZONE) {
          stopAutoScroll();
        } else {
          boolean nearBottom = bottomDistance >= -EDGE_ZONE;
          int speed;
          if (nearBottom) {
            speed = bottomDistance > -EDGE_MARGIN ? FAST_SPEED : SLOW_SPEED;
          } else {
            speed = topDistance < EDGE_MARGIN ? -FAST_SPEED : -SLOW_SPEED;
          }
          this.scrollDelta = speed;
          this.lastY = y;
          if (this.editor.canScrollVerticallyBy(x, speed)) {
            // Only the change from inactive to active posts an animation frame.
            if (!this.isActive) {
                ViewCompat.postInvalidateOnAnimation(this.editor);
            }
            this.isActive = true;
          } else {
            stopAutoScroll();
          }
        }
      }
    }
    
    public int getScrollDelta() {
      return this.scrollDelta;
    }
    
    public int getLastX() {
      return this.lastX;
    }
    
    public int getLastY() {
      return this.lastY;
    }
    
    public boolean isScrolling() {
      return this.isActive;
    }
}
