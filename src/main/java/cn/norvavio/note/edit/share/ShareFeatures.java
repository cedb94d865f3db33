/*
 * Scans a note's paragraphs once and sets flags describing its content, which the share screen
 * sends as statistics events.
 */
package cn.norvavio.note.edit.share;

import cn.norvavio.note.core.KParagraph;
import cn.norvavio.note.core.KTextParagraph;
import cn.norvavio.note.core.ParagraphContent;
import cn.norvavio.note.edit.layout.NoteItemList;

public class ShareFeatures {

    public boolean bigPicture = false;
    public boolean pureText = false;
    public boolean longText = false;
    public boolean hasChecklist = false;
    public boolean hasFontFormat = false;
    public boolean purePicture = false;

    /**
     * Overwrites every flag on features except bigPicture, which this method leaves unchanged.
     * Text length is summed across all text paragraphs; the checklist and formatting flags stop
     * being checked once found.
     */
    public static void analyze(ShareFeatures features, NoteItemList itemList) {
        boolean hasPicture = false;
        boolean hasChecklist = false;
        boolean hasFontFormat = false;
        long textLength = 0;

        int count = itemList.getCount();
        for (int i = 0; i < count; i++) {
            KParagraph p = itemList.getItemAt(i).getNote();
            // list type 3 marks a checklist paragraph
            if (!hasChecklist && p.getProperty().getTypeId() == 3) {
                hasChecklist = true;
            }

            ParagraphContent c = p.getContent();
            // content type 0 is text, 1 is a picture
            if (c.getType() == 0) {
                KTextParagraph tp = c.getTextParagraph();
                textLength += tp.getText().length();
                if (!hasFontFormat && tp.hasFormatting()) {
                    hasFontFormat = true;
                }
            } else if (c.getType() == 1) {
                hasPicture = true;
            }
        }

        // Any picture paragraph clears pureText, even in a note that also has text.
        features.pureText = !hasPicture;
        // The limit applies to the summed length: three paragraphs of 400 characters give 1200 and
        // count as long.
        features.longText = textLength > 1000;
        features.hasChecklist = hasChecklist;
        features.hasFontFormat = hasFontFormat;
        // A note with one picture and one empty text paragraph has textLength 0, so it counts as a
        // pure picture; an empty note has no picture and counts as pure text instead.
        features.purePicture = hasPicture && textLength == 0;
    }
}
