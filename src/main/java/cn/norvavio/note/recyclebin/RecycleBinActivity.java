/*
 * Shows the notes held in a recycle bin as a paged, pull-to-refresh list and lets the user restore
 * them or delete them for good. Pages of 20 deleted notes come from
 * NoteServiceClient.readDeletedNotes. They are filtered, sorted newest first, then posted through
 * EventCenter to replace or extend the NoteListAdapter. A long press starts the adapter's
 * selection mode, which slides in a bottom panel whose restore and delete buttons act on the
 * selected notes; restoring needs sign-in. Each successful change, and each result from the
 * preview screen, ends in removeNotesFromList, which leaves selection mode and updates the
 * affected rows by note id.
 */
package cn.norvavio.note.recyclebin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.NoteService2;
import cn.norvavio.note.base.dialog.CustomDialog;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.recyclerview.EndlessListRecyclerView;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.base.recyclerview.SelectableAdapter;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.common.AnimationUtil;
import cn.norvavio.note.common.NetworkErrorTip;
import cn.norvavio.note.model.Note;
import cn.norvavio.note.model.NoteInfo;
import cn.norvavio.note.common.NoteDialogs;
import cn.norvavio.note.main.notelist.NoteListAdapter;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.preview.PreviewNoteActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Implements View.OnClickListener itself, so the back, more, restore and delete views all route to
 * the one onClick switch on view id.
 */
public class RecycleBinActivity extends BaseActivity implements View.OnClickListener {
    SwipeRefreshLayout swipeRefresh;
    EndlessListRecyclerView recyclerView;
    NoteListAdapter adapter;
    private View emptyView;
    private TextView titleView;
    private ImageView moreButton;
    private ImageView backButton;
    private View bottomPanel;
    private View restoreButton;
    private TextView restoreText;
    private View shiftDeleteButton;
    private TextView shiftDeleteText;
    private PopupWindow morePopup;
    /**
     * Sign-in state read in onCreate just before the first load. onActivityResult and a successful
     * restore compare it with the current state, and reload from offset 0 only when the user has
     * signed in since then.
     */
    boolean isLoggedIn = false;

    /**
     * In selection mode a tap only toggles the row. Otherwise it opens the note in the preview
     * screen with request code 105, whose result onActivityResult handles.
     */
    private LoadMoreListAdapter.OnItemClickListener itemClickListener = new LoadMoreListAdapter.OnItemClickListener(){

        @Override
        public void onItemClick(View view, int position) {
            if (adapter.isSelectionMode()) {
                adapter.toggleSelection(position);
            } else {
                Note note = (Note)adapter.getItem(position);
                PreviewNoteActivity.openNote(RecycleBinActivity.this, note, 105);
            }
        }
    };

    private LoadMoreListAdapter.OnItemLongClickListener itemLongClickListener = new LoadMoreListAdapter.OnItemLongClickListener(){

        @Override
        public void onItemLongClick(View view, int position) {
            // Positions outside the content range are ignored, so only real note rows can start a
            // selection.
            if (position < 0 || position >= adapter.getContentItemCount()) {
                return;
            }
            // A long press while already selecting does nothing; further rows are added by plain
            // taps.
            if (adapter.isSelectionMode()) {
                return;
            }
            // Selection mode is switched on before the toggle, so the pressed row becomes the
            // first selected item and the mode listener runs first.
            adapter.setSelectionMode(true);
            adapter.toggleSelection(position);
        }
    };

