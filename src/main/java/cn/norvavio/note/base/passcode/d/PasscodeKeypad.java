/*
 * Shared four-digit keypad logic. It inflates the layout, wires ten digit keys and a delete key to
 * itself, and keeps typed digits on a stack mirrored by four checkbox indicators. Each digit press
 * checks the next indicator and pushes the key's tag. The fourth digit calls the subclass's
 * onCodeEntered, which verifies, stores or retries using clearInput, getEnteredCode, isCodeEqual,
 * saveCode and shakeIndicators.
 */
package cn.norvavio.note.base.passcode.d;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.base.AnimRes;
import cn.norvavio.note.base.IdRes;
import cn.norvavio.note.base.LayoutRes;
import cn.norvavio.note.base.passcode.PasscodeStore;
import cn.norvavio.note.base.stat.Statistics;

import java.util.Stack;

public abstract class PasscodeKeypad implements View.OnClickListener {

	private ViewGroup rootView;

	private ImageView keyNumber0;
	private ImageView keyNumber1;
	private ImageView keyNumber2;
	private ImageView keyNumber3;
	private ImageView keyNumber4;
	private ImageView keyNumber5;
	private ImageView keyNumber6;
	private ImageView keyNumber7;
	private ImageView keyNumber8;
	private ImageView keyNumber9;
	private ImageView deleteKey;

	private CheckBox indicators[];
	protected final Activity activity;

	/**
	 * Holds digits in press order. Stack iterates bottom to top, so getEnteredCode joins them
	 * oldest first.
	 */
	protected Stack<String> enteredDigits;

	public PasscodeKeypad(Activity activity) {
		this.activity = activity;
		// initView runs inside this constructor, so subclass overrides execute before the
		// subclass's own fields are assigned and must not read them.
		initView();
	}

	/**
	 * Finds the last index of the leading run of checked boxes, then checks the next box or
	 * unchecks that one. For example, with two filled, checkedId is 1, so a digit checks index 2
	 * and delete unchecks index 1. With none filled, delete does nothing. With all four filled, a
	 * digit asks for index 4 and the exception is swallowed.
	 */
	private void updateIndicators(boolean reverse) {
		try {
			if (indicators == null) {
				return;
			}
			int checkedId = -1;

			for (int i = 0; i < indicators.length; i++) {
				if (indicators[i].isChecked()){
					checkedId = i;
				} else {
					break;
				}

			}

			if (reverse) {
				if (checkedId >= 0) {
					indicators[checkedId].setChecked(false);
				}
			} else {
				indicators[checkedId + 1].setChecked(true);
			}

		} catch (IndexOutOfBoundsException e) {
		}
	}

	private int getLayoutResId() {
		return LayoutRes.phone_home_passcode_layout_keyboard_v;
	}

