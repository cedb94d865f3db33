/*
 * Shows one reminder note parsed from its JSON argument and lets the user finish it or snooze it
 * for 15 minutes, 1 hour or 1 day. The back key and the home key also snooze for 15 minutes. Both
 * finishing and snoozing call NoteServiceClient.setRemind, and on success they broadcast a
 * remind-changed notice plus the overdue action carrying the note id. Creating the view starts
 * AlarmRinger unless shown is set, and onDestroy, or an onStop while finishing, silences it. While
 * resumed it holds the host's key listener and a close-system-dialogs receiver, and it closes
 * itself if the signed-in user differs from the one seen at creation.
 */
package cn.norvavio.note.remind.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.UserInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.remind.AlarmRinger;

/**
 * 显示提醒内容, 用户可以完成提醒或者稍后提醒.
 */
public class ReminderNotifyFragment extends Fragment
{
    private Button pauseButton;

    private Button finishButton;

    private Note reminder;

    private View notifyView;

    private TextView contentView;

    /**
     * Set only in onDestroy; onCreateView starts the ring only while this is false.
     */
    private boolean shown;

    /**
     * Id of the user signed in at onCreate, or null when no one was signed in; onResume compares
     * the current user against it.
     */
    private String userId;

    /**
     * Built in onCreate and handed to the host activity on every onResume.
     */
    private ReMinderNotifyActivity.KeyEventListener keyListener;

    /**
     * The host activity, cast in onCreate, so this fragment works only inside
     * ReMinderNotifyActivity.
     */
    private ReMinderNotifyActivity activity2;

    /**
     * Registered in onResume and unregistered in onPause.
     */
    private CloseDialogReceiver dialogReceiver = null;

    private void finishActivity()
    {

        getActivity().finish();
        // Null animations close the dialog without a visible transition.
        getActivity().overridePendingTransition(R.anim.activity_null, R.anim.activity_null);
    }

    private void confirmReminder()

    {
        // Sends type 2 with the current remind time. The broadcasts below are sent right away
        // without waiting for setRemind, and are sent again from its onSuccess.
        setRemind4(reminder.getProperty().getNoteId(), reminder.getProperty().getRemindTime(), 2);
        broadcastRemindChanged();
        finishActivity();
    }

    private void broadcastRemindChanged()
    {
        Intent noticeIntent = new Intent("cn.norvavio.note.noteservice.broadcast.REMIND_CHANGED_BY_ALARM");
        AppBase.getInstance().sendBroadcast(noticeIntent);
        // The overdue broadcast carries the note id, which RemindManager's OverdueReceiver uses to
        // clear it from its due and fired lists.
        noticeIntent = new Intent("cn.norvavio.note.remind.alarmmanager.action.overdue");
        noticeIntent.putExtra("cn.norvavio.note.remind.alarmmanager.noteId", reminder.getProperty().getNoteId());
        AppBase.getInstance().sendBroadcast(noticeIntent);

    }

    private View.OnClickListener timeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Defaults to 15 minutes (900,000 ms) for time_quarters and any other view.
            // time_one_hour gives 3,600,000 ms and time_one_day gives 86,400,000 ms.
            long time = 15L * 60 * 1000;
            if (v.getId() == R.id.time_one_hour)
                time = 60L * 60 * 1000;
            else if (v.getId() == R.id.time_one_day)
                time = 24 * 60L * 60 * 1000;

