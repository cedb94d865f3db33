package cn.norvavio.note.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;

/**
 * Shows the privacy policy that ships with the app.
 */
public class PrivacyPolicyActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_activity);
        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));
        ITheme.applyBackground(findViewById(R.id.root));

        TextView titleText = (TextView) findViewById(R.id.title_text);
        titleText.setTextColor(ITheme.getTxtColor(R.color.public_title_color, ITheme.TxtColor.one));
        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setImageDrawable(ITheme.getFillingDrawable(R.drawable.public_back, ITheme.FillingColor.seven));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
