/*
 * Locks any subclass activity behind a passcode overlay while a passcode is stored. The overlay is
 * a VerifyPasscodeKeypad view in the content frame. addOverlay attaches it invisible, showOverlay
 * makes it visible, and dismissOverlay slides it away and attaches a fresh invisible copy. A
 * static LockRecord shared by all instances holds the class name and time of the last resumed or
 * paused screen. onPostCreate and a delayed task posted from onStop compare against it to tell
 * leaving the app from moving between its screens.
 */
package cn.norvavio.note.base.passcode;

import androidx.appcompat.app.AppCompatActivity;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.dialog.ManagedDialog;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.passcode.d.VerifyPasscodeKeypad;
import cn.norvavio.note.base.util.DisplayUtil;

/**
 * The base class for activities that show passcode overlay
 */
public class PasscodeBaseActivity extends AppCompatActivity {
	private static PasscodeCallback sCallback;

	private View passcodeOverlay;
	/**
	 * Set when this activity starts another one or gets a permission result, and cleared in
	 * onResume. It stretches the onStop lock delay from 100 ms to five minutes, so returning from
	 * a child screen or a permission prompt does not lock.
	 */
	private boolean launchingActivity = false;
	
	/**
	 * Process-wide record that is null until the first onResume with a passcode set, or after
	 * clearLock. onPause and onDestroy only update an existing record.
	 */
	private static LockRecord sLock;
	
	public static PasscodeCallback getCallback() {
		return sCallback;
	}

	protected boolean hasContentView() {
		return findViewById(android.R.id.content) instanceof ViewGroup;
	}

	/**
	 * Attaches the keypad once and leaves it invisible, so showOverlay only has to flip
	 * visibility. Any failure leaves the activity without an overlay.
	 */
	private void addOverlay() {
		try {
			if (isOverlayShown()) {
				return;
			}
			if (hasContentView()) {
				ViewGroup view = (ViewGroup) findViewById(android.R.id.content);
				
				if (passcodeOverlay == null) {
					view.addView(passcodeOverlay = new VerifyPasscodeKeypad(this, true).getRootView());
				}
				
				passcodeOverlay.setVisibility(View.INVISIBLE);
			}
		} catch (Throwable throwable) {
			return;
		}
	}

	public static void setCallback(PasscodeCallback cb) {
		sCallback = cb;
	}
	
	
	/**
	 * forceShow takes the previous screen's shouldSkipPasscode value, so leaving a screen that
	 * skips the passcode makes the next created screen lock regardless of time.
	 */
	private static class LockRecord {
		String className;
		boolean forceShow;
		int state;
		long timestamp;
		
		public LockRecord(String className, int state, long timestamp, boolean skipPersist) {
			super();
			this.className = className;
			this.timestamp = timestamp;
			this.forceShow = skipPersist;
		}
	}
	
	private void saveLockState(String className, int state, long timestamp, boolean skipPersist) {
		if (sLock == null) {
			sLock = new LockRecord(className, state, timestamp, skipPersist);
		} else {
			sLock.className = className;
			sLock.state = state;
			sLock.timestamp = timestamp;
			sLock.forceShow = skipPersist;
		}
	}

	protected boolean isOverlayShown() {
		return passcodeOverlay != null && passcodeOverlay.getVisibility() == View.VISIBLE;
	}

