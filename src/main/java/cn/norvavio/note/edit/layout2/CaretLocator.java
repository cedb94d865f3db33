/*
 * Converts between caret positions (a paragraph index with an offset) and document coordinates,
 * and builds selection highlights. positionAt measures text paragraphs (content type 0) with their
 * Layout, and image or footer paragraphs (types 1 and 2) with those bounds, adding each item's
 * left and top. hitTestCaret goes the other way: it chooses the item under y and lets hitTestLine
 * resolve the offset. Vertical caret moves pick a point on the adjacent line and feed it back
 * through hitTestCaret. Paragraphs from document and items from layouts are fetched with the same
 * index, so the two must stay aligned.
 */
package cn.norvavio.note.edit.layout2;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;

import cn.norvavio.note.core.ParagraphContent;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.NoteEditor;
import cn.norvavio.note.edit.layout.AudioItemView;
import cn.norvavio.note.edit.layout.EditLayoutConfig;
import cn.norvavio.note.edit.layout.ImageItem;
import cn.norvavio.note.edit.layout.NoteItem;
import cn.norvavio.note.edit.layout.NoteItemList;

import java.util.List;

public class CaretLocator {

    /**
     * Supplies the paragraphs whose content type decides how each position is measured; it is read
     * by index in step with layouts.
     */
    NoteCore document;
    NoteItemList layouts;

    /**
     * Returns document coordinates for a caret at spanIndex in paragraph paraIndex, or null for a
     * content type other than 0, 1 or 2. Only text results carry lineIndex, and only an image at
     * offset 0 sets width.
     */
    public PointPosition positionAt(int paraIndex, int spanIndex) {
        NoteItem item = layouts.getItemAt(paraIndex);
        ParagraphContent content = item.getNote().content;

        if (content.getType() == 0) {
            int line = item.getLayout().getLineForOffset(spanIndex);
            int lineTop = item.getLayout().getLineTop(line);
            int lineHeight = item.getLineHeight(line);
            // An offset at or past the text end is placed at the right end of its line instead of
            // being measured with getPrimaryHorizontal.
            int x = (int) (spanIndex >= content.getTextParagraph().getText().length()
                    ? item.getLayout().getLineRight(line)
                    : item.getLayout().getPrimaryHorizontal(spanIndex));

            PointPosition point = new PointPosition();
            // Layout coordinates are local to the item, so its left and top are added to get
            // document coordinates.
            point.x = x + item.getLeft();
            point.y = lineTop + item.getTop();
            point.height = lineHeight;
            point.lineIndex = line;
            return point;
        }

        PointPosition point;
        Rect bounds;

        if (content.getType() == 1) {
            ImageItem image = item.getImage();
            point = new PointPosition();
            // Offset 0 sits at the image centre and records the image width; any other offset sits
            // at the image's right edge.
            if (spanIndex == 0) {
                point.x = item.getLeft() + image.getBounds().centerX();
                point.width = image.getBounds().width();
            } else {
                point.x = item.getLeft() + image.getBounds().right;
            }
            point.y = item.getTop() + image.getBounds().top;
            bounds = image.getBounds();
        } else {
            if (content.getType() != 2) {
                return null;
            }

            AudioItemView footer = item.getFooter();
            point = new PointPosition();
            // The footer follows the same centre or right-edge rule, but width is left at 0.
            if (spanIndex == 0) {
                point.x = item.getLeft() + footer.getBounds().centerX();
            } else {
                point.x = item.getLeft() + footer.getBounds().right;
            }
            point.y = item.getTop() + footer.getBounds().top;
            bounds = footer.getBounds();
        }

        // Non-text points take the full height of the image or footer bounds.
        point.height = bounds.height();
        return point;
    }

    public CaretLocator(NoteCore document, NoteItemList layouts, Context context) {
        this.document = document;
        this.layouts = layouts;
    }

