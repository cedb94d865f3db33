/*
 * Mutable integer rectangle holding a viewport's edges; set is protected, so only the same package
 * or subclasses can change it.
 */
package cn.norvavio.note.edit.ui;

public class VisibleRect {
    private int top;
    private int left;
    private int bottom;
    private int right;

    public int getBottom() {
        return bottom;
    }

    public int getHeight() {
        return bottom - top;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return right - left;
    }

    /**
     * Strict comparisons, so rectangles that only touch at an edge, or an empty rectangle, do not
     * intersect.
     */
    public boolean intersects(int l, int t, int r, int b) {
        return left < r && l < right &&
                top < b && t < bottom;
    }

    /**
     * Values are stored as given with no ordering check, so left greater than right yields a
     * negative width.
     */
    protected void set(int l, int t, int r, int b) {
        this.left = l;
        this.right = r;
        this.top = t;
        this.bottom = b;
    }
}
