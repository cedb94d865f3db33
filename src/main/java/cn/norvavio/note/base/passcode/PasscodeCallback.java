/*
 * Hooks the app supplies through PasscodeBaseActivity.setCallback. They decide whether the keypads
 * show their add and delete passcode links and what clicking those links does, and they receive
 * every result the locked activities get.
 */
package cn.norvavio.note.base.passcode;

import android.app.Activity;
import android.content.Intent;

public interface PasscodeCallback {
	
	/**
	 * Whether to show the title of add passcode
	 */
	public boolean isTitleVisible();
	
	/**
	 * Callback for the title click
	 */
	public void onTitleClick(Activity activity);
	
	/**
	 * Whether to show the title of delete passcode
	 */
	public boolean isDeleteTitleVisible();
	
	
	/**
	 * Callback for the delete title click
	 */
	public void onDeleteTitleClick(Activity activity);
	
	/**
	 * Handle the result of activity
	 */
	public void onCallbackResult(PasscodeBaseActivity activity, int requestCode, int resultCode, Intent data);
}
