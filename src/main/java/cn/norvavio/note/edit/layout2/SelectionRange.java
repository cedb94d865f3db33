/*
 * Selection highlight: rectangles in document coordinates, plus the start and end caret points.
 */
package cn.norvavio.note.edit.layout2;

import android.graphics.Rect;

import java.util.ArrayList;

public class SelectionRange {
    public ArrayList<Rect> rects = new ArrayList<Rect>();
    public PointPosition startPoint;
    public PointPosition endPoint;
}
