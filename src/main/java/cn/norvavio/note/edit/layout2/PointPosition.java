/*
 * Caret point in document coordinates, with its line index and size.
 */
package cn.norvavio.note.edit.layout2;

public class PointPosition {
   public int x;
   public int y;
   public int lineIndex;
   public int width;
   public int height;
}
