/*
 * Opens PhotoViewActivity for the picture paragraph the user tapped in the note editor, handing it
 * every picture of the note, the tapped picture's position among them and its on-screen location
 * so the viewer can animate out of it. Nothing happens in preview mode.
 */
package cn.norvavio.note.edit.ui.pic.photoview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.ParagraphContent;
import cn.norvavio.note.edit.NoteEditView;
import cn.norvavio.note.edit.layout.ImageItem;
import cn.norvavio.note.edit.layout.NoteItem;

import java.util.ArrayList;

public class PhotoViewController {
    private NoteEditView noteEditView;

    public PhotoViewController(NoteEditView noteEditView) {
        this.noteEditView = noteEditView;
    }

    public void openPhotoView(int paragraphIndex) {
        if (noteEditView.isPreviewMode()) {
            return;
        }
        ArrayList<String> allPicPaths = new ArrayList<String>();
        // Position of the tapped picture among the note's pictures: for paragraphs [text, picture,
        // text, picture] and paragraphIndex 3 it is 1. If paragraphIndex isn't a picture, this is
        // the index of the last picture before it, or -1 when there is none.
        int clikeIndex = 0;
        int paragraphCount = noteEditView.getNote().getParagraphs().size();
        for (int i = 0; i < paragraphCount; i++) {
            KParagraph paragraph = noteEditView.getNote().getParagraphs().get(i);
            ParagraphContent content = paragraph.getContent();
            // type 1: picture paragraph
            if (content.getType() == 1) {
                // The content's string form is the value handed to the viewer in ALL_PIC.
                allPicPaths.add(content.toString());
            }
            if (paragraphIndex == i) {
                clikeIndex = allPicPaths.size() - 1;
            }
        }
        NoteItem layoutedNote = noteEditView.getLayouts().getItemAt(paragraphIndex);
        ImageItem layoutedImage = layoutedNote.getImage();
        Rect viewPoint = layoutedImage.getBounds();
        // A copy, so the layout's own bounds are not changed.
        Rect point = new Rect(viewPoint);
        // Turns layout coordinates into screen coordinates: subtract the scroll, add the item's
        // offset within the note and then the status bar height. Only left and top are used.
        point.offset(-noteEditView.getScrollX(), -noteEditView.getScrollY());
        point.left = layoutedNote.getLeft() + point.left;
        point.top = layoutedNote.getTop() + point.top
                + (int) (DisplayUtil.getStatusBarHeight((Activity) noteEditView.getContext()));
        Bundle bundle = new Bundle();
        bundle.putInt("MARGIN_LEFT", point.left);
        bundle.putInt("MARGIN_TOP", point.top);
        bundle.putInt("CURRENT_INDEX", clikeIndex);
        bundle.putString("FOLD_FILE_PATH", noteEditView.getNote().getBaseDir());
        bundle.putStringArrayList("ALL_PIC", allPicPaths);
        Intent intent = new Intent(noteEditView.getContext(),
                PhotoViewActivity.class);
        intent.putExtras(bundle);
        Statistics.recordEvent("edit_view_picture");
        noteEditView.getContext().startActivity(intent);
    }
}
