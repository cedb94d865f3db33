/*
 * A caret in the note, held as a block index and an offset, plus flags set by hit testing that say
 * where on an image, footer or text line it landed.
 */
package cn.norvavio.note.edit.layout2;

import cn.norvavio.note.core.NoteEditor;

public class CaretPosition {
    public int blockIndex;
    public int offset;

    public boolean atLastLine = false;
    public boolean atBlockStart;
    public boolean atBlockEnd;
    public boolean atLineEdge;
    public boolean leftEdge = false;
    public boolean leftOfFooter = false;
    public boolean atLineEnd = false;

    public CaretPosition() {
    }

    /**
     * Copies only blockIndex and offset; every flag starts at its default.
     */
    public CaretPosition(CaretPosition pos) {
        this.blockIndex = pos.blockIndex;
        this.offset = pos.offset;
    }

    public static CaretPosition fromPosition(NoteEditor.TextPosition position) {
        CaretPosition p = new CaretPosition();
        p.blockIndex = position.getParaIndex();
        p.offset = position.getSpanIndex();
        return p;
    }

    public boolean isPlainPosition() {
        return !atBlockStart && !atBlockEnd && !atLineEdge;
    }

    /**
     * Flags are ignored; only block and offset are compared.
     */
    public boolean matchesPosition(NoteEditor.TextPosition position) {
        return position.getParaIndex() == blockIndex &&
                position.getSpanIndex() == offset;
    }

    /**
     * Orders by block, then by offset, so an equal position counts as at or after; block 2 offset
     * 0 is after block 1 offset 50.
     */
    public boolean isAtOrAfter(CaretPosition position) {
        if (blockIndex > position.blockIndex) {
            return true;
        }

        if (blockIndex < position.blockIndex) {
            return false;
        }

        return offset >= position.offset;
    }
}
