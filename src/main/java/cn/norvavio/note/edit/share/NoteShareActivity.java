/*
 * Shows a scrollable preview of a note rendered from the file path passed in the launching intent,
 * and lets the user share it as an image. onCreate loads the preview and styles the screen,
 * onResume resumes rendering and onDestroy cancels it. Tapping share renders the image on a
 * background task, then either shows a target dialog or reports the error with a toast and a
 * statistics event. The dialog's local entry keeps the result in pendingShare and saves it to the
 * gallery once storage permission is held, now or in onActivityResult; any other entry sends the
 * file to that app.
 */
package cn.norvavio.note.edit.share;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.core.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.ColorDarkener;
import cn.norvavio.note.base.util.Md5Utils2;
import cn.norvavio.note.base.permission.PermissionHelper;
import cn.norvavio.note.edit.ui.pic.photoview.PhotoFileUtil;
import cn.norvavio.note.res.ColorRes;
import cn.norvavio.note.res.DrawableRes;
import cn.norvavio.note.res.IdRes;
import cn.norvavio.note.res.LayoutRes;
import cn.norvavio.note.res.StringRes;

public class NoteShareActivity  extends BaseActivity {

    View rootView;
    KPreviewView preview;

    /**
     * Shared by the back button and the share button, which are told apart by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (view.getId() == IdRes.back) {
                finish();
            } else if (view.getId() == IdRes.note_edit_share_share) {
                // The render runs off the UI thread; the UI is only touched again in
                // onPostExecute.
                new AsyncTask<Void, Void, KPreviewView.RenderResult>() {

                    @Override
                    protected void onPreExecute() {
                        // The spinner is shown only when the preview has no rendered file yet, so
                        // a repeat tap after a finished render shows no progress.
                        if (!preview.hasRenderedFile()) {
                            showProgress();
                        }
                    }

                    @Override
                    protected KPreviewView.RenderResult doInBackground(Void... params) {
                        // reapplyScroll returns the RenderResult, whose file and errorCode drive
                        // everything in onPostExecute.
                        return preview.reapplyScroll();
                    }

                    @Override
                    protected void onPostExecute(final KPreviewView.RenderResult rr) {
                        try {
                            // Once rendering is cancelled, which onDestroy asks for, the result is
                            // dropped so no dialog or toast is shown.
                            if (preview.renderCancelled) {
                                return;
                            }
                            // Hides the progress bar whether the render worked or not.
                            startMainActivity();
                            if (rr.errorCode == 0) {
                                final ShareDialog dialog = new ShareDialog(NoteShareActivity.this);
                                dialog.setItemClickListener(new ShareTargetAdapter.ItemClickListener() {
                                    @Override
                                    public void onSelected(ResolveInfo info) {
                                        // The dialog's first entry is a synthetic target carrying
                                        // this activity's class name, so a match here means "save
                                        // locally" rather than a real app.
                                        if (info.activityInfo.name.equals("cn.norvavio.note.edit.share.NoteShareActivity")) {
                                            // Kept in a field so onActivityResult can still save
                                            // the image if the permission request below has to go
                                            // through another screen first.
                                            pendingShare = rr;
                                            applyStatusBar();
                                        } else {
                                            ShareUtils.shareFileTo(view.getContext(), info, rr.file);
                                        }
                                        dialog.dismiss();

                                        // Runs after dismiss, for both local saves and app shares.
                                        recordShareTarget(info);
                                    }
                                });
                                dialog.show();
                            } else {
                                String eventName;
                                // errorCode 1 gets the not-enough-space tip; any other non-zero
                                // code gets the generic preview failure tip and event.
                                if (rr.errorCode == 1) {
                                    Toast.makeText(view.getContext(), StringRes.note_pic_save_space_not_enough, Toast.LENGTH_SHORT).show();
                                    eventName = "public_storage_full";
                                } else {
                                    Toast.makeText(view.getContext(), StringRes.note_edit_preview_fail_tip, Toast.LENGTH_SHORT).show();
                                    eventName = "edit_share_too_large";
                                }
                                Statistics.recordEvent(eventName);
                            }
                        } catch (Throwable e) {
                            // Any failure while building the dialog or the toasts is only logged,
                            // so the task never crashes the activity.
                            e.printStackTrace();
                        }
                    }
                }.execute();
            }
        }
    };

    /**
     * Colors the background, back icon, title and share button from the current theme; it runs on
     * every onCreate.
     */
    private void startLoginActivity() {
        rootView.setBackgroundColor(ITheme.getColor(ColorRes.note_edit_share_background, ITheme.FillingColor.five));
        ((ImageView)findViewById(IdRes.back)).setImageDrawable(ITheme.getDrawable(DrawableRes.public_back, ITheme.FillingColor.seven));
        ((TextView)findViewById(IdRes.title)).setTextColor(ITheme.getColor(ColorRes.public_title_color, ITheme.TxtColor.one));

        View shareButton = findViewById(IdRes.note_edit_share_share);
        int activeColor = ITheme.getColor(ColorRes.dialog_item_important_background, ITheme.FillingColor.nine);
        int inactiveColor = ColorDarkener.darken(activeColor);
        // States are matched in order: pressed and enabled gets the darkened color, and the empty
        // state array matches everything else, so the button is activeColor at rest and
        // inactiveColor while pressed.
        ColorStateList cl = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},
                new int[0]
        }, new int[]{inactiveColor, activeColor});
        Drawable bg = getResources().getDrawable(DrawableRes.note_edit_share_button_selector);
        DrawableCompat.setTintList(bg, cl);
        shareButton.setBackgroundDrawable(bg);
    }

    private void startMainActivity() {
        // Posting through runOnUiThread lets this be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(IdRes.progressbar).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Render result waiting to be saved locally; cleared in onCreate and set when the local entry
     * is picked.
     */
    private KPreviewView.RenderResult pendingShare;
    private void applyStatusBar() {
        // If permission is not yet granted, nothing is saved here; the save is repeated in
        // onActivityResult once the grant comes back.
        if(!PermissionHelper.checkOrRequestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", true)) {
            return;
        }
        if (pendingShare != null) {
            // The name comes from the file's fileMd5 digest, so the same rendered image always
            // gets the same file name.
            String key = Md5Utils2.fileMd5(pendingShare.file) + ".jpg";
            PhotoFileUtil.saveImage(this, pendingShare.file, key);
        }
    }

    private void showProgress() {
        findViewById(IdRes.progressbar).setVisibility(View.VISIBLE);
    }

    /**
     * Sends one event for the chosen channel, then one event per feature flag in the preview's
     * layoutState.
     */
    private void recordShareTarget(ResolveInfo shareTarget) {
        Statistics.recordEventWithValue("note_edit_share_picture_app", shareChannelOf(shareTarget.activityInfo.name));
        ShareFeatures features = preview.layoutState;
        // Exactly one of the big or small picture events is sent on each share.
        Statistics.recordEvent(features.bigPicture ? "edit_share_big_picture" : "edit_share_small_picture");
        if (features.pureText) {
            Statistics.recordEvent("edit_share_pure_text");
        }
        if (features.longText) {
            Statistics.recordEvent("edit_share_long_text");
        }
        if (features.hasChecklist) {
            Statistics.recordEvent("edit_share_has_checklist");
        }
        if (features.hasFontFormat) {
            Statistics.recordEvent("edit_share_has_font_format");
        }
        if (features.purePicture) {
            Statistics.recordEvent("edit_share_pure_picture");
        }
    }

    /**
     * Maps a target's activity class name (callers pass activityInfo.name) to a statistics
     * channel; the three names in one branch share a channel, the local save entry maps to
     * "save_image", and any unknown or null name gives "other".
     */
    public static final String shareChannelOf(String packageName) {
        String channel;
        if ("com.tencent.mm.ui.tools.ShareImgUI".equals(packageName)) {
            channel = "we_chat_friend";
        } else if ("com.tencent.mm.ui.tools.ShareToTimeLineUI".equals(packageName)) {
            channel = "we_chat_moment";
        } else if ("com.sina.weibo.ComposerDispatchActivity".equals(packageName) || "com.sina.weibo.composerinde.ComposerDispatchActivity".equals(packageName) || "com.sina.weibo.EditActivity".equals(packageName)) {
            channel = "weibo";
        } else if ("com.tencent.mobileqq.activity.JumpActivity".equals(packageName)) {
            channel = "qq_friend";
        } else if ("com.qzonex.module.operation.ui.QZonePublishMoodActivity".equals(packageName)) {
            channel = "qzone";
        } else if ("com.tencent.mobileqq.activity.qfileJumpActivity".equals(packageName)) {
            channel = "qq_to_pc";
        } else if ("cn.norvavio.note.edit.share.NoteShareActivity".equals(packageName)) {
            channel = "save_image";
        } else {
            channel = "other";
        }

        return channel;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results coming back from the permission confirm flow are read; other results pass
        // through untouched.
        if (PermissionHelper.isPermissionConfirmRequest(data)) {
            String permission = data.getStringExtra("KEY_PERMISSION");
            // A missing status extra reads as -1, which is never treated as granted.
            int state = data.getIntExtra("KEY_PERMISSION_GRANT_STATUS", -1);
            // Status 0 counts as granted, and only for the write-storage permission; the save then
            // repeats applyStatusBar's step without asking again.
            if (state == 0 && "android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)) {
                //用户授权了
                if (pendingShare != null) {
                    String key = Md5Utils2.fileMd5(pendingShare.file) + ".jpg";
                    PhotoFileUtil.saveImage(this, pendingShare.file, key);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.note_edit_preview_activity);
        rootView = findViewById(IdRes.rootLayout);
        preview = (KPreviewView) findViewById(IdRes.note_edit_share_preview);
        final View shareButton = findViewById(IdRes.note_edit_share_share);
        shareButton.setOnClickListener(clickListener);
        findViewById(IdRes.back).setOnClickListener(clickListener);
        final View shadow = findViewById(IdRes.title_bar_bottom_shadow);
        // The title bar shadow shows only while the preview is scrolled away from the top; the
        // visibility checks avoid setting the same state twice.
        preview.setScaleScrollListener(new KPreviewView.ScaleScrollListener() {
            @Override
            public void onReachTop() {
                if (shadow.getVisibility() == View.VISIBLE) {
                    shadow.setVisibility(View.GONE);
                }
            }

            @Override
            public void onLeaveTop() {
                if (shadow.getVisibility() != View.VISIBLE) {
                    shadow.setVisibility(View.VISIBLE);
                }
            }
        });

        Intent data = getIntent();
        // The path comes from the intent extra; if it is missing or cannot be loaded, loadPreview
        // reports false.
        boolean loadOk = preview.loadPreview(data.getStringExtra("cn.norvavio.note.edit.share.KPreviewView.filePath"));
        pendingShare = null;
        // finish() does not end onCreate, so the theming below still runs on an activity that is
        // closing.
        if (!loadOk) {
            finish();
        }
        startLoginActivity();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Stops any rendering still running for the preview when the screen goes away.
        preview.cancelRender();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the preview's rendering each time the screen comes back into view.
        preview.resumeRender();
    }
}
