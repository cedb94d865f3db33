/*
 * Classifies the default input method by matching the package prefix of the DEFAULT_INPUT_METHOD
 * secure setting, read through the view's context.
 */
package cn.norvavio.note.edit.input;

import android.provider.Settings;
import android.view.View;

/**
 * 检测输入法的类型
 *
 */
public enum InputMethodType {

    InputMethodType_unknown,
    InputMethodType_gokeyboard,
    InputMethodType_bingime;

    public static InputMethodType detect(View view) {
        // A null view, an unset setting or an unmatched prefix all give InputMethodType_unknown.
        if (view == null) return InputMethodType_unknown;
        String cachedID = Settings.Secure.getString(view.getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if (cachedID == null) {
            return InputMethodType_unknown;
        }
        if (cachedID.startsWith("com.jb.gokeyboard")) {
            return InputMethodType_gokeyboard;
        } else if (cachedID.startsWith("com.bingime.ime")) {
            return InputMethodType_bingime;
        }
        return InputMethodType_unknown;
    }
}
