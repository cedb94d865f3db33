/*
 * Drives a panel area under the editor's bottom toolbar that shows either a picture picker or a
 * formatting panel, placed by a CoordinatorLayout top margin and height. init must run first: it
 * stores the host editor and root view, looks up both child panels, wires picture clicks and
 * registers an activity lifecycle listener. showPanel places and reveals the root view and picks
 * which child is visible, while setPanelLayout moves it only while it is shown. hide and
 * scheduleHide share one runnable posted on EventCenter, so showPanel or hide cancel a pending
 * delayed hide. Picture taps go to the camera, the gallery, or insertion of the chosen image
 * inside a restore transaction.
 */
package cn.norvavio.note.edit.ui.tool;

import android.app.Activity;
import android.net.Uri;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import android.view.View;
import android.widget.AdapterView;

import cn.norvavio.note.base.ActivityLifecycleAdapter;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.permission.PermissionHelper;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.ImageUtil;
import cn.norvavio.note.res.IdRes;
import cn.norvavio.note.core.KNoteRestoreManager;
import cn.norvavio.note.edit.NoteEditView2;
import cn.norvavio.note.edit.ui.pic.select.PicSelector;
import cn.norvavio.note.edit.ui.pic.select.PictureAdapter;
import cn.norvavio.note.edit.ui.pic.select.PicturePanel;
import cn.norvavio.note.edit.ui.tool.format.BottomFormatPanel;
import cn.norvavio.note.edit.util.FileUtils;

/**
 * 底部ToolBar弹出的Panel
 * 1. 目前包括两种panel picture和 format
 * 2. 另外包括了键盘弹出/隐藏引起的Panel位置变化
 */
public class BottomPanelController {

    private NoteEditView2 host;
    private View rootView;
    private PicturePanel picturePanel;
    private BottomFormatPanel formatPanel;
    private LifecycleListener lifecycleListener;



    /**
     * Receives lifecycle events for every activity in the app and acts only on the destruction of
     * the activity that hosts the panel: it unregisters itself and stops picture loading.
     */
    private static class LifecycleListener extends ActivityLifecycleAdapter {
        BottomPanelController owner;

        LifecycleListener(BottomPanelController owner) {
            this.owner = owner;
        }


        @Override
        public void onActivityDestroyed(Activity activity) {
            // The callback is registered on the application, so comparing against the root view's
            // context filters out other activities.
            if (activity != owner.rootView.getContext()) return;
            AppBase.getInstance().unregisterActivityLifecycleCallbacks(owner.lifecycleListener);
            if (owner != null) {
                owner.picturePanel.stopLoading();
            }
        }
    }

    /**
     * Cancels any delayed hide still queued by scheduleHide, then hides the whole panel area.
     */
    public void hide() {
        EventCenter.getInstance().removeCallbacks(hideRunnable);
        rootView.setVisibility(View.GONE);
    }

    /**
     * Only moves the panel while it is visible; a hidden panel gets its position when showPanel
     * runs. New params replace the old ones (full width, the given height, top margin panelTop),
     * and the layout request is posted so it runs on a later turn of the view's message loop.
     */
    public void setPanelLayout(final int panelTop, final int height) {
        if (rootView.getVisibility() != View.VISIBLE) {
            return;
        }

        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams.topMargin = panelTop;
        rootView.setLayoutParams(layoutParams);
        rootView.post(new Runnable() {
            @Override
            public void run() {
                rootView.requestLayout();
            }
        });
    }

    /**
     * which is 1 for the picture panel and 2 for the format panel; any other value only reveals
     * the container and leaves the children as they were. Removing hideRunnable first keeps a
     * scheduleHide issued just before (1000 ms) from hiding the panel that is being shown. When
     * already visible, the position is not changed here; setPanelLayout does that.
     */
    public void showPanel(int which, final int panelTop, final int height) {

        //1. setPositionAndShow
        EventCenter.getInstance().removeCallbacks(hideRunnable);

        if (rootView.getVisibility() != View.VISIBLE) {
            CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, height);
            layoutParams.topMargin = panelTop;
            rootView.setLayoutParams(layoutParams);
            rootView.setVisibility(View.VISIBLE);
        }

