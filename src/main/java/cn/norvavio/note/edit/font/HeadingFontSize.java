/*
 * Heading size setting: a level starts at 2, is read from storage under the heading text size key,
 * and setLevel saves it at once. Levels 1 to 5 map one step up the shared font size scale, to
 * dimensions 2 to 6.
 */
package cn.norvavio.note.edit.font;

import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.res.Dimens;

public class HeadingFontSize extends FontSizeSetting {

    private HeadingFontSize() {}

    public static HeadingFontSize newDefault() {
        HeadingFontSize size = new HeadingFontSize();
        size.level = 2;
        return size;
    }

    public static HeadingFontSize loadFromPreferences() {
        HeadingFontSize size = new HeadingFontSize();
        size.level = PersistentsMgr.getStorageFor(PersistentsMgr.PersistentsType.SP)
            .getInt(PersistentPublicKeys.FONT_HEADING_TEXT_SIZE, 2);

        return size;
    }

    @Override
    protected int getResourceId(int level) {
        switch (level) {
        // Any level outside 1 to 5 falls through to case 1 and gets dimension 2.
        default:
        case 1:
            return Dimens.font_setting_font_size_2;
        case 2:
            return Dimens.font_setting_font_size_3;
        case 3:
            return Dimens.font_setting_font_size_4;
        case 4:
            return Dimens.font_setting_font_size_5;
        case 5:
            return Dimens.font_setting_font_size_6;
        }
    }


    @Override
    public void setLevel(int level) {
        // The level is stored unchecked, so a value like 7 persists and later renders as level 1.
        this.level = level;
        PersistentsMgr.getStorageFor(PersistentsMgr.PersistentsType.SP)
            .putInt(PersistentPublicKeys.FONT_HEADING_TEXT_SIZE, this.level);
    }

}