	protected boolean isOverlayVisible() {
		return isOverlayShown();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result code of 103 unlocks this screen before the callback sees the result.
		if (103 == resultCode) {
			dismissOverlay();
		}

		if (getCallback() != null) {
			getCallback().onCallbackResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (!PasscodeStore.isPasscodeSet()) {
			return;
		}
		
		Log.d("Note", getLocalClassName() + " onDestory");	
		
		synchronized (PasscodeBaseActivity.class) {
			// Only the class that owns the record updates it, so a screen destroyed in the
			// background does not overwrite a newer entry.
			if (sLock != null && sLock.className.equals(this.getClass().getName())) {
				saveLockState(getClass().getName(), 3, System.currentTimeMillis(), shouldSkipPasscode());
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while locked sends the whole task to the background instead of finishing and
		// revealing the activity behind.
		if (isOverlayShown() && keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	
		synchronized (PasscodeBaseActivity.class) {
			if (sLock != null && sLock.className.equals(this.getClass().getName())) {
				saveLockState(getClass().getName(), 2, System.currentTimeMillis(), shouldSkipPasscode());
				Log.d("Note", getLocalClassName() + " onPause");		
			}

		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	
		if (!PasscodeStore.isPasscodeSet()) {
			return;
		}
		
		if (shouldSkipPasscode()) {
			return;
		}
		
		// No record means no screen has resumed yet in this process, so the first created screen
		// locks.
		if (sLock == null) {
			showOverlay();
			return;
		}
		
		String curClass = getClass().getName();
		
		// A different class created within 2000 ms of the last stamp counts as in-app navigation.
		// For example, stamped at 10000 and created at 10800 gives 800 and no overlay, while 13500
		// gives 3500 and locks. forceShow bypasses the time test, and the same class never locks
		// here.
		if (!sLock.className.equals(curClass) && (sLock.forceShow || Math.abs(System.currentTimeMillis() - sLock.timestamp) > 2000)) {
	    	LogUtil2.error("Note", "showPasswordCode When onCreate");
	    	
	        showOverlay();
	    }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		launchingActivity = true;
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!PasscodeStore.isPasscodeSet()) {
			return;
		}
		
		synchronized (PasscodeBaseActivity.class) {
			// Claiming the record turns any other class's pending timeoutTask into a no-op. It
			// also cancels this instance's own pending task.
			saveLockState(getClass().getName(), 1, System.currentTimeMillis(), shouldSkipPasscode());
			EventCenter.getInstance().removeCallbacks(timeoutTask);
		}

		launchingActivity = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if (!PasscodeStore.isPasscodeSet()) {
			return;
		}
		
		if (shouldSkipPasscode()) {
			return;
		}
		
		// A delay of 300000 ms applies after a launch or permission request, and 100 ms otherwise.
		// If another screen resumes within that window, it takes over the record and the task does
		// nothing.
		long delay = launchingActivity ? 5*60*1000 : 100;
		EventCenter.getInstance().postDelayed(timeoutTask, delay);
	}

	private Runnable timeoutTask = new Runnable() {

		@Override
		public void run() {
			try {
				synchronized (PasscodeBaseActivity.class) {
					if (sLock != null && sLock.className.equals(PasscodeBaseActivity.this.getClass().getName())) {
						showOverlay();
					}
				}
			} catch (Throwable e) {
			}
		}
		
	};
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		launchingActivity = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode,
			Bundle options) {
		launchingActivity = true;
		super.startActivityForResult(intent, requestCode, options);
	}

	/**
	 * Subclasses return true for screens that never lock. The value is also stored as forceShow.
	 */
	protected boolean shouldSkipPasscode() {
		return false;
	}

	/**
	 * A non-transparent value is swapped for transparent while the overlay is up and restored
	 * after dismissal.
	 */
	protected int getStatusBarColor() {
		return Color.TRANSPARENT;
	}
	
	/**
	 * Slides the overlay right by its own width. On animation end or cancel, the view is removed
	 * and, because the field is nulled, addOverlay inflates a new keypad with empty input.
	 */
	public void dismissOverlay() {
		if (!(this.getWindow().getDecorView() instanceof ViewGroup)) {
			return;
		}
		
		if (passcodeOverlay == null) {
			return;
		}

		passcodeOverlay.animate().setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationCancel(Animator animation) {
				removeOverlay();
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				removeOverlay();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}

			void removeOverlay() {
				try {
					((ViewGroup) findViewById(android.R.id.content)).removeView(passcodeOverlay);
					passcodeOverlay = null;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (getStatusBarColor() != Color.TRANSPARENT) {
							getWindow().setStatusBarColor(getStatusBarColor());
						}
					}
					
					addOverlay();
				} catch (Throwable throwable) {
					return;
				}
			}

		}).translationX(passcodeOverlay.getWidth());

	}

	/**
	 * With no record, the next created screen locks in onPostCreate.
	 */
	protected void clearLock() {
		sLock = null;
	}
	
	
	public void markLaunching() {
		this.launchingActivity = true;
	}
	
	
	public void showOverlay() {
		try {
			if (isOverlayShown()) {
				return;
			}

			if (hasContentView()) {
				
				addOverlay();
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (getStatusBarColor() != Color.TRANSPARENT) {
						getWindow().setStatusBarColor(Color.TRANSPARENT);
					}
				}
				
				if (passcodeOverlay != null) {
					passcodeOverlay.setVisibility(View.VISIBLE);
					DisplayUtil.fitToView(passcodeOverlay);
					// Managed dialogs are closed so none stays above the lock.
					ManagedDialog.dismissAll();
				}
			}
		} catch (Throwable throwable) {
			return;
		}
	}
}
