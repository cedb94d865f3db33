/*
 * Spacing setting: a level starts at 2, is read from storage under the spacing size key, and
 * setLevel saves it at once. Levels 1 to 5 map to spacing dimensions 1 to 5, read through the base
 * class in their declared unit or in pixels.
 */
package cn.norvavio.note.edit.font;

import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.res.Dimens;

public class SpacingFontSize extends FontSizeSetting {

    private SpacingFontSize() {
    }

    public static SpacingFontSize newDefault() {
        SpacingFontSize size = new SpacingFontSize();
        size.level = 2;
        return size;
    }

    public static SpacingFontSize loadFromPreferences() {
        SpacingFontSize size = new SpacingFontSize();
        // Fallback 2 equals the newDefault level when nothing has been stored yet.
        size.level = PersistentsMgr.getStorageFor(PersistentsMgr.PersistentsType.SP)
                .getInt(PersistentPublicKeys.FONT_SPACING_SIZE, 2);

        return size;
    }

    @Override
    protected int getResourceId(int level) {
        switch (level) {
        // Out-of-range levels fall through to case 1, the first spacing dimension.
        default:
        case 1:
            return Dimens.font_setting_font_spacing_1;
        case 2:
            return Dimens.font_setting_font_spacing_2;
        case 3:
            return Dimens.font_setting_font_spacing_3;
        case 4:
            return Dimens.font_setting_font_spacing_4;
        case 5:
            return Dimens.font_setting_font_spacing_5;
        }
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
        PersistentsMgr.getStorageFor(PersistentsMgr.PersistentsType.SP)
                .putInt(PersistentPublicKeys.FONT_SPACING_SIZE, this.level);
    }

}
