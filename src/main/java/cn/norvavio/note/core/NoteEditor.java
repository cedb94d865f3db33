/*
 * Operations a note editing surface offers: content and selection control, styling over
 * paragraph-and-offset ranges, clipboard, undo and redo, layout locking and saving. TextPosition
 * locates the selection end or cursor by paragraph index and span index.
 */
package cn.norvavio.note.core;

public interface NoteEditor {

    public void clear();

    public String getContent();

    public void focus();

    public void cancelEdit();

    public void setWrapping(boolean wrapping, boolean editable);

    public void setEditable(boolean enableEdit, boolean displayInHtml);

    public void setSelection(int newStart, int newEnd);

    public void applyStyle(int startIndex, int startOffset, int endIndex, int endOffset);

    public void removeStyle(int startIndex, int startOffset, int endIndex, int endOffset);

    public void setStyleFlag(int startIndex, int startOffset, int endIndex, int endOffset, boolean use);

    public void insertSpan(int startIndex, int startOffset, int endIndex, int endOffset, CharSequence span);

    public void setAlignment(int gravity);

    public void setReadOnly(boolean value);

    public void clearSelection();

    public boolean isEmpty();

    /** True for a caret that selects nothing: in a text or image paragraph, or after a block. */
    public boolean selectsNothing();

    public TextPosition getSelectionEnd();

    public void reloadFrom(String path);

    public void flush();

    public void copy();

    public void cut();

    public void paste();

    public String getTextAt(String txt, int index);

    public String getTextRange(String txt, int start, int end);

    public void deleteSelection();

    public int getLength();

    public TextPosition getCursor();

    /**
     * A place in the note, given as a paragraph index and a span index within that paragraph.
     */
    public static class TextPosition {
        /**
         * Both start at 0. They have no setters, so only code in this package can change them.
         */
        int paraIndex = 0, spanIndex = 0;

        public int getParaIndex() {
            return paraIndex;
        }

        public int getSpanIndex() {
            return spanIndex;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof TextPosition)) {
                return false;
            }
            TextPosition position = (TextPosition) obj;
            if (paraIndex == position.paraIndex && spanIndex == position.spanIndex) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            return "paraIndex:" + paraIndex + " spanIndex:" + spanIndex;
        }
    }

    public void selectAll();

    public void undo();

    public void redo();

    public boolean canUndo();

    public boolean isModified();

    public void lockLayout();

    public void unlockLayout();

    public void scrollToCursor();

    public void refresh();

    public void save();

    public void insertText(String s);
}
