/*
 * Hosts ReminderNotifyFragment for one reminder. While the keyguard restricts input, it shows over
 * the lock screen with the wallpaper behind it. launch reads the note by id, serializes it to JSON
 * and starts this activity in a new task, and onCreate gives that JSON to the fragment once. While
 * the fragment is resumed it installs a KeyEventListener, and onKeyDown forwards each key to that
 * listener before the default handling. The screen-on flags are cleared after 10 seconds, so the
 * screen can turn off again.
 */
package cn.norvavio.note.remind.ui;

import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import cn.norvavio.note.R;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

/**
 * 显示提醒的对话框, 锁屏时显示在锁屏之上.
 */
public class ReMinderNotifyActivity extends BaseActivity
{
    /**
     * Set by the fragment in onResume and cleared through startLoginActivity in its onPause. While
     * it is null, keys get only the default handling.
     */
    private KeyEventListener keyListener;

    @Override
    protected boolean hasContentView()
    {
        return false;
    }

    /**
     * Only clears keyListener. The fragment calls it from onPause, so keys stop reaching the
     * fragment while it is paused.
     */
    public void startLoginActivity()
    {
        keyListener = null;

    }

    public void setKeyListener(KeyEventListener listener)
    {
        keyListener = listener;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.public_reminder_notify_activity);
        // True while the device is locked. Only then does the window take the wallpaper background
        // and the lock-screen and screen-on flags.
        if (startMainActivity())
        {
            WallpaperManager manager = WallpaperManager.getInstance(this);
            // peekDrawable returns null when no wallpaper is loaded, and the window background is
            // then left unchanged.
            if (manager.peekDrawable() != null)
                getWindow().setBackgroundDrawable(manager.peekDrawable());
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Handler handler = new Handler(Looper.myLooper());

        // After 10000 ms the turn-on and keep-on flags are removed, while show-when-locked and
        // show-wallpaper stay set.
        handler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            }
        }, 10000);

        FragmentManager fmanager = getSupportFragmentManager();

        // After a recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation.
        if (fmanager.findFragmentById(R.id.reminder_container) == null)
        {

            ReminderNotifyFragment dialogFragment =
                ReminderNotifyFragment.newInstance(getIntent().getStringExtra("cn.norvavio.note.reminder"));
            FragmentTransaction ft = fmanager.beginTransaction();
            ft.add(R.id.reminder_container, dialogFragment);
            ft.commit();
        }
    }

    // true while the keyguard is restricting input
    private boolean startMainActivity()
    {
        // inKeyguardRestrictedInputMode is true while the keyguard is showing or input is
        // otherwise restricted.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The listener's return value is ignored, and super.onKeyDown always runs afterwards.
        if (keyListener != null)
        {
            keyListener.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void launch(final Context context, final String noteId)
    {
        // An empty id starts nothing. Otherwise the activity starts only after readNoteById
        // delivers the note, and an error starts nothing.
        if (TextUtils.isEmpty(noteId))
        {
            return;
        }

        NoteServiceClient.ClientCallback<Note> callback = new NoteServiceClient.ClientCallback<Note>()
        {
            @Override
            public void onDeliverData(Note result)
            {
                Intent launchIntent = new Intent(context, ReMinderNotifyActivity.class);
                // NEW_TASK is required when starting from a non-activity context. Together with
                // MULTIPLE_TASK, each launch gets its own task.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                // The note travels as JSON under the same key the fragment reads back through
                // newInstance.
                launchIntent.putExtra("cn.norvavio.note.reminder", GsonUtils.toJson2(result));
                context.startActivity(launchIntent);
            }

            @Override
            public void onError(int errorCode, String errorMsg)
            {
            }

            @Override
            public void onProgress(long current, long total)
            {

            }

            @Override
            public void onSuccess()
            {

            }
        };
        NoteServiceClient.getInstance().readNoteById(noteId, callback);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected boolean shouldSkipPasscode()
    {
        return true;
    }

    /**
     * onKeyDown returns true when the listener consumed the key.
     */
    interface KeyEventListener
    {
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

}
