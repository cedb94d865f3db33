/*
 * Shows a dialog about overdue reminders. Cancel or back closes the activity, and the positive
 * button opens RemindTipsActivity first. The dialog's appearance and the more-info choice are
 * recorded through Statistics. If the activity is stopped while still open, its class name is
 * handed to BaseActivity as pending and the activity finishes itself.
 */
package cn.norvavio.note.remind;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.norvavio.note.R;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.me.RemindTipsActivity;

public class RemindOverdueActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CustomDialog dlg = new CustomDialog(this);
        dlg.setTitleRes(R.string.remind_tips_title);
        dlg.setNegativeButtonById(R.string.public_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        dlg.setPositiveButtonById(R.string.remind_tips_know_more, R.color.dialog_item_important_background, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                startActivity(new Intent(RemindOverdueActivity.this, RemindTipsActivity.class));
                finish();
                Statistics.recordEvent("alarm_overdue_dialog_more");
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                finish();
            }
        });
        // Touching outside does not dismiss the dialog; only its buttons or back close it.
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();

        Statistics.recordEvent("alarm_overdue_dialog_show");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Closing from a dialog button already finishes the activity, so that stop is not recorded
        // as pending.
        if (isFinishing())
        {
            return;
        }
        // remember this activity for the launcher, then close it
        BaseActivity.setPendingClassName(RemindOverdueActivity.class.getName());
        finish();
    }
}
