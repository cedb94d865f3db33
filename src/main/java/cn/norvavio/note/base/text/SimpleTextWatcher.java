/*
 * All three callbacks are empty, so an instance used unchanged observes edits with no effect; when
 * each callback fires is decided by the TextView, not here.
 */
package cn.norvavio.note.base.text;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * TextWatcher with empty bodies, so a caller overrides only the callbacks it needs.
 */
public class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int before, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