            snoozeFor(time);
        }
    };

    private void snoozeFor(long mill)
    {
        LogUtil2.error("Note", "RemindNotify Later");
        // The new fire time is now plus mill, with the note's existing remind type kept. The
        // activity closes without waiting for setRemind's result.
        String noteId = reminder.getProperty().getNoteId();
        int type = reminder.getProperty().getRemindType();
        setRemind4(noteId, System.currentTimeMillis() + mill, type);
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.activity_null, R.anim.activity_null);
    }

    private void setupViews(View view)

    {
        final View notifyLayout = view.findViewById(R.id.reminder_notify_view);
        final View laterLayout = view.findViewById(R.id.remind_later_layout);
        // Title and content are joined into one string. When both are empty and the note has a
        // thumbnail, a default image text is shown instead; without a thumbnail the text stays
        // empty.
        String content = reminder.getInfo().getTitle() + reminder.getInfo().getContent();
        if (content.length() == 0)
        {
            String prefix = reminder.getInfo().getThumbnail();
            if (prefix != null && prefix.length() > 0)
                content = getContext().getResources().getString(R.string.note_img_default_info);
        }

        contentView.setText(content);
        pauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // INVISIBLE keeps the notify panel's layout space while the snooze choices take
                // its place.
                notifyLayout.setVisibility(View.INVISIBLE);
                laterLayout.setVisibility(View.VISIBLE);

                Statistics.recordEvent("alarm_dialog_later");
            }
        });

        laterLayout.findViewById(R.id.time_quarters).setOnClickListener(timeClickListener);
        laterLayout.findViewById(R.id.time_one_hour).setOnClickListener(timeClickListener);
        laterLayout.findViewById(R.id.time_one_day).setOnClickListener(timeClickListener);
        finishButton.setOnClickListener(new View.OnClickListener()
        {
            @Override

            public void onClick(View v)
            {
                confirmReminder();
                Statistics.recordEvent("alarm_dialog_ok");
            }
        });
    }

    private void setRemind4(String noteId, long fireTime, int type)
    {
        // On error nothing is broadcast. The dialog has usually closed already by then.
        NoteServiceClient.getInstance().setRemind(noteId, fireTime, type, new NoteServiceClient.ClientCallback<Void>()
        {
            @Override
            public void onProgress(long current, long total)
            {
            }

            @Override
            public void onError(int errorCode, String errorMsg)
            {
                // do nothing
            }

            @Override
            public void onDeliverData(Void dummy)
            {
            }

            @Override
            public void onSuccess()
            {
                // Broadcasts through the AppBase context, so this works even after the fragment's
                // activity has finished.
                broadcastRemindChanged();
            }
        });
    }

    public static ReminderNotifyFragment newInstance(String reminderjson)
    {
        Bundle arguments = new Bundle();
        // Stored as a Serializable String and read back with getSerializable in onCreate; fragment
        // arguments survive recreation.
        arguments.putSerializable("cn.norvavio.note.reminder", reminderjson);
        ReminderNotifyFragment fragment = new ReminderNotifyFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private void registerCloseReceiver(Context context)

    {
        dialogReceiver = new CloseDialogReceiver();
        // The system sends ACTION_CLOSE_SYSTEM_DIALOGS for events such as the home key or recent
        // apps, with the cause given in the reason extra.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(dialogReceiver, intentFilter);
    }

    private void unregisterCloseReceiver(Context context)
    {
        // The catch absorbs the exception thrown for a receiver that is not registered.
        // dialogReceiver is not cleared here.
        try
        {
            if (dialogReceiver != null)
                context.unregisterReceiver(dialogReceiver);
        }
        catch (Throwable t)
        {

        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Marks the fragment as shown and stops the ring, including a ring task that is still
        // pending.
        shown = true;
        AlarmRinger.getInstance().stop();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onPause()

    {
        // The receiver is unregistered and the key listener cleared before pausing, so neither key
        // presses nor home events snooze a paused dialog.
        unregisterCloseReceiver(getContext());
        super.onPause();
        activity2.startLoginActivity();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Re-installed on every resume, to match the removal in onPause.
        activity2.setKeyListener(keyListener);
        registerCloseReceiver(getContext());
        String currentId = null;
        NoteServiceClient client = NoteServiceClient.getInstance();
        if (client == null || !client.isSignIn())
        {

        }
        else
        {
            UserInfo info = client.getOnlineUser();
            if (info != null)
            {
                currentId = info.getId();
            }
        }

        // close the reminder when the signed-in user changed
        if (currentId == null && userId != null)
        {
            finishActivity();
        }
        else if (currentId != null && userId == null)
        {
            finishActivity();
        }
        else if (currentId != null)
        {
            if (userId != null)
                if (!currentId.equals(userId))
                    finishActivity();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Ringing stops only when the activity is going away; an onStop that does not finish it
        // leaves the alarm running.
        if (getActivity().isFinishing())
        {
            AlarmRinger.getInstance().stop();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // reminder is null when parsing failed, and onCreate has already asked the activity to
        // finish.
        if (reminder == null)
            return null;
        View root = inflater.inflate(R.layout.public_reminder_notify_fragment, container, false);
        contentView = (TextView) root.findViewById(R.id.reminder_content);
        pauseButton = (Button) root.findViewById(R.id.reminder_pause_btn);
        finishButton = (Button) root.findViewById(R.id.reminder_finish_btn);
        notifyView = root.findViewById(R.id.reminder_notify_view);
        // setupViews relies on contentView, pauseButton and finishButton being assigned just
        // above.
        setupViews(root);

        // ring only if the fragment has not been started yet
        if (!shown)
            AlarmRinger.getInstance().startAlarm(getContext());
        // Consumes touches that no child view handles, so they do not fall through to the views
        // beneath.
        notifyView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String json = (String) getArguments().getSerializable("cn.norvavio.note.reminder");
        try
        {
            // A parse exception is swallowed and leaves reminder null, which is handled just
            // below.
            reminder = GsonUtils.fromJson2(json, Note.class);
        }
        catch (Exception e)
        {

        }

        if (reminder == null)
            getActivity().finish();
        activity2 = (ReMinderNotifyActivity) getActivity();
        // The back key snoozes for 15 minutes and is reported as consumed; every other key is left
        // unhandled.
        keyListener = new ReMinderNotifyActivity.KeyEventListener()
        {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    snoozeFor(15 * 60 * 1000);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        };

        // Records the user signed in at creation, for the check in onResume.
        NoteServiceClient client = NoteServiceClient.getInstance();
        if (client == null || !client.isSignIn())
        {

        }
        else
        {
            UserInfo info = client.getOnlineUser();
            if (info != null)
            {
                userId = info.getId();
            }
        }
        Statistics.recordEvent("alarm_dialog_show");
        LogUtil2.error("Note", "notifyActivity onCreate ");
    }

    /**
     * Only the "homekey" reason acts, with a 15 minute snooze unless the activity is already
     * finishing. "recentapps", "lock", "assist" and any other reason are ignored.
     */
    public class CloseDialogReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason))
                {
                    if (!getActivity().isFinishing())
                    {
                        snoozeFor(15 * 60 * 1000);

                    }
                }
                else if ("recentapps".equals(reason))
                {

                }
                else if ("lock".equals(reason))

                {
                    // 锁屏event 不需要处理
                }
                else if ("assist".equals(reason))
                {

                }
            }

        }

    }
}
