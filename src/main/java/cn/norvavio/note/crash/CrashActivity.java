/*
 * Shows a crash feedback screen that reads the crash details passed in the launching intent and
 * lets the user send them with an optional message and contact. onCreate styles the status bar,
 * inflates the layout, reads the extras and wires the click handlers, in that order. Any exception
 * there shows an error toast and closes the screen. Tapping submit hands the crash data to a log
 * sender service and submits any typed text as feedback. It then plays a short progress-then-done
 * sequence.
 */
package cn.norvavio.note.crash;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.sendlog.crash.CrashLogSenderService;
import cn.norvavio.note.base.sendlog.feedback.FeedbackSubmitter;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.DisplayUtil;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.me.PrivacyPolicyActivity;

public class CrashActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Crash details are copied from the intent extras in readIntentExtras. Each may be null when
     * its extra is missing, and all are forwarded as they are to the sender service.
     */
    private String crashStack;
    private String crashFrom;
    private String saveInfo;
    private TextView feedbackContent;
    private TextView feedbackContact;
    private View submitView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(0x19000000);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                    BaseActivity.setMiuiDarkStatusBar(getWindow(), true);
                }
            }

            View view = LayoutInflater.from(this).inflate(R.layout.public_crash_layout, null);
            setContentView(view);
            // Extras are read before the click handlers are attached, so a submit tap always finds
            // the crash fields already set.
            readIntentExtras();
            initViews(view);
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, getString(R.string.app_unknownError), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            finish();
        }
    }

    private void initViews(View view) {
        feedbackContent = (TextView) this.findViewById(R.id.feedback_content);
        feedbackContact = (TextView) this.findViewById(R.id.feedback_contact);
        submitView = findViewById(R.id.submit);
        submitView.setOnClickListener(this);
        findViewById(R.id.public_secrect_tips).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        crashFrom = intent.getStringExtra("CRASH_FROM");
        crashStack = intent.getStringExtra("CRASH_STACK");
        saveInfo = intent.getStringExtra("SaveInfo");
    }


    /**
     * Returns false without sending anything when there is no network, so the caller skips the
     * progress sequence. Otherwise the crash stack, save info and origin go to the service
     * whatever the user typed.
     */
    private boolean sendFeedback() {
        if (!NetworkUtil.isConnectedToNetwork(AppBase.getInstance())) {
            ToastUtil.showToast(R.string.public_network_invalid);
            Statistics.recordEvent("public_network_error");
            return false;
        }
        Intent intent = new Intent(this, CrashLogSenderService.class);
        intent.setAction("cn.norvavio.note.sendlog");
        intent.putExtra("CrashStack", crashStack);
        intent.putExtra("SaveInfo", saveInfo);
        intent.putExtra("CrashFrom", crashFrom);
        this.startService(intent);
        String content = feedbackContent.getText().toString();
        String contact = feedbackContact.getText().toString();
        // An empty message box sends no feedback entry, but the crash log above is already queued.
        // When text is present, the stack is appended after three newlines.
        if (!TextUtils.isEmpty(content)) {
            FeedbackSubmitter.submitFeedback("note", content + "\n\n\n" + crashStack, contact, true, 1);
        }
        return true;
    }

    private void submitFeedback() {
        String feedback = feedbackContent.getText().toString();
        String contact = feedbackContact.getText().toString();

        if (sendFeedback()) {
             // These views are looked up only after a successful send, and both runnables below
             // capture them.
             final View progressView = findViewById(R.id.progressbar);
             final View doneLayout = findViewById(R.id.feedback_done_layout);
            DisplayUtil.hideSoftInput(feedbackContent);
            // Making both fields unfocusable stops further editing once the feedback is sent.
            feedbackContent.setFocusable(false);
            feedbackContact.setFocusable(false);


            // Progress appears at 200 ms and is replaced by the done layout at 1000 ms. Any
            // Throwable thrown inside either runnable is swallowed.
            EventCenter.getInstance().postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        progressView.setVisibility(View.VISIBLE);
                    } catch (Throwable t) {

                    }
                }
            }, 200);

            EventCenter.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        progressView.setVisibility(View.GONE);
                        doneLayout.setVisibility(View.VISIBLE);
                        // The done layout starts one full window width to the right, e.g. 1080 px
                        // on a 1080-px-wide window, then slides back to 0.
                        doneLayout.setTranslationX(getWindow().getDecorView().getWidth());
                        doneLayout.animate().translationX(0);
                    } catch (Throwable t) {

                    }
                }
            }, 1000);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                submitFeedback();
                break;
            case R.id.public_secrect_tips:
                PrivacyPolicyActivity.start(this);
                break;
            case R.id.back:
                // The keyboard is hidden before going back so it does not stay open over the next
                // screen.
                DisplayUtil.hideSoftInput(feedbackContent);
                onBackPressed();
                break;
            default:
                break;
        }
    }

}
