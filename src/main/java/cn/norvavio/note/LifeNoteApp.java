/*
 * Application subclass that wires up process-wide services once the base class signals readiness.
 * onAppReady installs a crash handler, sets the file roots and clipboard listener, sets up
 * reminders and the passcode callback, installs the theme provider, and registers a receiver for
 * foreground, background and widget-refresh broadcasts. Foreground broadcasts drive the once-a-day
 * statistics events, and background broadcasts drive the feedback, crash-log and log-cleanup work.
 * FileUtils' static roots are shared state: initEnvironment fills them, and clearEnvironment
 * empties them again when the crash path exits the app.
 */
package cn.norvavio.note;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import app.account.AccountConfig;

import cn.norvavio.note.appwidget.list_widget.ListAppWidgetProvider;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.exit.ExitLauncher;
import cn.norvavio.note.base.passcode.PasscodeBaseActivity;
import cn.norvavio.note.base.sendlog.crash.CrashLogSender;
import cn.norvavio.note.base.sendlog.feedback.FeedbackSubmitter;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.Environment2;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.permission.PermissionHelper;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.common.PasscodeHelper;
import cn.norvavio.note.theme.ThemeServerImpl;
import cn.norvavio.note.crash.CrashHandler2;
import cn.norvavio.note.edit.util.FileUtils;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.remind.RemindActionReceiver;
import cn.norvavio.note.remind.RemindManager;
import cn.norvavio.note.remind.RemindOverdueActivity;
import cn.norvavio.note.remind.ui.ReMinderNotifyActivity;
import cn.norvavio.note.theme.ThemeManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;

public class LifeNoteApp extends AppBase {

