/*
 * Maps the document's paragraphs to NoteItem layouts and gives each one a vertical position.
 * getItem creates items on demand and stores them in each paragraph's layout cache. Positions
 * chain down from the content top: each item's top is the previous item's top plus its height.
 * layoutItems checks the existing positions and recomputes from the first break, building new
 * items only until the given bottom is reached. The optional date header is placed relative to the
 * callback's line start.
 */
package cn.norvavio.note.edit.layout;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.edit.paint.RenderTheme;

import java.util.List;

public class NoteItemList {
    List<KParagraph> notes;
    NoteCore notebook;
    RenderTheme styles;
    EditLayoutConfig.ItemStyle callback;
    DateHeader header;

    public NoteItemList(NoteCore notebook, EditLayoutConfig.ItemStyle callback) {
        this.notebook = notebook;
        this.callback = callback;
        notes = notebook.getParagraphs();
        initStyles();
    }

    public int getCount() {
        return notes.size();
    }

    /**
     * Uses the previous item's top when it is known. Otherwise it positions every earlier item in
     * order so that the previous top becomes valid. For example, with content top 20 and heights
     * 50 and 30, item 2 starts at 100.
     */
    protected int getItemTop(int index) {
        if (index == 0) {
            return EditLayoutConfig.getContentTop();
        }
        int prevIndex = index - 1;
        NoteItem prev = getItem(prevIndex, false);
        if (prev.hasTop()) {
            return prev.getTop() + prev.getHeight2();
        }
        for (int i = 0; i < index; i++) {
            getItemAt(i);
        }
        prev = getItemAt(prevIndex);
        return prev.getTop() + prev.getHeight2();
    }

    public int indexOf(NoteItem item) {
        return notes.indexOf(item.getNote());
    }

    public NoteItem getItem(int index, boolean forceUpdate) {
        KParagraph note = notes.get(index);
        NoteItem item = null;
        if (note.getLayoutCache() == null) {
            // When the first paragraph is a container, it gets a PlaceholderItem; getHeaderHeight
            // relies on this when it casts.
            if (index == 0 && note.isContainer()) {
                item = new PlaceholderItem(note, callback, styles);
            } else {
                item = new NoteItem(note, callback, styles);
            }
            note.setLayoutCache(item);
        } else {
            item = (NoteItem) note.getLayoutCache();
        }
        // Only items without a top are positioned here. An existing top is kept until setItemsTop
        // or layoutItems changes it.
        if (forceUpdate && !item.hasTop()) {
            item.setTop(getItemTop(index));
        }
        return item;
    }

    public void setHeader(long time, int remind) {
        if (time == 0) {
            header = null;
        } else {
            header = new DateHeader(time, remind, styles);
        }
    }

    public int getContentBottom() {
        // Scans from the last paragraph for the first built and positioned item, and returns 0 if
        // there is none.
        for (int i = getCount() - 1; i >= 0; i--) {
            NoteItem item = peekItem(i);
            if (item != null) {
                int top = item.getTop();
                if (top >= 0) {
                    return top + item.getHeight2();
                }
            }
        }
        return 0;
    }

    public NoteItem getItemAt(int index) {
        return getItem(index, true);
    }

    protected NoteItem peekItem(int index) {
        KParagraph note = notes.get(index);
        return (NoteItem) note.getLayoutCache();
    }

    public RenderTheme getStyles() {
        return styles;
    }

    public DateHeader getHeader() {
        if (header == null) {
            return null;
        }
        // the header ends at the bottom of the rendered area (getLineStart is its height)
        int top = callback.getLineStart() - header.getTotalHeight();
        header.setTop(top);
        return header;
    }

    public void layoutItems(int bottom) {
        int count = getCount();
        NoteItem prev = null;
        boolean reLayout = false;
        int currentBottom = 0;
        for (int i = 0; i < count; i++) {
            NoteItem item = peekItem(i);
            if (!reLayout) {
                // Existing positions are kept until the first item that is missing, does not start
                // at the content top, or does not begin at the previous item's bottom. From that
                // item on, every later item is repositioned.
                if (item == null || (i == 0 && EditLayoutConfig.getContentTop() != item.getTop())
                        || (prev != null && prev.getBottom() != item.getTop())) {
                    reLayout = true;
                } else {
                    currentBottom = item.getBottom();
                }
            }
            if (reLayout) {
                if (item != null) {
                    item.setTop(getItemTop(i));
                    currentBottom = item.getBottom();
                } else if (currentBottom < bottom) {
                    item = getItemAt(i);
                    currentBottom = item.getBottom();
                }
            }
            prev = item;
        }
    }

    public int getHeaderHeight() {
        int top = 0;
        if (getCount() > 0) {
            NoteItem item = getItemAt(0);
            if (item.getNote().isContainer()) {
                PlaceholderItem placeholder = (PlaceholderItem) item;
                // The header height is the placeholder's top plus its title height. It is 0 when
                // there are no paragraphs or the first one is not a container.
                top = placeholder.getTop() + placeholder.getTitleHeight();
            }
        }
        return top;
    }

    public void setItemsTop(int top) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        NoteItem item = getItemAt(0);
        item.setTop(top);
        // Stops at the first item not yet built, leaving later items to be positioned on demand.
        for (int i = 1; i < count; i++) {
            item = peekItem(i);
            if (item == null) {
                break;
            }
            item.setTop(getItemTop(i));
        }
    }

    protected void initStyles() {
        styles = new RenderTheme(AppBase.getInstance());
    }

    public boolean isFirstEmpty() {
        if (getCount() > 0) {
            NoteItem item = getItemAt(0);
            if (item.getNote().isContainer() && (item.getNote().getText() == null || item.getNote().getText().length() == 0)) {
                return true;
            }
            return false;
        }
        return false;
    }
}
