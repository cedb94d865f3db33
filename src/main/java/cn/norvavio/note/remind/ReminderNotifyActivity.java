/*
 * Shows a due reminder both as a system notification and as an activity that can appear over the
 * lock screen. startNotify loads the note by id, posts the notification and starts the activity
 * with the note serialized as JSON. onCreate parses the note back, sets window flags when the
 * device is locked, records the signed-in user and binds the views. Each close goes through
 * finish, which reports the reminder to the service first. onResume closes the activity if the
 * signed-in user has changed since creation. The activity attaches to AlarmScheduler on create and
 * detaches on destroy, or earlier in onStop when finishing.
 */
package cn.norvavio.note.remind;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import cn.norvavio.note.R;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.NoteApp;
import cn.norvavio.note.base.util.DeviceUtil;
import cn.norvavio.note.base.util.JsonUtil;
import cn.norvavio.note.base.util.ActivityStarter;
import cn.norvavio.note.base.util.NotificationUtil;
import cn.norvavio.note.base.util.PendingIntentUtil;
import cn.norvavio.note.edit.EditNoteActivity;
import cn.norvavio.note.home.NoteImageFinder;
import cn.norvavio.note.main.helper.AppSettings;
import cn.norvavio.note.noteservice.controller.CallbackHelper;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.preview.ReadOnlyNoteActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import g3.CacheDirs;

import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.model.NoteInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import a4.AlarmScheduler;

import u5.Logger;

import g2.FeatureFlags;

public class ReminderNotifyActivity extends BaseActivity {
    public static final String TAG = ReminderNotifyActivity.class.getSimpleName();

    /**
     * Parsed from the launch intent's JSON. It is null only when parsing failed, and then onCreate
     * finishes before any view is bound.
     */
    private Note noteInfo;
    /**
     * Id of the user signed in when the activity was created, or null for a guest. It is compared
     * with the current user on every resume.
     */
    private String userId;