    /**
     * Any change to the primary clip stamps FileUtils.lastUpdateTime and clears pending copied
     * files. The same instance is added in initEnvironment and removed in clearEnvironment, so it
     * must stay a single field.
     */
    ClipboardManager.OnPrimaryClipChangedListener primaryClipListener =
            new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    FileUtils.lastUpdateTime = System.currentTimeMillis();
                    FileUtils.clearPendingFiles();
                }
            };

    private BroadcastReceiver stageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "BROAD_CAST_ENTER_FRONT_STAGE":
                    Log.d("wpsNote", "application 收到 ENTER_FRONT_STAGE action");
                    reportDailyStats();
                    break;

                // Feedback upload and crash-log resending are only attempted on Wi-Fi, while old
                // network logs are checked and cleared on every background transition whatever the
                // network.
                case "BROAD_CAST_ENTER_BACK_STAGE":
                    if (NetworkUtil.isWifiConnected(context)) {
                        FeedbackSubmitter.uploadNow(context);
                        CrashLogSender sender = new CrashLogSender(LifeNoteApp.this);
                        sender.setResendMode(true);
                        sender.start();
                    }
                    NoteServiceClient.getInstance().checkAndClearOldNetworkLogs();
                    break;

                case "FAST_REFRESH_APP_WIDGET_STAGE":
                    ListAppWidgetProvider.updateAll(context);
                    break;
            }
        }
    };

    @Override
    public String getAppId() {
        return "cn00569";
    }

    @Override
    public String getChannelName() {
        return "cn00569";
    }

    @Override
    public String getAppVersion() {
        return "1.8.9";
    }

    @Override
    public String getAppKey() {
        // Returns the online user's id, or null when no user is signed in.
        UserInfo info = NoteServiceClient.getInstance().getOnlineUser();
        return info != null ? info.getId() : null;
    }

    @Override
    protected void onAppReady() {
        // The crash handler is installed first so that failures in the remaining setup steps reach
        // it.
        initCrashHandler();
        PermissionHelper.handler = PermissionHandleActivity.permissionLauncher;
        initEnvironment();
        initReminders();
        initPasscode();
        // The active theme answers ITheme's colour and drawable lookups.
        ITheme.setProvider(new ThemeServerImpl());
        registerStageReceiver();
        // FIRST_START defaults to true, so on a fresh install with no stored flag statistics are
        // not started; they start only once the flag has been stored as false.
        if (!PersistentsMgr.getSharedStorage().getBoolean(PersistentPublicKeys.FIRST_START, true)) {
            Log.d("wpsNote", "app not firstStart --init StatAgent!");
            Statistics.start();
        }
        // Asks Glide to use a low share of memory for its memory caches.
        Glide.get(this).setMemoryCategory(MemoryCategory.LOW);
    }

    private void initCrashHandler() {
        // The thread id and pid are captured on the thread running onAppReady and passed to
        // CrashHandler2 with the exit callback.
        final long mainThreadId = Thread.currentThread().getId();
        final int pid = Process.myPid();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler2(
                this,
                mainThreadId,
                pid,
                new CrashHandler2.CrashCallback() {
                    @Override
                    public void onCrash() {
                        // On a crash, ExitLauncher is launched and the environment is torn down.
                        // Any Throwable is swallowed so that the crash callback cannot throw a
                        // second exception.
                        try {
                            ExitLauncher.launch();
                            // exit app
                            exitApp();
                        } catch (Throwable ignored) {
                        }
                    }
                }));
    }

    /**
     * Undoes initEnvironment and shuts down RemindManager, ignoring any failure during teardown.
     */
    protected void exitApp() {
        try {
            clearEnvironment();
            RemindManager.destroy();
        } catch (Throwable e) {
        }
    }

    private void initEnvironment() {
        // The copy and thumbnail directories are written into FileUtils' static fields, which
        // clearEnvironment later resets to empty strings.
        FileUtils.rootPath = FileUtils.getCopyDir(this);
        FileUtils.clearPendingFiles();
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(primaryClipListener);
        FileUtils.thumbnailRoot = FileUtils.getThumbnailsDir(this).getAbsolutePath();

        AccountConfig.getInstance().setAccessId("YOUR_ACCESS_ID");
        AccountConfig.getInstance().setAccessKey("YOUR_ACCESS_KEY");
    }

    private void initPasscode() {
        PasscodeBaseActivity.setCallback(PasscodeHelper.createPasscodeCallback());
    }

    private void initReminders() {
        RemindManager.init(this);
        RemindManager.getInstance().addAlarmCallback(new RemindActionReceiver.AlarmCallback() {
            @Override
            public void onAlarmFired(String noteId) {
                ReMinderNotifyActivity.launch(LifeNoteApp.this, noteId);
            }
        });

        // The overdue-reminder listener is only set when Environment2 reports availability.
        // Clearing reminders then opens RemindOverdueActivity, which needs FLAG_ACTIVITY_NEW_TASK
        // because it is started from the Application context.
        if (Environment2.isAvailable()) {
            RemindManager.getInstance().setListener(new RemindManager.RemindListener() {
                @Override
                public void onRemindersCleared(Context context) {
                    Intent intent = new Intent(context, RemindOverdueActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    LifeNoteApp.this.startActivity(intent);
                }
            });
        }
    }

    private void registerStageReceiver() {
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("BROAD_CAST_ENTER_FRONT_STAGE");
        mIntentFilter.addAction("BROAD_CAST_ENTER_BACK_STAGE");
        mIntentFilter.addAction("FAST_REFRESH_APP_WIDGET_STAGE");
        registerReceiver(stageReceiver, mIntentFilter);
    }

    /**
     * Records each daily event at most once per calendar day. A stored time of 0 (the default) is
     * never today, so the first foreground entry always tries to record it.
     */
    private void reportDailyStats() {
        if (!DateUtils.isToday(PersistentsMgr.getSharedStorage()
                .getLong(PersistentPublicKeys.LAST_STAT_LOGIN_TYPE_TIME, 0L))) {
            String loginType = PersistentsMgr.getSharedStorage().getStringValue(PersistentPublicKeys.LOGIN_TYPE, null);
            // The timestamp is only saved after an event is recorded. An empty login type or a
            // null theme therefore leaves the day unmarked, and the next foreground entry tries
            // again. For example, login type "qq" records "account_daily_first_start_qq".
            if (!TextUtils.isEmpty(loginType)) {
                Statistics.recordEvent(String.format("account_daily_first_start_%s", loginType));
                PersistentsMgr.getSharedStorage().putLong(PersistentPublicKeys.LAST_STAT_LOGIN_TYPE_TIME, System.currentTimeMillis());
            }
        }
        if (!DateUtils.isToday(PersistentsMgr.getSharedStorage()
                .getLong(PersistentPublicKeys.LAST_STAT_THEME_SKIN_TIME, 0L))) {
            ThemeInfo themeInfo = ThemeManager.getInstance().getActiveTheme();
            if (themeInfo != null) {
                Statistics.recordEvent(String.format("theme_skin_start_%s", themeInfo.getId()));
                PersistentsMgr.getSharedStorage().putLong(PersistentPublicKeys.LAST_STAT_THEME_SKIN_TIME, System.currentTimeMillis());
            }
        }
    }

    private void clearEnvironment() {
        FileUtils.rootPath = "";
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboardManager.removePrimaryClipChangedListener(primaryClipListener);
        FileUtils.thumbnailRoot = "";
    }
}