	private void setupBackButton() {
		// setup the back button
		View backBtn = getRootView().findViewById(IdRes.home_passcode_back);
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (activity instanceof Activity) {
						((Activity) activity).finish();
					}
				}
			});
		}
	}

	private void setupIndicators() {
		// The four indicators set the code length that onClick waits for.
		indicators = new CheckBox[] {
				(CheckBox) getRootView().findViewById(IdRes.indicator_0),
				(CheckBox) getRootView().findViewById(IdRes.indicator_1),
				(CheckBox) getRootView().findViewById(IdRes.indicator_2),
				(CheckBox) getRootView().findViewById(IdRes.indicator_3) };
	}

	private void setupNumberKeys() {
		// The layout must contain every key id, since each listener is set without a null check.
		keyNumber0 = (ImageView) getRootView().findViewById(IdRes.home_number_0);
		keyNumber1 = (ImageView) getRootView().findViewById(IdRes.home_number_1);
		keyNumber2 = (ImageView) getRootView().findViewById(IdRes.home_number_2);
		keyNumber3 = (ImageView) getRootView().findViewById(IdRes.home_number_3);
		keyNumber4 = (ImageView) getRootView().findViewById(IdRes.home_number_4);
		keyNumber5 = (ImageView) getRootView().findViewById(IdRes.home_number_5);
		keyNumber6 = (ImageView) getRootView().findViewById(IdRes.home_number_6);
		keyNumber7 = (ImageView) getRootView().findViewById(IdRes.home_number_7);
		keyNumber8 = (ImageView) getRootView().findViewById(IdRes.home_number_8);
		keyNumber9 = (ImageView) getRootView().findViewById(IdRes.home_number_9);
		deleteKey = (ImageView) getRootView().findViewById(IdRes.home_number_del);

		keyNumber0.setOnClickListener(this);
		keyNumber1.setOnClickListener(this);
		keyNumber2.setOnClickListener(this);
		keyNumber3.setOnClickListener(this);
		keyNumber4.setOnClickListener(this);
		keyNumber5.setOnClickListener(this);
		keyNumber6.setOnClickListener(this);
		keyNumber7.setOnClickListener(this);
		keyNumber8.setOnClickListener(this);
		keyNumber9.setOnClickListener(this);
		deleteKey.setOnClickListener(this);
	}

	/**
	 * Resets the indicators and the stack together so they stay in step.
	 */
	protected void clearInput() {
		for (int i = 0; i < indicators.length; i ++) {
			indicators[i].setChecked(false);
		}

		enteredDigits.clear();
	}

	/**
	 * Uses an exact string match, and a null expected code never matches. getEnteredCode never
	 * returns null.
	 */
	protected boolean isCodeEqual(String expectedPassword) {
		String enteredPassword = getEnteredCode();
		if (expectedPassword == null || enteredPassword == null) {
			return false;
		}

		if (expectedPassword.equals(enteredPassword)) {
			return true;
		}

		return false;
	}

	protected TextView getHintView() {
		return (TextView) getRootView().findViewById(IdRes.passcode_hint_text);
	}

	public View getRootView() {
		return rootView;
	}

	protected void initView() {
		enteredDigits = new Stack<String>();
		rootView = (ViewGroup) LayoutInflater.from(activity).inflate(
				getLayoutResId(), null);
		rootView.setClickable(true);
		setupNumberKeys();
		setupIndicators();
		setupBackButton();
	}

	protected abstract void onCodeEntered();

	/**
	 * Stores the joined digits as the new passcode and empties the stack. The indicators are left
	 * as they are.
	 */
	protected void saveCode() {
		if (enteredDigits.isEmpty()) {
			return;
		}

		String value = getEnteredCode();
		enteredDigits.clear();

		PasscodeStore.setPasscode(value);
		Statistics.recordEvent("set_passcode_success");
	}

	protected String getEnteredCode() {
		StringBuffer passCodeBuffer = new StringBuffer();
		for (String number : enteredDigits) {
			passCodeBuffer.append(number);
		}

		return passCodeBuffer.toString();
	}

	/**
	 * Plays the wrong-code animation on the indicator row only.
	 */
	protected void shakeIndicators() {
		Animation shake = AnimationUtils.loadAnimation(activity,
				AnimRes.home_passcode_wrong_code_vibration);
		getRootView().findViewById(IdRes.passcode_indicator_layout)
				.startAnimation(shake);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == IdRes.home_number_del) {
			updateIndicators(true);
			if (!enteredDigits.empty()) {
				enteredDigits.pop();
			}
		} else {
			updateIndicators(false);
			// Each digit key carries its digit as a String tag, and an empty tag pushes nothing.
			String digit = (String) (v.getTag());
			if (!TextUtils.isEmpty(digit)) {
				enteredDigits.push(digit);
			}

			// An exact size of 4 fires once per entry, and a later press fires again only after
			// the input has been cleared.
			if (enteredDigits.size() == 4) {
				onCodeEntered();
			}
		}
	}
}
