/*
 * Finds and opens a device vendor's auto-start settings screen. Both public methods compare
 * Build.MANUFACTURER, ignoring case, against four vendor names, pick the matching checker and
 * delegate to it; any other manufacturer makes isAutoStartSupported return false and
 * openAutoStartSettings do nothing. Each checker builds an explicit component intent through
 * IntentUtils, probes it with hasExportedActivity and launches it with startActivitySafely, so
 * callers can check support first and then open the screen.
 */
package cn.norvavio.note.base.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

public class AutoStartManager {
	/**
	 * Chooses among three settings components by the cached vendor UI version name: "V5", "V6", or
	 * any other non-empty value, all compared ignoring case.
	 */
	private static final AutoStartChecker xiaomiChecker = new AutoStartChecker() {
		@Override
		public boolean isAutoStartAvailable() {
			if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
				// A null or empty version name, as when the property read fails, reports no
				// support.
				if (!TextUtils.isEmpty(IntentUtils.MiuiVersionProp.miuiVersionName)) {
					Intent xiaomiAutoStartIntent = null;
					if ("V5".equalsIgnoreCase(IntentUtils.MiuiVersionProp.miuiVersionName)) {
						xiaomiAutoStartIntent = IntentUtils.createComponentIntent("com.android.settings", "com.miui.securitycenter.permission.PermMainActivity");
					} else {
						if ("V6".equalsIgnoreCase(IntentUtils.MiuiVersionProp.miuiVersionName)) {
							xiaomiAutoStartIntent = IntentUtils.createComponentIntent("com.miui.securitycenter", "com.miui.securitycenter.MainActivity");
						} else {
							xiaomiAutoStartIntent = IntentUtils.createComponentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
						}
					}

					if (xiaomiAutoStartIntent != null) {
						return IntentUtils.hasExportedActivity(xiaomiAutoStartIntent);
					}
				}
			}

			return false;
		}

		@Override
		public boolean openAutoStart(Context context) {
			// Unlike the availability check, this does not recheck the manufacturer;
			// openAutoStartSettings only reaches it after that match.
			if (!TextUtils.isEmpty(IntentUtils.MiuiVersionProp.miuiVersionName)) {
				Intent xiaomiAutoStartIntent = null;
				if ("V5".equalsIgnoreCase(IntentUtils.MiuiVersionProp.miuiVersionName)) {
					xiaomiAutoStartIntent = IntentUtils.createComponentIntent("com.android.settings", "com.miui.securitycenter.permission.PermMainActivity");
				} else {
					if ("V6".equalsIgnoreCase(IntentUtils.MiuiVersionProp.miuiVersionName)) {
						xiaomiAutoStartIntent = IntentUtils.createComponentIntent("com.miui.securitycenter", "com.miui.securitycenter.MainActivity");
					} else {
						xiaomiAutoStartIntent = IntentUtils.createComponentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
					}
				}
				// Returns false instead of throwing when the component cannot be started, because
				// startActivitySafely catches the exception.
				return IntentUtils.startActivitySafely(context, xiaomiAutoStartIntent);
			}
			return false;
		}
	};

	/**
	 * Each of the remaining three checkers targets one fixed component, used both for the
	 * exported-activity probe and for the launch.
	 */
	private static AutoStartChecker meizuChecker = new AutoStartChecker() {
		@Override
		public boolean isAutoStartAvailable() {
			return IntentUtils.hasExportedActivity(IntentUtils.createComponentIntent("com.meizu.safe", "com.meizu.safe.SecurityMainActivity"));
		}

		@Override
		public boolean openAutoStart(Context context) {
			return IntentUtils.startActivitySafely(context, IntentUtils.createComponentIntent("com.meizu.safe", "com.meizu.safe.SecurityMainActivity"));
		}
	};

	private static AutoStartChecker huaweiChecker = new AutoStartChecker() {
		@Override
		public boolean isAutoStartAvailable() {
			return IntentUtils.hasExportedActivity(
				IntentUtils.createComponentIntent("com.huawei.systemmanager",
					"com.huawei.systemmanager.mainscreen.MainScreenActivity"));
		}

		@Override
		public boolean openAutoStart(Context context) {
            return IntentUtils.startActivitySafely(context,
					IntentUtils.createComponentIntent("com.huawei.systemmanager",
							"com.huawei.systemmanager.mainscreen.MainScreenActivity"));


		}
	};

	private static AutoStartChecker lenovoChecker = new AutoStartChecker() {
		@Override
		public boolean isAutoStartAvailable() {
			return IntentUtils.hasExportedActivity(
					IntentUtils.createComponentIntent("com.lenovo.security",
							"com.android.settingsapplication.ApplicationActivity"));
		}

		@Override
		public boolean openAutoStart(Context context) {
			return IntentUtils.startActivitySafely(context,
					IntentUtils.createComponentIntent("com.lenovo.security",
							"com.android.settingsapplication.ApplicationActivity"));
		}
	};

	/**
	 * Opens the matching vendor screen without probing availability first; the launch result is
	 * discarded, so a failed start shows only as a log entry.
	 */
	public static void openAutoStartSettings(Activity activity) {
		AutoStartChecker checker = null;
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			checker = xiaomiChecker;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("Meizu")) {
			checker = meizuChecker;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
			checker = huaweiChecker;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("Lenovo")) {
			checker = lenovoChecker;
		} else {
			return;
		}
		checker.openAutoStart(activity);
	}

	/**
	 * Returns true only when the manufacturer is one of the four handled and its settings
	 * component resolves to an exported activity.
	 */
	public static boolean isAutoStartSupported() {
		AutoStartChecker checker = null;
		if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
			checker = xiaomiChecker;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("Meizu")) {
			checker = meizuChecker;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
			checker = huaweiChecker;
		} else if (Build.MANUFACTURER.equalsIgnoreCase("Lenovo")) {
			checker = lenovoChecker;
		} else {
			return false;
		}
		return checker.isAutoStartAvailable();
	}
}
