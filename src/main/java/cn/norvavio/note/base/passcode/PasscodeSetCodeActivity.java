/*
 * Screen for setting a passcode: a SetPasscodeKeypad built in onCreate supplies the whole content
 * view, and its title visibility is refreshed on every resume.
 */
package cn.norvavio.note.base.passcode;

import android.os.Bundle;

import cn.norvavio.note.base.passcode.d.SetPasscodeKeypad;

public class PasscodeSetCodeActivity extends PasscodeBaseActivity {
    private SetPasscodeKeypad keypad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be created here, before onResume uses keypad.
        keypad = new SetPasscodeKeypad(this);
        setContentView(keypad.getRootView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        keypad.updateTitleVisibility();
    }

    @Override
    protected boolean shouldSkipPasscode() {
        // true keeps PasscodeBaseActivity from demanding the passcode on this screen.
        return true;
    }
}
