/*
 * Title size setting: a level starts at 2, is read from storage under the title text size key, and
 * setLevel saves it at once. Levels 1 to 5 map two steps up the shared font size scale, to
 * dimensions 3 to 7.
 */
package cn.norvavio.note.edit.font;

import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.res.Dimens;

public class TitleFontSize extends FontSizeSetting {

    private TitleFontSize() {}

    public static TitleFontSize newDefault() {
        TitleFontSize size = new TitleFontSize();
        size.level = 2;
        return size;
    }

    public static TitleFontSize loadFromPreferences() {
        TitleFontSize size = new TitleFontSize();
        size.level = PersistentsMgr.getStorageFor(PersistentsMgr.PersistentsType.SP)
            .getInt(PersistentPublicKeys.FONT_TITLE_TEXT_SIZE, 2);

        return size;
    }


    @Override
    protected int getResourceId(int level) {
        switch (level) {
            // Out-of-range levels fall through to case 1 and get dimension 3.
            default:
            case 1:
                return  Dimens.font_setting_font_size_3;
            case 2:
                return  Dimens.font_setting_font_size_4;
            case 3:
                return  Dimens.font_setting_font_size_5;
            case 4:
                return  Dimens.font_setting_font_size_6;
            case 5:
                return  Dimens.font_setting_font_size_7;

        }
    }

    @Override
    public void setLevel(int level) {
        // Stored without a range check, so any integer persists and is resolved only when a
        // resource is looked up.
        this.level = level;
        PersistentsMgr.getStorageFor(PersistentsMgr.PersistentsType.SP)
            .putInt(PersistentPublicKeys.FONT_TITLE_TEXT_SIZE, this.level);
    }

}