    /**
     * Removes the notification posted by showNotification. Both use id 23103, so the two calls
     * must keep the same value.
     */
    private void cancelNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(23103);
        } catch (Throwable e) {
            Logger.debug(ReminderNotifyActivity.TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Finishes when the sign-in state or user has changed since creation: signed out after being
     * signed in, signed in after being a guest, or signed in as a different user. Two nulls (a
     * guest both times) or equal ids keep the activity open.
     */
    private void checkUserChanged() {
        String newUseId = null;
        NoteServiceClient client = NoteServiceClient.getInstance();
        if (client != null && client.isSignIn()) {
            UserInfo onlineUser = client.getOnlineUser();
            if (onlineUser != null) {
                newUseId = onlineUser.getUserId();
            }
        }
        if (newUseId == null && userId != null) {
            finish();
            return;
        }
        if (newUseId != null && userId == null) {
            finish();
            return;
        }
        if (newUseId != null && !newUseId.equals(userId)) {
            finish();
            return;
        }
    }

    /**
     * True while the keyguard restricts input. onCreate uses this to decide whether to add the
     * lock-screen window flags.
     */
    private boolean isKeyguardLocked() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return km.inKeyguardRestrictedInputMode();
    }

    /**
     * Removes the screen-on flags set in onCreate so the screen can sleep again.
     * FLAG_SHOW_WHEN_LOCKED stays set.
     */
    private void clearWindowFlags() {
        int flag = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().clearFlags(flag);
    }

    private void onCloseClick(View v) {
        finish();
    }

    /**
     * Runs from every finish call: back press, close button, card tap and the user check. The
     * service therefore hears about the reminder whenever the activity closes. Returns immediately
     * when the note never parsed.
     */
    private void reportOverdue() {
        if (noteInfo == null)
            return;
        final String noteId = noteInfo.getReminderData().getNoteId();
        long lastTime = noteInfo.getRemind().getRemindTime();
        NoteServiceClient client = NoteServiceClient.getInstance();
        client.setRemind(noteId, lastTime, 2, new NoteServiceClient.ClientCallback<Void>() {
            @Override
            public void onSuccess() {
                // On success, starts the overdue action, carrying only the note id, through
                // ActivityStarter.
                Intent intent = new Intent("cn.norvavio.note.remind.alarmmanager.action.overdue");
                intent.putExtra("cn.norvavio.note.remind.alarmmanager.noteId", noteId);
                ActivityStarter.start(ReminderNotifyActivity.this, intent);
            }

            @Override
            public void onError(int errorCode, String errMsg) {

            }

            @Override
            public void onProgress(long totalSize, long totalWritten) {

            }

            @Override
            public void onDeliverData(Void data) {

            }

            @Override
            public void onDownloadStart() {
                // Only download start is forwarded to CallbackHelper. Errors, progress and data
                // are ignored here.
                CallbackHelper.onDownloadStart(this);
            }
        });
    }

    /**
     * Builds and posts the reminder notification. Tapping it opens the note in the read-only or
     * the editing activity, depending on the app setting at the moment it is posted. Returns
     * without posting if NotificationUtil yields no builder.
     */
    private static void showNotification(Context context, Note noteInfo) {
        Notification.Builder builder = NotificationUtil.createBuilder(context);
        if (builder == null)
            return;
        String title = context.getString(R.string.app_name);
        String text = noteInfo.getReminderData().getContent();

        Intent resultIntent = null;

        boolean readOnly = AppSettings.getInstance().isReadOnlyMode();
        Class activityClass;
        if (readOnly) {
            activityClass = ReadOnlyNoteActivity.class;
        } else {
            activityClass = EditNoteActivity.class;
        }
        resultIntent = new Intent(context, activityClass);
        // The target gets a type extra of 2 and the whole note as JSON under the note key.
        resultIntent.putExtra("type", 2);
        resultIntent.putExtra("note", JsonUtil.toJson(noteInfo));

        // Every reminder uses request code 23103. With FLAG_UPDATE_CURRENT, the newest intent's
        // extras replace those of an earlier pending intent that matches. Android 12 and above
        // also get FLAG_IMMUTABLE.
        PendingIntent contentIntent = PendingIntentUtil.getActivity(
                context,
                23103,
                resultIntent,
                DeviceUtil.isAndroid12OrAbove() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setAutoCancel(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent);
        // On Android 12 and above, a DecoratedCustomViewStyle is applied unless the builder
        // already has a style.
        if (DeviceUtil.isAndroid12OrAbove()) {
            if (builder.getStyle() == null) {
                builder.setStyle(new Notification.DecoratedCustomViewStyle());
            }
        }

        // The large icon is decoded from the thumbnail cache directory. If that file is missing,
        // decodeFile returns null and the notification has no large icon.
        String thumbFileName = noteInfo.getReminderData().getThumbFileName();
        if (!TextUtils.isEmpty(thumbFileName)) {
            File noteStorage = CacheDirs.getThumbDir(NoteApp.getInstance());
            File thumbFile = new File(noteStorage, thumbFileName);
            Bitmap bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
            builder.setLargeIcon(bitmap);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        nm.notify(23103, builder.build());
    }

    /**
     * Entry point for a due reminder. An empty id is ignored. Otherwise the note is read
     * asynchronously, and the notification and this activity appear only once the data is
     * delivered. A failed read is only logged, so nothing is shown.
     */
    public static void startNotify(final Context context, final String noteId) {
        if (TextUtils.isEmpty(noteId))
            return;
        NoteServiceClient.getInstance().readNoteById(noteId, new NoteServiceClient.ClientCallback<Note>() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(int errorCode, String errMsg) {
                Logger.info(TAG, "[startNotify]onError, errorCode : " + errorCode + ", errMsg : " + errMsg);
            }

            @Override
            public void onProgress(long totalSize, long totalWritten) {
            }

            @Override
            public void onDeliverData(Note data) {
                Logger.info(TAG, "[startNotify]onDeliverData");
                showNotification(context, data);
                Intent intent = new Intent(context, ReminderNotifyActivity.class);
                // NEW_TASK is needed because the given context need not be an activity.
                // MULTIPLE_TASK lets each reminder start its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // This key must match the extra that onCreate reads.
                intent.putExtra("cn.norvavio.note.reminder", JsonUtil.toJson(data));
                context.startActivity(intent);
            }

            @Override
            public void onDownloadStart() {
                CallbackHelper.onDownloadStart(this);
            }
        });
    }

    /**
     * Fills the reminder card from the note's reminder data. It needs a non-null noteInfo, which
     * onCreate checks before calling it.
     */
    private void bindViews() {
        View contentView = findViewById(R.id.reminder_notify_view);
        AppCompatTextView titleTextView = findViewById(R.id.reminder_content);
        AppCompatImageView ivClose = findViewById(R.id.close_iv);
        AppCompatImageView thumbnailIV = findViewById(R.id.note_thumbnail_iv);
        AppCompatTextView thumbnailCount = findViewById(R.id.thumbnail_count_tv);
        AppCompatImageView ivAudio = findViewById(R.id.icon_audio_iv);
        AppCompatTextView audioTimeText = findViewById(R.id.audio_time_tv);

        // Tapping the card always opens the editor with request code 102, whatever the read-only
        // setting. It then finishes, which also reports the reminder.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditNoteActivity.launch(ReminderNotifyActivity.this, noteInfo, 102);
                finish();
            }
        });

        // Title and content are joined with no separator. An empty result is replaced by the
        // default image text, but only when images are found.
        String titleText = noteInfo.getReminderData().getTitle() + noteInfo.getReminderData().getContent();
        // Thumbnail views start hidden and are shown only when at least one image is found.
        thumbnailIV.setVisibility(View.GONE);
        thumbnailCount.setVisibility(View.GONE);

        NoteInfo reminderData = noteInfo.getReminderData();
        String thumbFileName = reminderData.getThumbFileName();
        String creatorId = reminderData.getCreatorId(this);
        // Only the first image found is loaded. The count label appears only for two or more, so
        // three images show the first picture and a count of 3.
        List<String> thumbList = NoteImageFinder.Companion.findImages(this, thumbFileName, creatorId, true);
        if (thumbList.size() > 0) {
            if (titleText.length() == 0) {
                titleText = getResources().getString(R.string.note_img_default_info);
            }
            thumbnailIV.setVisibility(View.VISIBLE);
            // Loads the first image into the thumbnail view with a RoundedCorners transformation
            // whose radius is the dimen_8_dp dimension.
            Glide.with(this)
                    .load(thumbList.get(0))
                    .i0(new com.bumptech.glide.load.resource.bitmap.i_2(), new RoundedCorners((int) getResources().getDimension(R.dimen.dimen_8_dp)))
                    .U(R.drawable.ic_loading_pic)
                    .i(R.drawable.ic_error_pic)
                    .into(thumbnailIV);
            if (thumbList.size() > 1) {
                thumbnailCount.setVisibility(View.VISIBLE);
                thumbnailCount.setText(getString(R.string.item_prompt_thumbnail, thumbList.size()));
            }
        }

        titleTextView.setText(titleText);
        // With audio, the title is limited to one line and the microphone icon and duration are
        // shown. Otherwise the title gets two lines and both audio views are hidden.
        if (reminderData.audioDuration > 0) {
            titleTextView.setMaxLines(1);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) titleTextView.getLayoutParams();
            layoutParams.H = 0.017857144f;
            titleTextView.setLayoutParams(layoutParams);
            ivAudio.setVisibility(View.VISIBLE);
            audioTimeText.setVisibility(View.VISIBLE);
            String format = "mm:ss";
                // Durations over 3,600,000 ms gain an hours field. For example, 3,723,000 ms
                // prints 01:02:03.
                if (reminderData.audioDuration > 60 * 60 * 1000) {
                    format = "HH:mm:ss";
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
                // The formatter prints the duration in UTC, so 90000 ms shows 01:30 in any zone.
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                audioTimeText.setText(simpleDateFormat.format(new Date(reminderData.audioDuration)));
        } else {
            titleTextView.setMaxLines(2);
            ivAudio.setVisibility(View.GONE);
            audioTimeText.setVisibility(View.GONE);
        }
        ivClose.setOnClickListener(this::onCloseClick);

        // 浅色/深色 适配
        titleTextView.setTextColor(ITheme.getTextColor(R.color.kd_color_text_primary, ITheme.TxtColor.one));
        ivClose.setImageDrawable(ITheme.getTintedDrawable(R.drawable.ic_reminder_close, ITheme.FillingColor.eleven));
        ivAudio.setImageDrawable(ITheme.getTintedDrawable(R.drawable.ic_reminder_microphone, ITheme.FillingColor.twelve));
        audioTimeText.setTextColor(ITheme.getTextColor(R.color.kd_color_text_tertiary, ITheme.TxtColor.three));
        AppCompatTextView titleText1 = findViewById(R.id.title_reminder_notify_tv);
        titleText1.setTextColor(ITheme.getTextColor(R.color.kd_color_text_tertiary, ITheme.TxtColor.three));

        // 主题图标适配
        if (!ITheme.isDefaultTheme()) {
            AppCompatImageView iconIv = findViewById(R.id.icon_iv);
            iconIv.setImageDrawable(ITheme.getThemeDrawable(ITheme.ThemeDrawable.calendar));
        }
        // 深色模式背景渐变
        if (ITheme.isDarkTheme()) {
            // In the dark theme, the card background is replaced with a top-to-bottom two-color
            // gradient.
            contentView.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF45443E, 0xFF000000}));
        }
    }

    /**
     * Stores the signed-in user's id for checkUserChanged. userId stays null for a guest or when
     * no client exists.
     */
    private void loadOnlineUser() {
        NoteServiceClient serviceClient = NoteServiceClient.getInstance();
        if (serviceClient == null || !serviceClient.isSignIn())
            return;
        UserInfo onlineUser = serviceClient.getOnlineUser();
        if (onlineUser != null) {
            userId = onlineUser.getUserId();
        }
    }

    /**
     * Every close path ends here, so reportOverdue runs on each finish call. That includes the
     * early finish in onCreate, where the null note makes it return at once.
     */
    @Override
    public void finish() {
        // 反馈提醒过期
        reportOverdue();
        super.finish();
        // Uses the activity_null animation resources for both the enter and exit transitions.
        overridePendingTransition(R.anim.activity_null, R.anim.activity_null);
    }

    @Override
    public void onBackPressed() {
        // Back goes through finish so the reminder is reported like any other close.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.public_reminder_notify_activity);

       // This key must match the extra written by startNotify.
       String noteInfoText = getIntent().getStringExtra("cn.norvavio.note.reminder");
       try {
           noteInfo = JsonUtil.fromJson(noteInfoText, Note.class);
       } catch (Throwable e) {
           Logger.error(TAG, "catch exp! ", e);
       }

       // Without a parsed note nothing can be bound, so the activity closes before any window or
       // view setup.
       if (noteInfo == null) {
           finish();
           return;
       }

       // 锁屏且有存储权限时，使用壁纸作为背景
       if (isKeyguardLocked()) {
           // The wallpaper branch is skipped on Android 13 and above, whatever permission is held.
           if (!DeviceUtil.isAndroid13OrAbove() &&
                   FeatureFlags.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, false)) {
               WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
               Drawable wallpaperDrawable = wallpaperManager.peekDrawable();
               if (wallpaperDrawable != null) {
                   getWindow().setBackgroundDrawable(wallpaperDrawable);
               }
               getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
           }
           // The lock-screen and screen-on flags are added whenever the keyguard is locked, with
           // or without the wallpaper.
           getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                   | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
       }

       // Runs 10000 ms after creation on this thread's looper, whether or not the flags were
       // added.
       new Handler(Looper.myLooper()).postDelayed(() -> clearWindowFlags(), 10000l);

       // Must run in onCreate, which the lifecycle places before onResume, so checkUserChanged has
       // the creation-time user to compare against.
       loadOnlineUser();

       bindViews();

       // Paired with detach in onDestroy and, when finishing, in onStop.
       AlarmScheduler.getInstance().attach(this);
    }

    @Override
    protected void onDestroy() {
        AlarmScheduler.getInstance().detach();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so signing out or switching users while the reminder is in the
        // background closes it on return.
        checkUserChanged();
        // Removes the posted notification once the reminder is on screen.
        cancelNotification();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaches as soon as a finishing activity stops, without waiting for onDestroy, which
        // detaches again.
        if (this.isFinishing())
            AlarmScheduler.getInstance().detach();
    }
}
