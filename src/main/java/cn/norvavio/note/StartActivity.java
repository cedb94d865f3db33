/*
 * Runs the launch screen: it decides whether preset notes still need creating, shows the consent
 * flow when needed, and then routes to the screen the launching intent asks for. Launching needs
 * two things: the user has passed the consent step, and ready is true. ready is true at once when
 * Environment2.isChinese() is false or when preset notes already exist; otherwise it becomes true
 * once default notes finish creating. proceedToLaunch and onInitReady share ready and pendingStart
 * under a lock on the class, so whichever finishes last calls launchTarget. A returning user who
 * already accepted skips the screen entirely.
 */
package cn.norvavio.note;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.remind.RemindDialog;
import cn.norvavio.note.base.sharedstorage.PersistentPublicKeys;
import cn.norvavio.note.base.sharedstorage.PersistentsMgr;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.Environment2;
import cn.norvavio.note.defaultnote.DefaultNoteInitializer;
import cn.norvavio.note.edit.EditNoteActivity;
import cn.norvavio.note.main.MainActivity;
import cn.norvavio.note.me.PrivacyPolicyActivity;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

public class StartActivity extends BaseActivity {
    /**
     * Fade-in duration in milliseconds for the start button group and the logo text.
     */
    private static final long DELAY_DURATION = 300;

    /**
     * Set true once preset notes exist; after onCreate it is read and written under the class
     * lock, together with pendingStart.
     */
    private boolean ready = false;
    private CheckBox privacyCheckBox;
    /**
     * Retry task created when the user proceeds before ready is true; it is non-null only while a
     * launch is waiting.
     */
    private Runnable pendingStart;

