/*
 * Static helpers behind the share dialog: listing installed apps that accept image or text shares,
 * moving preferred targets to the front of that list, giving the icon and label for a row, and
 * sending a file to the chosen app with an explicit intent. The built-in local save entry is
 * recognised by its activity class name.
 */
package cn.norvavio.note.edit.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import cn.norvavio.note.base.FileUriUtils;
import cn.norvavio.note.base.util.Environment2;
import cn.norvavio.note.res.DrawableRes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ShareUtils {

    /**
     * Package names that get an explicit URI grant and an extra naming the sender in shareFileTo.
     */
    private static Set<String> qqPackages = new HashSet<>();
    static {
        qqPackages.add("com.tencent.androidqqmail");
        qqPackages.add("com.tencent.mobileqq");
        qqPackages.add("com.tencent.minihd.qq");
        qqPackages.add("com.tencent.qq.kddi");
        qqPackages.add("com.tencent.qqlite");
        qqPackages.add("com.tencent.mobileqqi");
        qqPackages.add("com.tencent.tim");
    }

    /**
     * The local save entry gets the app's own drawable because it is not backed by an installed
     * activity; other targets load their icon from the package manager.
     */
    public static Drawable getShareIcon(Context context, ResolveInfo resolveInfo) {
        if ("cn.norvavio.note.edit.share.NoteShareActivity".equals(resolveInfo.activityInfo.name)) {
            return context.getResources().getDrawable(DrawableRes.note_edit_share_local);
        } else {
            return resolveInfo.loadIcon(context.getPackageManager());
        }
    }

    /**
     * Only activities that match a default-category ACTION_SEND for images are returned.
     */
    public static List<ResolveInfo> queryImageShareTargets(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    public static List<ResolveInfo> queryTextShareTargets(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Activity class names tried first when the device is in mainland China; otherShareTargets are
     * used elsewhere.
     */
    public static final String[] preferredShareTargets = {
            "com.tencent.mm.ui.tools.ShareImgUI", // 微信好友
            "com.tencent.mm.ui.tools.ShareToTimeLineUI", // 微信朋友圈
            "com.sina.weibo.ComposerDispatchActivity", "com.sina.weibo.composerinde.ComposerDispatchActivity", "com.sina.weibo.EditActivity", // 微博，composerinde是另一种包名
            "com.tencent.mobileqq.activity.JumpActivity", // QQ
            "com.qzonex.module.operation.ui.QZonePublishMoodActivity", // QQ空间
            "com.tencent.mobileqq.activity.qfileJumpActivity", // QQ电脑文件传输
    };

    public static final String[] otherShareTargets = {
            "com.facebook.messenger.activity.ShareLauncherActivity", "com.facebook.messenger.intents.ShareIntentHandler", "com.facebook.composer.shareintent.ImplicitShareIntentHandler", // Facebook Messenger
            "com.whatsapp.ContactPicker", // WhatsApp
            "com.skype.android.app.main.SplashActivity", // Skype
            "com.twitter.android.composer.ComposerActivity", // Twitter
            "kik.android.chat.activity.KikPlatformLanding", // Kik
            "jp.naver.line.android.activity.selectchat.SelectChatActivity", // LINE
            "com.google.android.apps.plus.phone.SignOnActivity", "com.google.android.apps.plus.phone.SignOnActivity", "com.google.android.libraries.social.gateway.GatewayActivity",  // Google+
            "com.google.android.apps.babel.phone.ShareIntentActivity", // Hangouts
    };

    /**
     * Changes the given list: each preferred target found is removed from it. Example: input [A,
     * X, B] where only X is preferred gives [X, A, B].
     */
    public static ArrayList<ResolveInfo> sortShareTargets(List<ResolveInfo> targets) {
        String[] preferredShareTargets;
        if (Environment2.isMainlandChina()) {
            preferredShareTargets = ShareUtils.preferredShareTargets;
        } else {
            preferredShareTargets = otherShareTargets;
        }

        // 把常用的放到前面
        ArrayList<ResolveInfo> result = new ArrayList<>(targets.size());
        // The order of the preferred array decides the order at the front; only the first target
        // with each name is moved, and a name repeated in the array matches again only if another
        // target has that name.
        for (int i = 0; i < preferredShareTargets.length; i++) {
            ResolveInfo target = null;
            for (ResolveInfo info : targets) {
                if (preferredShareTargets[i].equals(info.activityInfo.name)) {
                    target = info; break;
                }
            }

            if (target != null) {
                result.add(target);
                targets.remove(target);
            }
        }
        // Targets not in the preferred list follow in their original query order.
        result.addAll(targets);
        return result;
    }

    /**
     * Sends the file as a PNG share to the exact activity that was picked, with read permission on
     * the file URI.
     */
    public static void shareFileTo(Context context, ResolveInfo shareTarget, File file) {
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SUBJECT, "WPS Note");
        Uri uri = null;
        // If turning the file into a URI throws, uri stays null and the intent is still sent.
        try {
            uri = FileUriUtils.getUri(file);
        } catch (Throwable e) {
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.setClassName(shareTarget.activityInfo.packageName, shareTarget.activityInfo.name);

        // For packages in qqPackages, read access is also granted straight to that package and the
        // sender's package name is added as an extra.
        if (ShareUtils.isQqPackage(shareTarget.activityInfo.packageName)) {
            context.grantUriPermission(shareTarget.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.putExtra("pkg_name", context.getPackageName());
        }

        context.startActivity(intent);
    }

    /**
     * Null is never a member, so it gives false.
     */
    public static boolean isQqPackage(String packageName) {
        return packageName != null && qqPackages.contains(packageName);
    }

    /**
     * Loads the label each time from the package manager; for the local entry that reads its
     * labelRes.
     */
    public static CharSequence getShareLabel(Context context, ResolveInfo resolveInfo) {
        return resolveInfo.loadLabel(context.getPackageManager());
    }
}
