/*
 * Feedback screen that themes its title bar, then on submit sends the trimmed text and contact
 * through FeedbackSubmitter and closes only if that call returns true.
 */
package cn.norvavio.note.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.sendlog.feedback.FeedbackSubmitter;
import cn.norvavio.note.base.util.ToastUtil;

/**
 * Feedback form: a text and an optional contact, handed to FeedbackSubmitter.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText contentEdit;
    private EditText contactEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));
        ITheme.applyBackground(findViewById(R.id.root));

        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setTextColor(ITheme.getTxtColor(R.color.public_title_color, ITheme.TxtColor.one));
        // The title bar shadow shows only under the default theme.
        findViewById(R.id.search_title_bar_shadow).setVisibility(ITheme.isDefaultTheme() ? View.VISIBLE : View.GONE);
        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setImageDrawable(ITheme.getFillingDrawable(R.drawable.public_back, ITheme.FillingColor.seven));
        backButton.setOnClickListener(this);

        contentEdit = (EditText) findViewById(R.id.feedback_content);
        contactEdit = (EditText) findViewById(R.id.feedback_contact);
        findViewById(R.id.feedback_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener; other ids are ignored.
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.feedback_submit:
                submit();
                break;
        }
    }

    private void submit() {
        String body = contentEdit.getText().toString().trim();
        // Text that is empty after trimming, such as spaces only, is refused with a toast and the
        // screen stays open.
        if (TextUtils.isEmpty(body)) {
            ToastUtil.showToast(R.string.feedback_content_empty);
            return;
        }
        // The contact is optional and may be passed empty.
        String contact = contactEdit.getText().toString().trim();
        // On false, no toast is shown here and the form keeps its text, so the user can try again.
        if (FeedbackSubmitter.submitFeedback("note", body, contact, true, 0)) {
            ToastUtil.showToast(R.string.feedback_submit_success);
            finish();
        }
    }
}
