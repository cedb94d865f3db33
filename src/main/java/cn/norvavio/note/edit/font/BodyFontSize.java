/*
 * Body text size setting: levels 1 to 5 map to font size dimensions 1 to 5. A level comes from the
 * default, from storage under the body text size key, or from setLevel, which saves it at once.
 */
package cn.norvavio.note.edit.font;

import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.res.Dimens;

public class BodyFontSize extends FontSizeSetting {

    private BodyFontSize() {}

    public static BodyFontSize newDefault() {
        BodyFontSize size = new BodyFontSize();
        // Level 2 equals the fallback in loadFromPreferences; nothing is read or written here.
        size.level = 2;
        return size;
    }

    public static BodyFontSize loadFromPreferences() {
        BodyFontSize size = new BodyFontSize();
        size.level = PersistentsMgr.getStorageFor(PersistentsMgr.PersistentsType.SP)
            .getInt(PersistentPublicKeys.FONT_BODY_TEXT_SIZE, 2);

        return size;
    }

    @Override
    protected int getResourceId(int level) {
        switch (level) {
        // The default label falls through to case 1, so an out-of-range level such as 0 or 9 gets
        // the smallest size.
        default:
        case 1:
            return Dimens.font_setting_font_size_1;
        case 2:
            return Dimens.font_setting_font_size_2;
        case 3:
            return Dimens.font_setting_font_size_3;
        case 4:
            return Dimens.font_setting_font_size_4;
        case 5:
            return Dimens.font_setting_font_size_5;
        }
    }

    @Override
    public void setLevel(int level) {
        // The level is stored as given, with no range check, and later lookups route any
        // out-of-range value through the default case.
        this.level = level;
        PersistentsMgr.getStorageFor(PersistentsMgr.PersistentsType.SP)
            .putInt(PersistentPublicKeys.FONT_BODY_TEXT_SIZE, this.level);
    }


}