    NoteServiceClient noteServiceClient;
    /**
     * Offset of the next page, asked for when the list reaches its end. It is set only when a page
     * arrives, to that page's offset plus 20. For example, after the page at offset 20 arrives,
     * the next end-of-list load asks for offset 40.
     */
    int nextPageOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recyclebin_activity);

        noteServiceClient = NoteServiceClient.getInstance();

        View rootView = findViewById(R.id.root);
        ITheme.applyBackground(rootView);

        View shadow = findViewById(R.id.search_title_bar_shadow);
        shadow.setVisibility(ITheme.isDefaultTheme() ? View.VISIBLE : View.GONE);

        emptyView = findViewById(R.id.empty_view);
        TextView emptyText = (TextView)emptyView.findViewById(R.id.empty_text);
        emptyText.setText(R.string.recyclebin_empty);
        emptyText.setTextColor(ITheme.getColor(R.color.public_empty_text_color, ITheme.FillingColor.ten));
        ImageView emptyImage = (ImageView)emptyView.findViewById(R.id.empty_image);
        Drawable drawable = ITheme.getDrawable(R.drawable.note_list_empty_icon, ITheme.FillingColor.ten);
        emptyImage.setImageDrawable(drawable);

        backButton = (ImageView)findViewById(R.id.back);
        drawable = ITheme.getDrawable(R.drawable.public_back, ITheme.FillingColor.seven);
        backButton.setImageDrawable(drawable);
        backButton.setOnClickListener(this);

        moreButton = (ImageView)findViewById(R.id.more);
        drawable = ITheme.getDrawable(R.drawable.public_more_icon_black, ITheme.FillingColor.seven);
        moreButton.setImageDrawable(drawable);
        moreButton.setOnClickListener(this);

        titleView = (TextView)findViewById(R.id.note_recyclebin_text);
        titleView.setTextColor(ITheme.getColor(R.color.public_title_color, ITheme.TxtColor.one));

        View dividerLine = findViewById(R.id.divider_line);
        dividerLine.setBackgroundColor(ITheme.getColor(R.color.public_dividing_line_color, ITheme.FillingColor.three));

        bottomPanel = findViewById(R.id.bottom_panel);
        ITheme.applyBackground(bottomPanel);

        restoreButton = bottomPanel.findViewById(R.id.recyclebin_restore);
        restoreButton.setOnClickListener(this);

        restoreText = (TextView)bottomPanel.findViewById(R.id.recyclebin_restore_text);
        restoreText.setTextColor(ITheme.getColor(R.color.note_default_text_color, ITheme.TxtColor.one));
        drawable = ITheme.getDrawable(R.drawable.note_preview_restore, ITheme.FillingColor.six);
        restoreText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        
        shiftDeleteButton = bottomPanel.findViewById(R.id.recyclebin_shift_delete);
        shiftDeleteButton.setOnClickListener(this);

        shiftDeleteText = (TextView)bottomPanel.findViewById(R.id.recyclebin_shift_delete_text);
        shiftDeleteText.setTextColor(ITheme.getColor(R.color.note_default_text_color, ITheme.TxtColor.one));
        drawable = ITheme.getDrawable(R.drawable.note_preview_shift_delete, ITheme.FillingColor.six);
        shiftDeleteText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        // A pull always asks for offset 0, and a page at offset 0 replaces the whole adapter
        // content instead of appending.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDeletedNotes(0);
            }
        });
        swipeRefresh.setColorSchemeResources(R.color.public_color_swipe_refresh_layout_1,
                R.color.public_color_swipe_refresh_layout_2, R.color.public_color_swipe_refresh_layout_3,
                R.color.public_color_swipe_refresh_layout_4);

        recyclerView = (EndlessListRecyclerView) findViewById(R.id.recycler);
        // Reaching the end asks for nextPageOffset, so its value depends on the last page that was
        // delivered.
        recyclerView.setLoadMoreListener(new EndlessListRecyclerView.OnReachEndListener() {
            @Override
            public void onReachEnd() {
                loadDeletedNotes(nextPageOffset);
            }
        });

        adapter = new NoteListAdapter();
        adapter.setItemClickListener(itemClickListener);
        adapter.setItemLongClickListener(itemLongClickListener);
        adapter.setDataChangedListener(new LoadMoreListAdapter.OnDataChangedListener() {
            @Override
            public void onDataChanged(int itemCount) {
                // The empty placeholder shows only while the adapter reports zero items, for
                // example after every row has been restored or deleted.
                emptyView.setVisibility(itemCount == 0 ? View.VISIBLE : View.GONE);
            }
        });
        adapter.setSelectionListener(new SelectableAdapter.SelectionListener() {
            @Override
            public void onSelectionCountChanged(int count) {
                updateSelectionTitle(count);

                // The four restore and delete views are enabled only while at least one note is
                // selected. A count of 0 disables all four, so their clicks cannot fire with
                // nothing chosen.
                boolean enabled = count > 0;
                restoreButton.setEnabled(enabled);
                restoreText.setEnabled(enabled);
                shiftDeleteButton.setEnabled(enabled);
                shiftDeleteText.setEnabled(enabled);
            }

            @Override
            public void onSelectionModeChanged(boolean selectionMode) {
                View bottomPanel = RecycleBinActivity.this.bottomPanel;
                // The panel's measured height is passed as the size for the show or hide
                // animation, so the panel must already have been measured by layout.
                float maxHeight = bottomPanel.getMeasuredHeight();

                if (selectionMode) {
                    AnimationUtil.animateHeight(bottomPanel, maxHeight, true);
                    // On entry the title shows the current count at once, instead of waiting for
                    // the next count change.
                    updateSelectionTitle(adapter.getSelectedCount());
                } else {
                    AnimationUtil.animateHeight(bottomPanel, maxHeight, false);
                    resetTitle();
                }
                // The more button is hidden while selecting and shown again when selection ends.
                AnimationUtil.animateVisibility(moreButton, !selectionMode);
            }
        });
        recyclerView.setAdapter(adapter);

        // load data
        isLoggedIn = NoteService2.isSignedIn();
        // The first load goes through refreshList, so the spinner shows and page 0 is requested
        // after a short delay instead of directly in onCreate.
        refreshList();
    }

    /**
     * Always true here. updateBottomPanel therefore only animates the back button when it is
     * currently not visible.
     */
    protected boolean shouldShowBackButton() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the preview opened by a tap, request code 105, are handled. An empty
        // note id stops the handling before any list change.
        if (requestCode == 105 && resultCode == RESULT_OK) {
            String noteId = data.getStringExtra("key_note_id");
            if (TextUtils.isEmpty(noteId)) {
                return;
            }
            String action = data.getStringExtra("key_action");
            removeNotesFromList(Collections.singletonList(noteId), action);
            // A sign-in made from the preview screen triggers a full reload. Without it, the list
            // would keep rows loaded while signed out.
            if (NoteService2.isSignedIn() && !isLoggedIn) {
                refreshList();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, and closes the screen only when no selection is
        // active.
        if (adapter.isSelectionMode()) {
            adapter.setSelectionMode(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            // The on-screen back arrow behaves like the system back key: the first press only ends
            // the selection.
            if (adapter.isSelectionMode()) {
                adapter.setSelectionMode(false);
                return;
            }
            onBackPressed();
            break;
        case R.id.more:
            // The popup is shown below the more button, shifted down by the more_y_off dimension.
            int y_off = getResources().getDimensionPixelOffset(R.dimen.more_y_off);
            PopupWindow popup = buildMorePopup(v.getContext());
            popup.showAsDropDown(v, 0, y_off);
            break;
        case R.id.recyclebin_restore:
            // Restore and delete act only in selection mode with a non-empty selection. The
            // disabled state set by the selection listener already blocks most of these cases.
            if (!adapter.isSelectionMode()) {
                return;
            }
            if (adapter.getSelectedCount() == 0) {
                return;
            }
            restoreSelected(adapter.getSelectedItems());
            break;
        case R.id.recyclebin_shift_delete:
            if (!adapter.isSelectionMode()) {
                return;
            }
            if (adapter.getSelectedCount() == 0) {
                return;
            }
            shiftDeleteSelected(adapter.getSelectedItems());
            break;
        }
    }

    /**
     * Builds the popup once and keeps it in morePopup. Each later call reuses it and only
     * refreshes its theme colours and enabled state.
     */
    private PopupWindow buildMorePopup(Context context) {
        if (morePopup == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View popupView = inflater.inflate(R.layout.recyclebin_more_popup, null);

            popupView.findViewById(R.id.clean_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is dismissed before the confirmation dialog opens, so the two are
                    // never shown together.
                    morePopup.dismiss();
                    emptyRecycleBin();
                }
            });

            morePopup = NoteDialogs.createDropDownPopup(popupView, this);
        }
        View popup = morePopup.getContentView();
        View cleanBtn = popup.findViewById(R.id.clean_layout);
        // Emptying the bin is offered only while the adapter holds at least one note row.
        boolean enabled = adapter.getContentItemCount() > 0;
        cleanBtn.setEnabled(enabled);

        Drawable drawable = ITheme.getDrawable(R.drawable.public_more_popup_bg, ITheme.FillingColor.twelve);
        popup.setBackgroundDrawable(drawable);

        ImageView cleanIcon = (ImageView) popup.findViewById(R.id.recyclebin_clean_icon);
        drawable = ITheme.getDrawable(R.drawable.ic_note_preview_shift_delete, ITheme.TxtColor.one);
        cleanIcon.setImageDrawable(drawable);
        cleanIcon.setEnabled(enabled);
        // The disabled icon uses integer alpha 255 * 30 / 100, which is 76 of 255, to match the
        // 0.3f alpha set on the text below.
        cleanIcon.setAlpha(enabled ? 255 : 255 * 30 / 100);

        TextView cleanText = (TextView) popup.findViewById(R.id.recyclebin_clean_text);
        int color = ITheme.getColor(R.color.more_popup_text_color, ITheme.TxtColor.one);
        cleanText.setTextColor(color);
        cleanText.setAlpha(enabled ? 1.0f : 0.3f);
        cleanText.setEnabled(enabled);
        return morePopup;
    }

    /**
     * Despite its name, this shows or hides the back button to match shouldShowBackButton. It
     * animates only when the current visibility differs, so repeated calls do not replay the
     * animation.
     */
    private void updateBottomPanel() {
        boolean show = shouldShowBackButton();
        int visibility = show ? View.VISIBLE : View.GONE;
        if (visibility == backButton.getVisibility()) {
            return;
        }
        AnimationUtil.animateVisibility(backButton, show);
    }

    private void updateSelectionTitle(int selectedCount) {
        updateBottomPanel();
        Resources res = getResources();
        // The public_select_count string gets the count through String.format; for example, 3
        // selected notes fill the string's placeholder with 3.
        String msg = String.format(res.getString(R.string.public_select_count), selectedCount);
        titleView.setText(msg);
    }

    private void resetTitle() {
        updateBottomPanel();
        titleView.setText(R.string.recyclebin);
    }

    /**
     * Asks for confirmation, then deletes every note in the bin on the server. The cancel button
     * has an empty handler, and touches outside do not close the dialog.
     */
    private void emptyRecycleBin() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setMessageRes(R.string.empty_recyclebin_msg);
        dialog.setPositiveButtonById(R.string.action_empty_recyclebin, R.color.phone_public_dialog_highlight_color,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                noteServiceClient.shiftDeleteAllNotes(new NoteServiceClient.ClientCallbackAdapter<Boolean>() {
                    @Override
                    public void onDeliverData(Boolean aBoolean) {
                        super.onDeliverData(aBoolean);
                        // A false result leaves the list as it is; only true removes rows.
                        if (!aBoolean) {
                            return;
                        }
                        // All rows currently loaded in the adapter are collected by id and removed
                        // as shift-deleted. Pages not yet loaded have no rows to update.
                        List<Note> notes = new ArrayList<>(adapter.getContentItemCount());
                        adapter.copyItemsTo(notes);

                        List<String> ids = new ArrayList<>(notes.size());
                        for (Note note : notes) {
                            ids.add(note.getInfo().getId());
                        }
                        removeNotesFromList(ids, "action_shift_delete_note");
                        Statistics.recordEvent("recycle_home_deleteall");
                    }

                    @Override
                    public void onError(int errCode, String errorMsg) {
                        super.onError(errCode, errorMsg);
                        // With no server message a generic network tip is shown; otherwise the
                        // server text is shown as a toast.
                        if (TextUtils.isEmpty(errorMsg)) {
                            NetworkErrorTip.show();
                        } else {
                            ToastUtil.showToast(errorMsg);
                        }
                    }
                });
            }
        });
        dialog.setNegativeButtonById(R.string.public_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Opens the recycle bin for a result, so the fragment receives its own onActivityResult with
     * reqCode.
     */
    public static void start(Fragment fragment, int reqCode) {
        Intent i = new Intent(fragment.getContext(), RecycleBinActivity.class);
        fragment.startActivityForResult(i, reqCode);
    }

    /**
     * Waits 50 ms through EventCenter, then turns on the refresh spinner and loads page 0. Both
     * onCreate and the sign-in checks use it.
     */
    final void refreshList() {
        EventCenter.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                loadDeletedNotes(0);
            }
        }, 50);
    }

    /**
     * Collects the ids of the given notes and asks the service to restore them. Success removes
     * all those ids from the list. An error may still remove the ids the service delivered before
     * the error.
     */
    private void restoreNotes(final List<Note> notes) {
        final List<String> ids = new ArrayList<>(notes.size());
        for (Note note : notes) {
            ids.add(note.getInfo().getId());
        }
        noteServiceClient.restoreNotes(ids, new NoteServiceClient.ClientCallbackAdapter<List<String>>() {
            // Holds the id list passed to onDeliverData so that onError can act on it. It stays
            // null when no data was delivered first.
            private List<String> deliveredIds;

            @Override
            public void onDeliverData(List<String> idList) {
                super.onDeliverData(idList);
                deliveredIds = idList;
            }

            @Override
            public void onError(final int errCode, String errorMsg) {
                super.onError(errCode, errorMsg);
                EventCenter.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // Codes 1003 and 1004 both remove any delivered ids as shift-deleted and
                        // show the note_shift_deleted toast. All other codes return early after a
                        // network toast.
                        if (errCode != 1003) {
                            if (errCode != 1004) {
                                // The message depends on connectivity at the time of the error:
                                // public_network_timeout when connected, public_network_invalid
                                // when not.
                                int msgId = NetworkUtil.isConnectedToNetwork(AppBase.getInstance()) ?
                                        R.string.public_network_timeout : R.string.public_network_invalid;
                                ToastUtil.showToast(msgId);
                                return;
                            }

                            if (deliveredIds != null && deliveredIds.size() != 0) {
                                removeNotesFromList(deliveredIds, "action_shift_delete_note");
                            }
                        } else {
                            if (deliveredIds != null && deliveredIds.size() != 0) {
                                removeNotesFromList(deliveredIds, "action_shift_delete_note");
                            }
                        }
                        ToastUtil.showToast(R.string.note_shift_deleted);
                    }
                });
            }

            @Override
            public void onSuccess() {
                super.onSuccess();
                // The list update runs on the UI thread, since the callback may arrive on another
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeNotesFromList(ids, "action_restore_note");
                        // If the user signed in after the screen opened, the list is reloaded
                        // after 1000 ms, to show the notes of the signed-in account.
                        if (NoteService2.isSignedIn() && !isLoggedIn) {
                            EventCenter.getInstance().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    refreshList();
                                }
                            }, 1000);
                        }
                        Statistics.recordEvent("recycle_home_recovery");
                    }
                });
            }
        });
    }

    /**
     * Leaves selection mode, then, after a delay, calls validateViewType on the adapter position
     * of each id found. A null or empty id list returns before selection mode is touched.
     */
    private void removeNotesFromList(final List<String> ids, final String action) {
        if (ids == null || ids.size() == 0) {
            return;
        }
        // The row work waits 200 ms when selection mode was active, so it follows the mode change
        // and panel animation started on the next line. Otherwise it runs with no delay.
        int delay = adapter.isSelectionMode() ? 200 : 0;
        adapter.setSelectionMode(false);
        EventCenter.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A single probe note is reused for every id. Only its info id changes per loop,
                // and indexOf2 returns a negative position for ids not in the adapter, which are
                // skipped.
                Note note = new Note();
                NoteInfo info = new NoteInfo();
                note.setInfo(info);
                for (String id : ids) {
                    info.setId(id);
                    int pos = adapter.indexOf2(note);
                    if (pos >= 0) {
                        adapter.validateViewType(pos);
                    }
                }
                // Only restores show the recovered toast; shift-delete callers show their own
                // messages or none.
                if ("action_restore_note".equalsIgnoreCase(action)) {
                    ToastUtil.showToast(R.string.msg_note_recovered);
                }
            }
        }, delay);
    }

    /**
     * Signed-in users restore at once. Others first get a dialog whose login button signs in and
     * restores only if sign-in succeeded, else shows note_restore_login_fail.
     */
    private void restoreSelected(final List<Note> notes) {
        if (notes.size() == 0) {
            return;
        }
        if (noteServiceClient.isSignIn()) {
            restoreNotes(notes);
        } else {
            CustomDialog dialog = new CustomDialog(this);
            dialog.setMessageRes(R.string.note_login_to_restore);
            dialog.setPositiveButtonById(R.string.action_login, R.color.colorAccent, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NoteService2.login(RecycleBinActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            if (NoteService2.isSignedIn()) {
                                restoreNotes(notes);
                            } else {
                                ToastUtil.showToast(R.string.note_restore_login_fail);
                            }
                        }
                    });
                }
            });
            dialog.setNegativeButtonById(R.string.public_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Confirms, then asks the service to delete the selected notes for good. The ids are collected
     * only after the user confirms.
     */
    private void shiftDeleteSelected(final List<Note> notes) {
        if (notes.size() == 0) {
            return;
        }
        CustomDialog dialog = new CustomDialog(this);
        dialog.setMessageRes(R.string.note_shift_delete_msg);
        dialog.setPositiveButtonById(R.string.note_eidt_delete, R.color.phone_public_dialog_highlight_color,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final List<String> ids = new ArrayList<>(notes.size());
                for (Note note : notes) {
                    ids.add(note.getInfo().getId());
                }
                noteServiceClient.shiftDeleteNotes(ids, new NoteServiceClient.ClientCallbackAdapter<Boolean>() {
                    @Override
                    public void onError(int errCode, String errorMsg) {
                        super.onError(errCode, errorMsg);
                        if (TextUtils.isEmpty(errorMsg)) {
                            NetworkErrorTip.show();
                        } else {
                            ToastUtil.showToast(errorMsg);
                        }
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        // On success the statistic is recorded and the rows are removed on the UI
                        // thread. Errors leave the list and the selection unchanged.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Statistics.recordEvent("recycle_home_delete");
                                removeNotesFromList(ids, "action_shift_delete_note");
                            }
                        });
                    }
                });
            }
        });
        dialog.setNegativeButtonById(R.string.public_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Requests 20 deleted notes starting at offset. The filtering and sorting run in the callback,
     * while the adapter and view changes are posted through EventCenter.
     */
    private void loadDeletedNotes(final int offset) {
        noteServiceClient.readDeletedNotes(offset, 20, new NoteServiceClient.ClientCallbackAdapter<List<Note>>() {
            @Override
            public void onDeliverData(List<Note> notes) {
                // Notes with neither title nor summary are dropped before sorting and never
                // appear in the list; as in the note list, a summary stands for an empty title.
                Iterator<Note> it = notes.iterator();
                while (it.hasNext()) {
                    Note note = it.next();
                    if (TextUtils.isEmpty(note.getInfo().getTitle()) && TextUtils.isEmpty(note.getInfo().getSummary())) {
                        it.remove();
                    }
                }
                // Sorts by modified time, newest first. For example, notes with times 100 and 200
                // come out as 200 then 100, and equal times keep no set order between them.
                Collections.sort(notes, new Comparator<Note>() {
                    @Override
                    public int compare(Note lhs, Note rhs) {
                        long ts1 = lhs.getInfo().getModifiedTime();
                        long ts2 = rhs.getInfo().getModifiedTime();
                        if (ts1 < ts2) {
                            return 1;
                        } else if (ts1 > ts2) {
                            return -1;
                        } else {
                            return 0;
                        }
                    }
                });
                EventCenter.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // The next offset moves forward by the page size of 20 whatever the count
                        // the service returned, and before dropped notes are counted. For
                        // example, a first page with 20 rows, 3 of them without text, still sets
                        // the next offset to 20, not 17.
                        nextPageOffset = offset + 20;
                        // Offset 0 means a fresh load or a refresh, which replaces the rows. Any
                        // other offset appends to the rows already shown.
                        boolean setData = offset == 0;
                        // The spinner and the end-of-list loading state are both reset before the
                        // data is applied, so another load can start.
                        swipeRefresh.setRefreshing(false);
                        recyclerView.resetLoadingState();
                        for (Note note : notes) {
                            // Every delivered note has its star cleared before it reaches the
                            // adapter, so rows show dates.
                            note.getDetail().setStar(0);
                        }
                        if (setData) {
                            // the first page replaces the list and keeps pull-to-refresh on
                            swipeRefresh.setEnabled(true);
                            adapter.replaceAll(notes);
                        } else {
                            // Appended pages are sorted only among themselves, so order across
                            // page boundaries follows the service's paging.
                            adapter.addAll(notes);
                        }
                    }
                });
            }

            @Override
            public void onError(int errCode, final String errorMsg) {
                super.onError(errCode, errorMsg);
                // On error the spinner and loading state are also reset, and nextPageOffset is
                // left as it was, so the next end-of-list load asks for the same page again.
                EventCenter.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        recyclerView.resetLoadingState();
                        if (TextUtils.isEmpty(errorMsg)) {
                            NetworkErrorTip.show();
                        } else {
                            ToastUtil.showToast(errorMsg);
                        }
                    }
                });
            }
        });
    }
}
