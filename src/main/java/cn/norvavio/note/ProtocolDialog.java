/*
 * Shows a modal consent dialog whose message embeds a clickable policy link, and reports the
 * user's choice to one optional listener. The listener is set after construction through a
 * chaining setter. Tapping the link calls onPolicyClick, the OK button calls onAgree and then
 * dismisses, and cancel only dismisses. Touching outside does not close the dialog, and show and
 * dismiss catch any exception and only print its stack trace.
 */
package cn.norvavio.note;

import androidx.appcompat.app.AppCompatDialog;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class ProtocolDialog extends AppCompatDialog implements View.OnClickListener {

    /**
     * Stays null until setListener is called; every callback checks it, so before then taps do
     * nothing beyond dismissing.
     */
    private ProtocolListener listener;

    public ProtocolDialog(Context context) {
        super(context, R.style.dialog_translucent_style);
        setContentView(R.layout.login_protocol_dialog);
        findViewById(R.id.wpsyunsdk_login_protocol_ok).setOnClickListener(this);
        findViewById(R.id.wpsyunsdk_login_protocol_cancel).setOnClickListener(this);

        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // Sizes the window to half the display height and the display width divided by 1.2; for
        // example, a 1080x1920 display gives a 900x960 window.
        layoutParams.height = display.getHeight() / 2;
        layoutParams.width = (int) (display.getWidth() / 1.2);
        getWindow().setAttributes(layoutParams);

        TextView textView = (TextView) findViewById(R.id.wpsyunsdk_login_protocol_link);
        String read_protocol = context.getResources().getString(R.string.login_read_protocol);
        String legal_provisions_and_privacy_policy = context.getResources().getString(R.string.legal_provisions_and_privacy_policy);
        String know_protocol = context.getResources().getString(R.string.login_know_protocol);
        // The span bounds below come from indexOf on this message, so the blue middle part runs
        // from the start of the policy text to the start of the closing text.
        String message = read_protocol + legal_provisions_and_privacy_policy + know_protocol;
        SpannableStringBuilder textViewSpan = new SpannableStringBuilder(message);
        ForegroundColorSpan span1 = new ForegroundColorSpan(Color.BLACK);
        ForegroundColorSpan span2 = new ForegroundColorSpan(Color.parseColor("#417FF9"));
        ForegroundColorSpan span3 = new ForegroundColorSpan(Color.BLACK);
        textViewSpan.setSpan(span1, message.indexOf(read_protocol), message.indexOf(legal_provisions_and_privacy_policy), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewSpan.setSpan(span2, message.indexOf(legal_provisions_and_privacy_policy), message.indexOf(know_protocol), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textViewSpan.setSpan(span3, message.indexOf(know_protocol), message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The clickable span covers the same range as the blue color span; updateDrawState keeps
        // the text blue and turns off the default link underline.
        textViewSpan.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                if (listener != null) {
                    listener.onPolicyClick();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#417FF9"));
                ds.setUnderlineText(false);
            }
        }, message.indexOf(legal_provisions_and_privacy_policy), message.indexOf(know_protocol), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Highlight color 0 is fully transparent, so tapping the link leaves no highlight box;
        // LinkMovementMethod is what makes the ClickableSpan respond to taps.
        textView.setHighlightColor(0);
        textView.setText(textViewSpan);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public ProtocolDialog setListener(ProtocolListener listener){
        this.listener = listener;
        return this;
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wpsyunsdk_login_protocol_ok:
                if (listener != null){
                    listener.onAgree();
                }
                // falls through: agreeing also closes the dialog
            case R.id.wpsyunsdk_login_protocol_cancel:
                dismiss();
                break;
            // A tap on the link view itself is ignored here; taps on the policy text are handled
            // by the ClickableSpan instead.
            case R.id.wpsyunsdk_login_protocol_link:
                break;
        }
    }

    public interface ProtocolListener {
        void onPolicyClick();
        void onAgree();
    }
}
