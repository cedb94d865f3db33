/*
 * Keeps each paragraph's layout item in a list owned by this object, not in the paragraph's layout
 * cache, so the paragraphs themselves are not written to. NoteItemList's positioning and layout
 * logic runs unchanged on top of it. The list starts with one null slot per paragraph and getItem
 * fills slots as they are requested. Styles come from a ThemedEditPaints built with the app
 * instance.
 */
package cn.norvavio.note.edit.layout;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.edit.paint.ThemedEditPaints;

import java.util.ArrayList;
import java.util.List;

public class CachedNoteItemList extends NoteItemList {
    /**
     * One slot per paragraph, null until getItem builds it. It is sized once in the constructor
     * and never grows, so an index at or past that count makes ArrayList throw.
     */
    private List<NoteItem> items;

    public CachedNoteItemList(NoteItemList list) {
        super(list.notebook, list.callback);
        initItems(list.getCount());
    }

    private void initItems(int size) {
        items = new ArrayList<NoteItem>(size);
        for (int i = 0; i < size; i++) {
            items.add(null);
        }
    }

    @Override
    public NoteItem getItem(int index, boolean forceUpdate) {
        KParagraph note = notes.get(index);
        NoteItem item = null;
        if (items.get(index) == null) {
            if (index == 0 && note.isContainer()) {
                item = new PlaceholderItem(note, callback, styles);
            } else {
                item = new NoteItem(note, callback, styles);
            }
            items.set(index, item);
        } else {
            item = items.get(index);
        }
        if (forceUpdate && !item.hasTop()) {
            item.setTop(getItemTop(index));
        }
        return item;
    }

    @Override
    protected NoteItem peekItem(int index) {
        return items.get(index);
    }

    @Override
    protected void initStyles() {
        styles = new ThemedEditPaints(AppBase.getInstance());
    }
}