        //2. show targetPanel (1: picture, 2: format)
        if (which == 1) {
            picturePanel.startLoading();
            picturePanel.setVisibility(View.VISIBLE);
            formatPanel.setVisibility(View.GONE);
        } else if (which == 2) {
            // The editor is bound each time the format panel opens, so it reflects the current
            // editor state.
            formatPanel.bindEditor(host);
            formatPanel.setVisibility(View.VISIBLE);
            picturePanel.setVisibility(View.GONE);
        }
    }



    /**
     * Must be called before any other method, since every other method uses the fields set here.
     * The lifecycle listener registered here is removed when the host activity is destroyed.
     */
    public void init(NoteEditView2 host, View rootView) {
        this.host = host;
        this.rootView = rootView;

        this.picturePanel = (PicturePanel) rootView.findViewById(IdRes.bottom_picture);
        this.picturePanel.setOnItemClickListener(pictureItemClickListener);
        this.formatPanel = (BottomFormatPanel) rootView.findViewById(IdRes.bottom_format);

        lifecycleListener = new LifecycleListener(this);
        AppBase.getInstance().registerActivityLifecycleCallbacks(lifecycleListener);
    }

    /**
     * Tries the pick-image intent first and falls back to the get-content intent, both with
     * request code 1, so the result reaches the host activity under that code. If both fail to
     * start, nothing happens.
     */
    public void openGallery() {
        Activity act = (Activity) host.getContext();
        try {
            act.startActivityForResult(ImageUtil.createPickImageIntent(), 1);
        } catch (Throwable e) {
            try {
                act.startActivityForResult(ImageUtil.createGetContentIntent(), 1);
            } catch (Throwable t) {
                // neither picker could be started
            }
        }
    }

    /**
     * Hides after 1000 ms unless showPanel or hide removes the runnable first.
     */
    public void scheduleHide() {
        EventCenter.getInstance().postDelayed(hideRunnable, 1000);
    }

    /**
     * The adapter returns -1 for an item to ignore, -2 for the camera entry and -3 for the gallery
     * entry. Any other value is an image id: its Uri is turned into a file path, and the image is
     * scaled into the note between beginTransaction and commitTransaction, so the restore manager
     * records the insertion as one PIC transaction.
     */
    AdapterView.OnItemClickListener pictureItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            long item = PictureAdapter.getCursorItemId(parent, position);
            if (item == -1) return;
            if (item == -2) {
                openCamera();
            } else if (item == -3) {
                openGallery();
            } else {
                Uri uri = PictureAdapter.getImageUri(item);
                String path = ImageUtil.getPathFromUri(host.getContext(), uri);

                host.getNote().getRestoreManager().beginTransaction(KNoteRestoreManager.KRestoreType.PIC);
                FileUtils.scaleImage(
                        host.getNote(),
                        path,
                        host.getContext());
                host.getNote().getRestoreManager().commitTransaction();
                Statistics.recordEventWithValue("note_edit_insert_picture", "galley");
            }
        }
    };

    /**
     * Launches the camera only when the permission helper reports the camera permission as
     * granted; when it returns false, this call launches nothing.
     */
    public void openCamera() {
        final String perm = "android.permission.CAMERA";
            boolean success = PermissionHelper.checkOrRequestPermission(
                    (Activity) rootView.getContext(),
                    perm,
                    true);
            if (success) {
                PicSelector.launchCamera((Activity) host.getContext());
            }

    }

    /**
     * One shared instance, because removeCallbacks only cancels a posting of the same Runnable
     * object.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Rebinds only a visible format panel; a hidden one is bound again when showPanel(2) opens it.
     */
    public void refreshFormatPanel() {
        if (formatPanel.getVisibility() == View.VISIBLE) {
            formatPanel.bindEditor(host);
        }
    }
}
