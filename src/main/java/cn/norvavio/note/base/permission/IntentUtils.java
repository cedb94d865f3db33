/*
 * Helpers shared by the auto-start and permission code: reading a system property through the
 * getprop command, building explicit intents, testing that an intent resolves to an exported
 * activity, and launching intents with any failure turned into false. Launches without a context
 * go through the AppBase application instance.
 */
package cn.norvavio.note.base.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.LogUtil2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

class IntentUtils {
	/**
	 * Holder class: the property is read only when this class is first used, and that value is
	 * kept for the life of the process.
	 */
	final static class MiuiVersionProp {
		static final String miuiVersionName;
		static {
			miuiVersionName = getSystemProperty("ro.miui.ui.version.name");
		}
	}

	static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			// Runs getprop as a child process and takes its first output line; null comes back on
			// IOException or when there is no output.
			Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {
			LogUtil2.warn("base.util.permission.Commons", "Unable to read sysprop " + propName, ex);
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					LogUtil2.warn("base.util.permission.Commons", "Exception while closing InputStream", e);
				}
			}
		}
		return line;
	}

	static Intent createComponentIntent(String packageName, String clsName) {
		Intent intent = new Intent();
		// NEW_TASK lets the intent start from the application context, which startActivitySafely
		// uses when given no context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setPackage(packageName);
		intent.setClassName(packageName, clsName);
		return intent;
	}

	static void openAppDetailsSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		String packageName = AppBase.getInstance().getPackageName();
		Uri uri = Uri.fromParts("package", packageName, null);
		intent.setData(uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IntentUtils.startActivitySafely(null, intent);
	}

	static boolean startActivitySafely(Context context, Intent intent) {
		// Catching every exception turns missing components and refused launches alike into false.
		try {
			if (context == null) {
				AppBase.getInstance().startActivity(intent);
			} else {
				context.startActivity(intent);
			}
		} catch (Exception ex) {
			LogUtil2.error("base.util.permission.Commons", ex.getMessage());
			return false;
		}
		return true;
	}

	static boolean hasExportedActivity(Intent intent) {
		PackageManager packageManager = AppBase.getInstance().getPackageManager();
		// True as soon as any resolved entry has an exported activity; a null or empty result
		// gives false.
		List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfos == null || resolveInfos.isEmpty()) {
			return false;
		} else {
			for (ResolveInfo res : resolveInfos) {
				if (res.activityInfo != null) {
					if (res.activityInfo.exported) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