    // above: caret on the line above the position, otherwise on the line below
    private CaretPosition findCaretVertical(int paraIndex, int spanIndex, boolean above) {
        try {
            PointPosition pointAt = positionAt(paraIndex, spanIndex);
            if (pointAt == null) {
                return null;
            }

            // The current x is kept and only y moves to the adjacent line; hitTestCaret then finds
            // the offset nearest that x.
            int pointX = pointAt.x;
            int pointY;

            if (above) {
                // positionAt leaves lineIndex at 0 for image and footer paragraphs, so from those
                // an upward move always goes to the previous paragraph.
                int lineIndex = pointAt.lineIndex;
                if (lineIndex > 0) {
                    NoteItem item = layouts.getItemAt(paraIndex);
                    Layout layout = item.getLayout();
                    int top = item.getTop();
                    int prevLineTop = layout.getLineTop(lineIndex - 1);

                    pointY = top + prevLineTop;
                } else {
                    if (paraIndex == 0) {
                        return null;
                    }

                    List<KParagraph> paragraphs = document.getParagraphs();
                    KParagraph paragraph = paragraphs.get(paraIndex - 1);
                    NoteItem prevItem = layouts.getItemAt(paraIndex - 1);

                    // A non-text previous paragraph is targeted at its item top; a text one at the
                    // top of its last line.
                    if (paragraph.getContent().getType() != 0) {
                        pointY = prevItem.getTop();
                    } else {
                        Layout layout = prevItem.getLayout();
                        int top = prevItem.getTop();
                        int lastLineTop = layout.getLineTop(layout.getLineCount() - 1);
                        pointY = top + lastLineTop;
                    }
                }

                // One pixel below the target line's top keeps the hit test inside that line rather
                // than on its upper edge.
                pointY = pointY + 1;
            } else {
                List<KParagraph> paragraphs = document.getParagraphs();
                KParagraph paragraph = paragraphs.get(paraIndex);

                // -1 means no lower line was found inside this paragraph, which sends the search
                // to the next paragraph's top.
                pointY = -1;
                if (paragraph.getContent().getType() == 0) {
                    NoteItem item = layouts.getItemAt(paraIndex);
                    Layout layout = item.getLayout();
                    int lineIndex = pointAt.lineIndex;

                    if (layout != null && lineIndex < layout.getLineCount() - 1) {
                        int top = item.getTop();
                        int nextLineTop = layout.getLineTop(lineIndex + 1);
                        pointY = top + nextLineTop + 1;
                    }
                }

                if (pointY < 0) {
                    // From the last paragraph there is no line below, so no caret is returned.
                    if (paraIndex >= document.getParagraphs().size() - 1) {
                        return null;
                    }

                    NoteItem nextItem = layouts.getItemAt(paraIndex + 1);
                    pointY = nextItem.getTop();
                    pointY = pointY + 1;
                }
            }

            CaretPosition caret =
                    hitTestCaret(pointX, pointY);
            return caret;

        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolves a document point to a caret inside one item. lastLine is copied into atLastLine
     * only for text paragraphs; image and footer hits always report false.
     */
    private CaretPosition hitTestLine(NoteItem item, int x, int y, boolean lastLine) {
        // Item-local y is shifted down by half the paragraph spacing: with spacing 20, a point 5
        // pixels above the item top still gives contentY 5.
        int contentY = y - item.getTop() + layouts.getStyles().paragraphSpacing / 2;
        int contentX = x - item.getLeft();

        KParagraph paragraph = item.getNote();

        // A point left of the item, in a paragraph whose property type id is 3, maps to offset 0
        // flagged as block start. This check runs before any content-type check.
        if (contentX < 0 && paragraph.getProperty().getTypeId() == 3) {
            // special mark for center layout
            CaretPosition pos = new CaretPosition();
            pos.blockIndex = layouts.indexOf(item);
            pos.offset = 0;
            pos.atBlockStart = true;
            pos.atLastLine = false;
            return pos;
        }

        if (paragraph.content.getType() == 1) {
            CaretPosition p = new CaretPosition();
            p.blockIndex = layouts.indexOf(item);
            p.leftEdge = false;

            Rect imageRect = item.getImage().getBounds();

            // Three zones: right of the image gives offset 1, left of it gives offset 0 with
            // leftEdge, and over it gives offset 0 with atBlockEnd set.
            if (item.getLeft() + contentX > imageRect.right) {
                p.offset = 1;
                p.atBlockEnd = false;
            } else if (item.getLeft() + contentX < imageRect.left) {
                p.offset = 0;
                p.atBlockEnd = false;
                p.leftEdge = true;
            } else {
                p.offset = 0;
                p.atBlockEnd = true;
            }

            p.atLastLine = false;
            return p;
        } else if (paragraph.content.getType() == 2) {
            CaretPosition p = new CaretPosition();
            p.blockIndex = layouts.indexOf(item);
            p.leftOfFooter = false;

            Rect footer = item.getFooter().getBounds();

            // Footers use the same three zones, but mark the left and middle cases with
            // atLineEdge, and the left one also with leftOfFooter.
            if (item.getLeft() + contentX > footer.right) {
                p.offset = 1;
                p.atLineEdge = false;
            } else if (item.getLeft() + contentX < footer.left) {
                p.offset = 0;
                p.atLineEdge = true;
                p.leftOfFooter = true;
            } else {
                p.offset = 0;
                p.atLineEdge = true;
            }

            p.atLastLine = false;
            return p;
        }

        // getLineForVertical clamps y to the first or last line, so points above or below the text
        // still resolve to a line.
        int line = item.getLayout().getLineForVertical(contentY);
        int offset = item.getLayout().getOffsetForHorizontal(line, contentX);

        CaretPosition pos = new CaretPosition();
        pos.blockIndex = layouts.indexOf(item);
        pos.offset = offset;
        pos.atLastLine = lastLine;

        try {
            // An offset equal to the line end means the caret sits after the line's last
            // character; if the lookup throws, atLineEnd stays false.
            pos.atLineEnd = offset == item.getLayout().getLineEnd(line);
        } catch (Exception e) {
        }

        return pos;
    }

    public CaretPosition hitTestCaret(int x, int y) {
        int count = layouts.getCount();
        if (count == 0) {
            return null;
        }

        // Items are scanned top to bottom, and the first one whose bottom, less half the paragraph
        // spacing, lies below y wins. With spacing 20, top 100 and height 50, y 139 hits this item
        // and y 140 moves on to the next.
        for (int i = 0; i < count; i++) {
            NoteItem item = layouts.getItemAt(i);
            if (item.getTop() + item.getHeight2() - layouts.getStyles().paragraphSpacing / 2 > y) {
                return hitTestLine(item, x, y, false);
            }
        }

        // A point below every item goes to the last item, with lastLine set.
        return hitTestLine(layouts.getItemAt(count - 1), x, y, true);
    }

    public CaretPosition moveForward(CaretPosition pos) {
        // Only text paragraphs advance, and an offset already at the text length gives null, so
        // the caret never crosses into the next paragraph. The copy carries only blockIndex and
        // offset, so flags reset to their defaults.
        KParagraph paragraph = document.getParagraphs().get(pos.blockIndex);
        if (paragraph != null && paragraph.content.getType() == 0) {
            if (pos.offset >= paragraph.content.getTextParagraph().getText().length()) {
                return null;
            }

            CaretPosition newPosition = new CaretPosition(pos);
            newPosition.offset = pos.offset + 1;
            return newPosition;
        }

        return null;
    }

    public CaretPosition moveBackward(CaretPosition pos) {
        // Backward movement has no content-type check and stops at offset 0 without moving to the
        // previous paragraph.
        if (pos.offset > 0) {
            CaretPosition newPosition = new CaretPosition(pos);
            newPosition.offset = pos.offset - 1;
            return newPosition;
        } else {
            return null;
        }
    }

    /**
     * The caret one step forward, or one step back at the end of the block; the same caret when it
     * can move neither way.
     */
    public CaretPosition getNeighbor(CaretPosition pos) {
        CaretPosition neighbor = moveForward(pos);
        if (neighbor == null) {
            neighbor = moveBackward(pos);
        }
        return neighbor != null ? neighbor : pos;
    }

    public PointPosition caretAt(NoteEditor.TextPosition position) {
        return positionAt(position.getParaIndex(), position.getSpanIndex());
    }

    private boolean startsWithKindTwo(NoteEditor.TextPosition position) {
        int paraIndex = position.getParaIndex();
        return document.getParagraphs().get(paraIndex).getContent().getType() == 2
                && position.getSpanIndex() == 0;
    }

    private boolean startsWithKindOne(NoteEditor.TextPosition position) {
        int paraIndex = position.getParaIndex();
        return document.getParagraphs().get(paraIndex).getContent().getType() == 1
                && position.getSpanIndex() == 0;
    }

    public PointPosition positionOf(CaretPosition pos) {
        return positionAt(pos.blockIndex, pos.offset);
    }

    public SelectionRange selectionRange(NoteEditor.TextPosition start, NoteEditor.TextPosition end) {
        SelectionRange range = new SelectionRange();

        PointPosition startPoint = positionAt(start.getParaIndex(), start.getSpanIndex());
        PointPosition endPoint = positionAt(end.getParaIndex(), end.getSpanIndex());

        // positionAt puts offset 0 of an image at its centre, so a selection starting there moves
        // left by half the width and one ending there moves right. For an image of width 200
        // centred at x 300, this gives 200 and 400, the image's edges.
        if (startsWithKindOne(start)) {
            startPoint.x -= layouts.getItemAt(start.getParaIndex()).getImage()
                    .getBounds().width() / 2;
        }

        if (startsWithKindOne(end)) {
            endPoint.x += layouts.getItemAt(end.getParaIndex()).getImage().getBounds()
                    .width() / 2;
        }

        // Footers at offset 0 are widened to their edges the same way.
        if (startsWithKindTwo(start)) {
            startPoint.x -= layouts.getItemAt(start.getParaIndex()).getFooter().getBounds()
                    .width() / 2;
        }

        if (startsWithKindTwo(end)) {
            endPoint.x += layouts.getItemAt(end.getParaIndex()).getFooter().getBounds().width() / 2;
        }

        // Both points must be stored before the loop, because addSelectionRects trims the first
        // and last line rectangles to them.
        range.startPoint = startPoint;
        range.endPoint = endPoint;

        int count = layouts.getCount();

        // Only items from the start paragraph through the end paragraph add rectangles.
        for (int i = 0; i < count; i++) {
            if (start.getParaIndex() > i) {
                continue;
            }

            if (end.getParaIndex() < i) {
                break;
            }

            NoteItem item = layouts.getItemAt(i);
            addSelectionRects(range, item, i, start, end);
        }

        return range;
    }

    /**
     * Appends highlight rectangles in document coordinates for one block: one for an image or
     * footer, and one per touched line for text.
     */
    private void addSelectionRects(SelectionRange range, NoteItem item, int blockIndex,
            NoteEditor.TextPosition beginPos, NoteEditor.TextPosition endPos) {
        if (beginPos.getParaIndex() > blockIndex ||
                endPos.getParaIndex() < blockIndex) {
            return;
        }

        if (item.getNote().content.getType() == 1) {
            Rect rect = item.getImage().getBounds();
            Rect trect = null;

            // When the selection begins after the image, only the strip from its right edge to the
            // content width is highlighted. Otherwise the whole image bounds are used, moved by
            // the item's left and top.
            if (blockIndex == beginPos.getParaIndex()
                    && beginPos.getSpanIndex() > 0) {
                trect = new Rect();
                trect.left = item.getLeft() + rect.right;
                trect.right = item.getLeft() + EditLayoutConfig
                        .getContentWidth();
                trect.top = item.getTop();
                trect.bottom = trect.top + rect.height();
            } else {
                trect = new Rect(rect);
                trect.offset(item.getLeft(), item.getTop());
            }

            range.rects.add(trect);
        } else if (item.getNote().content.getType() == 2) {
            Rect rect = item.getFooter().getBounds();
            Rect trect = null;

            // Footers get the same choice between the strip to their right and their full bounds.
            if (blockIndex == beginPos.getParaIndex()
                    && beginPos.getSpanIndex() > 0) {
                trect = new Rect();
                trect.left = item.getLeft() + rect.right;
                trect.right = item.getLeft() + EditLayoutConfig
                        .getContentWidth();
                trect.top = item.getTop();
                trect.bottom = trect.top + rect.height();
            } else {
                trect = new Rect(rect);
                trect.offset(item.getLeft(), item.getTop());
            }

            range.rects.add(trect);
        } else {
            // -1 and Integer.MAX_VALUE stand for a selection that starts before or ends after this
            // block, so every line passes the range test.
            int beginSpan = -1;
            int endSpan = Integer.MAX_VALUE;

            if (beginPos.getParaIndex() == blockIndex) {
                beginSpan = beginPos.getSpanIndex();
            }

            if (endPos.getParaIndex() == blockIndex) {
                endSpan = endPos.getSpanIndex();
            }

            int lineCount = item.getLayout().getLineCount();

            for (int i = 0; i < lineCount; i++) {
                int lineBegin = item.getLayout().getLineStart(i);
                int lineEnd = item.getLayout().getLineEnd(i);

                if (lineEnd < beginSpan || lineBegin > endSpan) {
                    continue;
                }

                // A wrapped line's end offset equals the next line's start, so a selection
                // beginning there belongs to the next line; the last line has no next line and is
                // kept.
                if (lineEnd == beginSpan && i != lineCount - 1) {
                    continue;
                }

                boolean trimFront = lineBegin <= beginSpan
                        && lineEnd >= beginSpan;
                boolean trimEnd = (lineBegin <= endSpan && lineEnd > endSpan)
                        || (i == lineCount - 1 && endSpan >= lineBegin && endSpan == lineEnd);

                Rect rect = new Rect();
                // Each band is shifted up by half the paragraph spacing; the last line's bottom
                // instead extends half a spacing down. With spacing 20, the last band runs from
                // lineTop minus 10 to lineBottom plus 10.
                int top = item.getTop()
                        + item.getLayout().getLineTop(i)
                        - layouts.getStyles().paragraphSpacing / 2;
                int bottom = item.getTop()
                        + item.getLayout().getLineBottom(i)
                        - layouts.getStyles().paragraphSpacing / 2;

                if (i == lineCount - 1) {
                    bottom = item.getTop()
                            + item.getLayout().getLineBottom(i)
                            + layouts.getStyles().paragraphSpacing / 2;
                }

                // Untrimmed rectangles span the full layout width from the item's left.
                rect.set(item.getLeft(), top, item.getLeft()
                        + item.getLayout().getWidth(), bottom);

                if (trimFront) {
                    rect.left = range.startPoint.x;
                }

                if (trimEnd) {
                    rect.right = range.endPoint.x;
                }

                range.rects.add(rect);
            }
        }
    }

    /**
     * These wrappers return null when there is no line in that direction or when positionAt gives
     * no point.
     */
    public CaretPosition caretOnNextLine(int blockIndex, int charPosition) {
        return findCaretVertical(blockIndex, charPosition, false);
    }

    public CaretPosition caretOnPreviousLine(int blockIndex, int charPosition) {
        return findCaretVertical(blockIndex, charPosition, true);
    }
}
