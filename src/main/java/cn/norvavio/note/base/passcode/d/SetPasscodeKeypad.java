/*
 * Creates a passcode in two steps. The first four digits are held in firstEntry, and the second
 * four must match them before the code is stored and the activity finishes. A mismatch starts
 * over. The title text doubles as a link routed to the shared callback.
 */
package cn.norvavio.note.base.passcode.d;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import cn.norvavio.note.base.IdRes;
import cn.norvavio.note.base.StringRes;
import cn.norvavio.note.base.passcode.PasscodeBaseActivity;
import cn.norvavio.note.base.util.ToastUtil;

public class SetPasscodeKeypad extends PasscodeKeypad {

	/**
	 * An empty string means the first entry has not been taken yet.
	 */
	private String firstEntry = "";

	public SetPasscodeKeypad(Activity activity) {
		super(activity);
	}

	private void clearFirstEntry() {
		firstEntry = "";
	}

	private String getFirstEntry() {
		return firstEntry;
	}

	private void saveFirstEntry() {
		firstEntry = getEnteredCode();
	}

	@Override
	protected void initView() {
		super.initView();

		// The title row is shown on this keypad.
		getRootView().findViewById(IdRes.passcode_title_layout).setVisibility(
				View.VISIBLE);
		getHintView().setText(StringRes.home_passcode_setting_password);
		
		getRootView().findViewById(IdRes.passcode_title_text).setOnClickListener(this);
	}


	@Override
	protected void onCodeEntered() {
		if (TextUtils.isEmpty(getFirstEntry())) {
			saveFirstEntry();
			getHintView().setText(StringRes.home_reenter_passcode);
			clearInput();
		} else {
			if (super.isCodeEqual(getFirstEntry())) {
				saveCode();
				activity.finish();
			} else {
				getHintView().setText(StringRes.home_passcode_setting_password);
				ToastUtil.showToast(StringRes.home_passcode_not_match);
				clearFirstEntry();
				clearInput();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == IdRes.passcode_title_text) {
			if (PasscodeBaseActivity.getCallback() != null) {
				PasscodeBaseActivity.getCallback().onTitleClick(activity);
			}
		} else {
			super.onClick(v);
		}
	}

	public void updateTitleVisibility() {
		// Without a callback, the title keeps its layout visibility.
		if (PasscodeBaseActivity.getCallback() != null) {
			getRootView().findViewById(IdRes.passcode_title_text).setVisibility(
					PasscodeBaseActivity.getCallback().isTitleVisible() ? View.VISIBLE
							: View.INVISIBLE);
		}
	}
}
