/*
 * Asks for the current passcode before removing it, showing the keypad in non-overlay mode as the
 * whole content. A match clears the passcode and finishes the screen.
 */
package cn.norvavio.note.base.passcode;

import android.os.Bundle;

import cn.norvavio.note.base.passcode.d.VerifyPasscodeKeypad;

public class PasscodeTurnOffActivity extends PasscodeBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerifyPasscodeKeypad keypad = new VerifyPasscodeKeypad(this, false);
        setContentView(keypad.getRootView());
    }

    @Override
    public void dismissOverlay() {
        super.dismissOverlay();
        finish();
    }
}
