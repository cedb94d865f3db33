/*
 * Shows full-screen pages of pictures from paths passed in intent extras, with a page counter and
 * a save button. onCreate creates the listener list, reads the extras and then builds the pager,
 * because the adapter needs the paths, index and margins. Page selections from the adapter update
 * currentIndex and the counter and are passed on to registered PhotoActionListeners. Save clicks,
 * a granted storage-permission result and back presses are forwarded to those listeners with the
 * current index.
 */
package cn.norvavio.note.edit.ui.pic.photoview;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.permission.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

public class PhotoViewActivity extends BaseActivity implements View.OnClickListener,
        PhotoPagerAdapter.PageSelectListener{
    private String folderPath;
    private List<String> picPaths;
    private int currentIndex;
    private PhotoPagerAdapter adapter;
    private List<PhotoActionListener> listeners;
    private FrameLayout saveView;
    private FrameLayout numLayout;
    private CustViewPager pager;
    private TextView pageNumText;
    private int marginLeft;
    private int marginTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.note_edit_photo_view);
        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));
        // This order matters: listeners must exist before anything can be added, and the extras
        // must be read before initViews builds the adapter.
        initListeners();
        readArguments(getIntent().getExtras());
        initViews();
    }

    private void initListeners() {
        listeners = new ArrayList<PhotoActionListener>();
    }

    private void initViews() {
        pager = findViewById(R.id.edit_note_edit_photo_view_pager);
        pageNumText = findViewById(R.id.note_edit_photo_view_num);
        saveView = findViewById(R.id.note_edit_photo_view_save);
        numLayout = findViewById(R.id.note_edit_photo_view_num_layout);
        saveView.setOnClickListener(this);
        // The top margin given to the fragments is MARGIN_TOP plus the title bar height dimension.
        int lightStatusbarHeight = getResources().
                getDimensionPixelSize(R.dimen.note_edit_title_bar_height);
        adapter = new PhotoPagerAdapter(getSupportFragmentManager(), folderPath, picPaths, marginLeft, marginTop + lightStatusbarHeight, currentIndex);
        float density = getResources().getDisplayMetrics().density;
        // Gives 20 dp between pages. Example: density 3 comes to 60 px.
        int margin = (int) (20 * density);
        pager.setPageMargin(margin);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentIndex);
        // setListener calls onPageSelected at once, so pageNumText, already looked up above, shows
        // the starting count.
        adapter.setListener(this);
        pager.addOnPageChangeListener(adapter.new PageChangeListener());
    }

    private void readArguments(Bundle arguments) {
        picPaths = new ArrayList<String>();
        // Copies the extra into a new list owned by the activity.
        picPaths.addAll(arguments.getStringArrayList("ALL_PIC"));
        // Bundle.getInt returns 0 for a missing key, so this and the two margins default to 0.
        currentIndex = arguments.getInt("CURRENT_INDEX");
        folderPath = arguments.getString("FOLD_FILE_PATH");
        marginLeft = arguments.getInt("MARGIN_LEFT");
        marginTop = arguments.getInt("MARGIN_TOP");

    }

    public void setBackgroundTransparent() {
        // Color value 0 is fully transparent.
        findViewById(R.id.root).setBackgroundColor(0);
    }

    public void hideNumLayout() {
        numLayout.setVisibility(View.GONE);
    }

    public void hideSaveView() {
        saveView.setVisibility(View.GONE);
    }

    public void setBackgroundBlack() {
        findViewById(R.id.root).setBackgroundColor(Color.BLACK);
    }

    public void showNumLayout(){
        numLayout.setVisibility(View.VISIBLE);
    }

    public void showSaveView(){
        saveView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageSelected(int index, int count) {
        currentIndex = index;
        // Shown 1-based. Example: index 2 of 5 displays "3/5".
        pageNumText.setText("" + (index + 1) + "/" + count);
        if (listeners == null)
            return;
        for (PhotoActionListener l : listeners) {
            l.onPageChanged(index);
        }
    }

    public void setCallback(PhotoActionListener listener) {
        if (listeners != null) {
            // Duplicates are not checked, so a listener added twice receives every event twice.
            listeners.add(listener);
        }
    }

    public void removeListener(PhotoActionListener listener) {
        // Removes a single occurrence.
        if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public interface PhotoActionListener {
        void onBack(int index);

        void onSave(int index);

        void onPageChanged(int index);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish to turn off the closing animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a permission-confirmation result counts. A status of 0, the value of
        // PackageManager.PERMISSION_GRANTED, for WRITE_EXTERNAL_STORAGE repeats the save for the
        // current page. A missing status defaults to -1 and is ignored.
        if (PermissionHelper.isPermissionConfirmRequest(data)) {
            String permission = data.getStringExtra("KEY_PERMISSION");
            int grantStatus = data.getIntExtra("KEY_PERMISSION_GRANT_STATUS", -1);
            if (grantStatus == 0
                    && "android.permission.WRITE_EXTERNAL_STORAGE"
                    .equals(permission)) {
                if (listeners == null)
                    return;

                for (PhotoActionListener l : listeners) {
                    l.onSave(currentIndex);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The list is created in onCreate, so this direct finish runs only if it is null.
        // Otherwise closing is left to the listeners.
        if (listeners == null) {
            finish();
            return;
        }
        for (PhotoActionListener l : listeners) {
            l.onBack(currentIndex);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.note_edit_photo_view_save) {
            if (listeners == null)
                return;
            for (PhotoActionListener l : listeners) {
                l.onSave(currentIndex);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the adapter, so later page events are not delivered here.
        adapter.setListener(null);
    }
}