    @Override
    protected boolean shouldSkipPasscode() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("wpsNote", "wpsNote Start *********");
        // A stored value above 0 marks preset notes as created; when Environment2.isChinese() is
        // false the flag is set to 1 at once and no notes are created here.
        int initNote = PersistentsMgr.getSharedStorage().getInt(PersistentPublicKeys.PRESET_NOTE, 0);
        if (Environment2.isChinese()) {
            ready = initNote > 0;
        } else {
            ready = true;
            PersistentsMgr.getSharedStorage().putInt(PersistentPublicKeys.PRESET_NOTE, 1);
        }
        setupStartPage();
        applyStatusBar();
    }

    private void setupStartPage() {
        // Both flags default to true on a fresh install and are cleared together in launchTarget,
        // so a returning user who went through the flow has both false.
        final boolean isFirstStart = PersistentsMgr.getSharedStorage().getBoolean(PersistentPublicKeys.FIRST_START, true);
        final boolean needShowProtocol = PersistentsMgr.getSharedStorage().getBoolean(PersistentPublicKeys.NEED_SHOW_PROCOTOL, true);
        try {
            // A returning user whose protocol flag is still set falls through to the consent
            // screen; a returning user with both flags cleared launches straight away, without
            // setting a content view.
            if (needShowProtocol && !isFirstStart){
                Log.d("wpsNote","old -- flow ");
            }
            else  if (!needShowProtocol && !isFirstStart){
                proceedToLaunch();
                return;
            }
        } catch (Exception e) {
            Log.d("wpsNote","PackageInfo " + e.getMessage());
        }

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        setContentView(R.layout.start_activity);
        setupPrivacyText();
        // Starts the logo animation, which later reveals the start button and the consent dialog.
        startMainActivity();

        final CheckBox allowCheckBox = (CheckBox) findViewById(R.id.allow_checkbox);
        // the box starts ticked: its default is stored before "start using" runs Statistics.start()
        if (!PersistentsMgr.getSharedStorage().containsKey(PersistentPublicKeys.ALLOW_STATISTICS)){
            PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.ALLOW_STATISTICS, true);
        }
        privacyCheckBox = (CheckBox) findViewById(R.id.allow_privacy_check_box);
        // Tapping anywhere in the row toggles the box; the change listener below then stores the
        // new value.
        findViewById(R.id.allow_checkbox_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                allowCheckBox.setChecked(!allowCheckBox.isChecked());
            }
        });
        allowCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.ALLOW_STATISTICS, isChecked);
            }
        });
        findViewById(R.id.start_using).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the privacy box ticked, statistics start and launch goes ahead; otherwise
                // the consent dialog is shown and launch waits for onAgree.
                if (privacyCheckBox.isChecked()){
                    Statistics.start();
                    Log.d("wpsNote","app startActivity firstStart --init StatAgent!");
                    proceedToLaunch();
                }
                else {
                    ProtocolDialog dialog = new ProtocolDialog(StartActivity.this);
                    dialog.setListener(new ProtocolDialog.ProtocolListener() {
                        @Override
                        public void onPolicyClick() {
                            PrivacyPolicyActivity.start(StartActivity.this);
                        }

                        @Override
                        public void onAgree() {
                            // Agreeing in this dialog ticks the box, starts statistics and
                            // launches, which is the same path as pressing start with the box
                            // ticked.
                            privacyCheckBox.setChecked(true);
                            Statistics.start();
                            Log.d("wpsNote","app --startActivity -firstStart user is agree protocol-->will init StatAgent!");
                            proceedToLaunch();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * 开屏logo上浮的高度
     */
    private void startMainActivity() {
        // The logo group starts shifted down by this dimension and animates back to translationY 0
        // over one second.
        final int height = getResources().getDimensionPixelSize(R.dimen.start_page_logo_animation_translate);
        final View ll = findViewById(R.id.start_logo_group);
        ll.setTranslationY(height);
        final ObjectAnimator animator = ObjectAnimator.ofFloat(ll, "translationY", 0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(1000);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                showStartButton();
                // The consent dialog appears on its own 500 ms after the rise ends;
                // removeCallbacks only clears this same runnable from the queue.
                EventCenter.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPrivacyDialog();
                        EventCenter.getInstance().removeCallbacks(this);
                    }
                }, 500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled animation goes through the same reveal steps as one that finished.
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // The rise starts 700 ms after setup, so the whole sequence takes about 700 + 1000 + 500 =
        // 2200 ms before the dialog shows.
        EventCenter.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        }, 500 + 200);
    }

    private void applyStatusBar() {
        // When preset notes are missing, creation starts here and its callback calls onInitReady;
        // otherwise ready is already true.
        if (!ready) {
            new DefaultNoteInitializer().createDefaultNotes(this, new Runnable() {
                @Override
                public void run() {
                    onInitReady();
                }
            });
        }
    }

    private void onInitReady() {
        // The completion is stored first, so later starts read PRESET_NOTE above 0 and skip
        // creation.
        PersistentsMgr.getSharedStorage().putInt(PersistentPublicKeys.PRESET_NOTE, 1);
        synchronized (StartActivity.class) {
            ready = true;
            // If the user has already pressed start, the queued retry is removed and run now; the
            // lock is reentrant, so run's own check sees ready true, clears pendingStart and
            // launches.
            if (pendingStart != null) {
                EventCenter.getInstance().removeCallbacks(pendingStart);
                pendingStart.run();
            }
        }
    }

    private void setupPrivacyText() {
        TextView textView = (TextView) findViewById(R.id.privacy_policy_text);
        String readProtocol = getResources().getString(R.string.express_consent);
        String privacyPolicy = getResources().getString(R.string.legal_provisions_and_privacy_policy);
        SpannableString spannableString = new SpannableString(readProtocol + privacyPolicy);
        PrivacyClickSpan span = new PrivacyClickSpan(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyActivity.start(StartActivity.this);
            }
        });
        // The clickable and recolor spans cover only the policy part, starting at the length of
        // the consent prefix; for example, a 10-character prefix and an 8-character policy give
        // the range 10 to 18.
        spannableString.setSpan(span, readProtocol.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // NoUnderlineSpan draws the same range in its own blue with the underline turned off.
        spannableString.setSpan(new NoUnderlineSpan(), readProtocol.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        textView.setHighlightColor(0);
        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void proceedToLaunch() {
        synchronized (StartActivity.class) {
            // Launches at once when ready; otherwise it schedules one shared retry that checks
            // every 500 ms until onInitReady sets ready.
            if (ready) {
                launchTarget();
            } else {
                // Reusing one runnable keeps a single identity; if repeated taps post it more than
                // once, the first run that launches clears pendingStart and later runs return at
                // the identity check.
                if (pendingStart == null) {
                    pendingStart = new Runnable() {
                        @Override
                        public void run() {
                            synchronized (StartActivity.class) {
                                if (pendingStart != this) {
                                    return;
                                }
                                // Still not ready: the task reposts itself and checks again in 500
                                // ms.
                                if (!ready) {
                                    EventCenter.getInstance().postDelayed(this, 500L);
                                    return;
                                }
                                pendingStart = null;
                                launchTarget();
                            }
                        }
                    };
                }
                EventCenter.getInstance().postDelayed(pendingStart, 500L);
            }
        }
    }

    private void launchTarget() {
        // Clearing both flags here makes the next start skip the consent screen and go straight to
        // proceedToLaunch.
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.FIRST_START, false);
        PersistentsMgr.getSharedStorage().putBoolean(PersistentPublicKeys.NEED_SHOW_PROCOTOL, false);

        // When the launcher component is some other class, this activity finishes without routing
        // the intent.
        if (startLoginActivity()) {
            finish();
            return;
        }
        String action = getIntent().getAction();
        // A null action skips routing, and the activity just finishes.
        if (action != null) {
            switch (action) {
                case "start_main":
                    clearLock();
                    Intent intent = new Intent(StartActivity.this, MainActivity.class);
                    intent.setAction(action);
                    Statistics.recordEvent("widget_click_logo");
                    startActivity(intent);
                    break;
                case "start_new_note":
                    Statistics.recordEvent("widget_click_new_note");
                    final String gid = getIntent().getStringExtra("NOTE_GROUP_ID");
                    String gName = getIntent().getStringExtra("INTENT_NOTE_GROUP_NAME");
                    // A missing group id or the home group opens a blank note; the calendar group
                    // opens a note with the default reminder time; any other id opens a note
                    // inside that group.
                    if (gid != null && !gid.equals("HOME_NOTE_GROUP_ID")) {
                        if (gid.equals("CALENDAR_RECENT_NOTE_GROUP_ID")){
                            EditNoteActivity.startNoteWithReminder(StartActivity.this,RemindDialog.defaultRemindTime());
                        }else {
                            EditNoteActivity.startNoteInGroup(StartActivity.this, gid,gName);
                        }
                    } else{
                        EditNoteActivity.startBlankNote(StartActivity.this);
                    }
                    break;
                case "start_edit_note":
                    Statistics.recordEvent("widget_click_select");
                    final String id = getIntent().getStringExtra("NOTE_BEAN_ID");
                    final String gid1 = getIntent().getStringExtra("NOTE_GROUP_ID");
                    final String gName1 = getIntent().getStringExtra("INTENT_NOTE_GROUP_NAME");
                    // With an id, the note is requested from the service with a NoteLoadCallback,
                    // which opens it later; finish below still runs right after the request.
                    // Without an id, the main screen opens.
                    if (id != null) {
                        openNoteById(id,gid1,gName1);
                        break;
                    }else {
                        intent = new Intent(StartActivity.this, MainActivity.class);
                        startActivity(intent);
                    }
                    break;
                default:
                    intent = new Intent(StartActivity.this, MainActivity.class);
                    startActivity(intent);
                    break;
            }
        }
        finish();
    }

    private void showStartButton() {
        findViewById(R.id.start_using_group).animate().setDuration(DELAY_DURATION).alpha(1f).start();
        final ImageView logo = (ImageView) findViewById(R.id.start_page_logo_text);
        // The English logo image is used only when Environment2.isChinese() is false; the start
        // group and the logo both fade to full opacity.
        if (!Environment2.isChinese()) {
            logo.setImageResource(R.drawable.wpsnote_en);
        }
        logo.animate().setDuration(DELAY_DURATION).alpha(1f).start();
    }

    private void showPrivacyDialog() {
        ProtocolDialog dialog = new ProtocolDialog(StartActivity.this);
        dialog.setListener(new ProtocolDialog.ProtocolListener() {
            @Override
            public void onPolicyClick() {
                PrivacyPolicyActivity.start(StartActivity.this);
            }

            // Unlike the dialog from the start button, agreeing here only ticks the box; launching
            // still waits for the start button.
            @Override
            public void onAgree() {
                privacyCheckBox.setChecked(true);
            }
        });
        dialog.show();
    }

    private boolean startLoginActivity() {
        ComponentName componentName = null;
        try {
            // Any exception leaves componentName null, which counts as no redirect.
            componentName = AppBase.getInstance().getLauncherComponent();
        } catch (Exception e) {
        }
        // True only for a non-null launcher component whose class differs from this activity.
        return componentName != null && !TextUtils.equals(componentName.getClassName(), StartActivity.class.getName());
    }

    private void openNoteById(String id,final String gid1,final String gName1) {
        NoteServiceClient.getInstance().readNoteById(id, new NoteLoadCallback(StartActivity.this, id,gid1,gName1));
    }

    /**
     * Draws its range in a fixed blue with no underline and adds no other styling.
     */
    class NoUnderlineSpan extends UnderlineSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(0xFF57AAF3);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Passes span clicks on to the wrapped listener, so the link runs whatever OnClickListener it
     * was given at construction.
     */
    class PrivacyClickSpan extends ClickableSpan implements View.OnClickListener{
        private final View.OnClickListener listener;

        public PrivacyClickSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onClick(v);
        }
    }
}
