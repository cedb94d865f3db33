/*
 * Checks typed digits against the stored passcode. In overlay mode, a match dismisses the host's
 * overlay. Otherwise a match turns the passcode off, returns RESULT_FIRST_USER and finishes the
 * host. A wrong code swaps the hint for an error text, shakes and clears the indicators, and may
 * reveal a delete-passcode link. The error text stays until the next key press.
 */
package cn.norvavio.note.base.passcode.d;

import android.app.Activity;
import android.view.View;

import cn.norvavio.note.base.IdRes;
import cn.norvavio.note.base.StringRes;
import cn.norvavio.note.base.passcode.PasscodeBaseActivity;
import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.base.stat.Statistics;

public class VerifyPasscodeKeypad extends PasscodeKeypad  {
	private final boolean overlayMode;
	private PasscodeBaseActivity host;
	/**
	 * Set on a wrong code so that the next key press restores the normal hint.
	 */
	private boolean wrongHintPending = false;

	public VerifyPasscodeKeypad(PasscodeBaseActivity activity, boolean overlayMode) {
		super(activity);
		this.host = activity;
		this.overlayMode = overlayMode;
	}

	private void onSuccess() {
		// Overlay mode leaves the stored passcode in place, and only the standalone mode removes
		// it.
		if (overlayMode) {
			host.dismissOverlay();
		} else {
			PasscodeStore.setPasscode("NULL_CODE_VALUE");
			host.setResult(Activity.RESULT_FIRST_USER, null);
			host.finish();
		}
	}

	private String getStoredPasscode() {
		return PasscodeStore.getPasscode();
	}

	private View getWrongHintView() {
		return (View) getRootView().findViewById(IdRes.passcode_wrong_hint_text);
	}
	
	/**
	 * Runs before the key is applied, so after clearInput the stack is still empty and the normal
	 * hint returns. The flag is dropped either way.
	 */
	private void hideWrongHint() {
		if (wrongHintPending) {
			if (wrongHintPending
					&& enteredDigits != null
					&& enteredDigits.size() == 0) {
				getHintView().setVisibility(View.VISIBLE);
				getWrongHintView().setVisibility(View.INVISIBLE);
			}

			wrongHintPending = false;
		}
	}

	@Override
	protected void initView() {
		super.initView();
		getHintView().setText(StringRes.public_inputPasswd_no_colon);
		getRootView().findViewById(IdRes.passcode_delete_title_text).setOnClickListener(this);
		
	}

	@Override
	protected void onCodeEntered() {
		String action = "";
		if(super.isCodeEqual(getStoredPasscode())) {
			try {
				onSuccess();
			} catch (ClassCastException e) {
			}
			action = "decryp_success";
		} else {
			wrongHintPending = true;
			showWrongHint();
			shakeIndicators();
			clearInput();

			action = "decryp_failed";
		}
		
		// Both outcomes record their event name after the branch.
		Statistics.recordEvent(action);
	}
	
	protected void showWrongHint() {
		getHintView().setVisibility(View.INVISIBLE);
		getWrongHintView().setVisibility(View.VISIBLE);
		
		// The delete link appears only after a wrong code, and only when the callback allows it.
		if (PasscodeBaseActivity.getCallback() != null && PasscodeBaseActivity.getCallback().isDeleteTitleVisible()) {
			getRootView().findViewById(IdRes.passcode_delete_title_text).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == IdRes.passcode_delete_title_text) {
			if (PasscodeBaseActivity.getCallback() != null) {
				PasscodeBaseActivity.getCallback().onDeleteTitleClick(activity);
			}
		} else {
			hideWrongHint();
			
			super.onClick(v);
		}	
	}
}
