/*
 * Shows the theme list and rebuilds it on every resume and pull-to-refresh. Loading runs as a
 * chain: loadThemes seeds a list with a synthetic default theme, and LocalThemesCallback appends
 * the stored themes. ThemeListRefresher then calls loadRemoteThemes, which merges online themes
 * into that same list. Each merge writes back newer theme versions, sorts the list and replaces
 * the adapter's contents. Long-pressing any entry other than the default opens ThemeDescActivity.
 */
package cn.norvavio.note.theme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.CommonTitleBar;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.recyclerview.BaseListRecyclerView;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ThemeActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BaseListRecyclerView recyclerView;

    /**
     * Package-visible so ThemeListRefresher can push the local themes into it.
     */
    ThemeListAdapter adapter;
    private NoteServiceClient noteClient;

    private ThemeManager2 themeRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.theme_activity);

        noteClient = NoteServiceClient.getInstance();
        themeRepository = ThemeManager2.getInstance();

        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.public_color_swipe_refresh_layout_1, R.color.public_color_swipe_refresh_layout_2,
                R.color.public_color_swipe_refresh_layout_3, R.color.public_color_swipe_refresh_layout_4);
        // A pull-to-refresh restarts the whole loading chain; the spinner is stopped in the
        // online-load callback.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadThemes();
            }
        });

        this.recyclerView = findViewById(R.id.recycler);
        adapter = new ThemeListAdapter(this, recyclerView);
        adapter.setItemClickListener(itemClickListener);
        // The download listener registered here is released in onDestroy.
        adapter.registerDownloadListener();

        recyclerView.setAdapter(adapter);

        applyTheme();

        // Set at the end of onCreate so that the first loadRemoteThemes call turns the refresh
        // spinner on by code.
        this.firstLoad = true;
    }

    // Shows the refresh indicator only on the first remote load
    private boolean firstLoad;

    private void applyTheme() {
        ITheme.applyBackground(findViewById(R.id.root));

        TextView titleTextView = findViewById(R.id.title_text);
        titleTextView.setTextColor(
                ITheme.getTxtColor(R.color.public_title_color, ITheme.TxtColor.one));
        View titleShadowView = findViewById(R.id.title_shadow);
        titleShadowView.setVisibility(
                ITheme.isDefaultTheme() ? View.VISIBLE : View.GONE);

        backButton.setImageDrawable(
                ITheme.getFillingDrawable(R.drawable.public_back, ITheme.FillingColor.seven));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    /**
     * Each call starts from a fresh list whose first entry is the default theme, so repeated
     * resumes rebuild the list instead of appending to the old one.
     */
    private void loadThemes() {
        List<ThemeInfo> list = new ArrayList<>();
        list.add(createDefaultTheme());

        loadLocalThemes(list);
    }

    /**
     * Builds a synthetic entry for the built-in theme. It is marked active (1) only when
     * ThemeManager reports no active theme, otherwise 0.
     */
    private ThemeInfo createDefaultTheme() {
        ThemeInfo activeTheme = ThemeManager.getInstance().getActiveTheme();

        ThemeInfo defaultTheme = new ThemeInfo();
        defaultTheme.setId("theme_default_id");
        defaultTheme.setRemarks("");
        defaultTheme.setCategory("");
        defaultTheme.setActive(activeTheme == null ? 1 : 0);

        return defaultTheme;
    }

    private void loadLocalThemes(final List<ThemeInfo> list) {
        noteClient.readLocalThemes(new LocalThemesCallback(this, list));
    }

    /**
     * Package-visible because ThemeListRefresher calls it with the list that already holds the
     * default and local themes. The value returned by loadOnlineThemes is merged right away, and
     * the callback's result is merged again when it arrives, so the adapter contents can be
     * replaced twice.
     */
    void loadRemoteThemes(final List<ThemeInfo> list) {
        if (firstLoad) {
            swipeRefreshLayout.setRefreshing(true);
            firstLoad = false;
        }

        List<ThemeInfo> onlineThemes = themeRepository.loadOnlineThemes(new Callback<List<ThemeInfo>>() {

            @Override
            public void onResult(List<ThemeInfo> loadedThemes) {
                // The spinner is stopped on every callback, even when loadedThemes is null and
                // nothing is merged.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                if (loadedThemes == null) {
                    return;
                }

                mergeThemes(list, loadedThemes);
            }
        });

        mergeThemes(list, onlineThemes);
    }

    /**
     * For each loaded theme, indexOf uses ThemeInfo.equals to find a matching entry. A match with
     * a higher themeVersion (say 3 against 2) is copied into the existing object and saved through
     * createOrUpdateTheme. An equal or lower version leaves the existing entry untouched.
     */
    private void mergeThemes(List<ThemeInfo> current, List<ThemeInfo> loaded) {
        for (ThemeInfo loadedTheme : loaded) {
            int i = current.indexOf(loadedTheme);
            if (i >= 0) {
                ThemeInfo currentTheme = current.get(i);
                if (loadedTheme.getThemeVersion() > currentTheme.getThemeVersion()) {
                    currentTheme.copyFrom(loadedTheme, false, false);
                    noteClient.createOrUpdateTheme(currentTheme, new NoteServiceClient.ClientCallbackAdapter<Void>());
                }
            } else {
                // A theme not yet in the list is added only when its channel is empty or contains
                // the fixed channel string; any other channel is skipped.
                String channel = loadedTheme.getChannel();
                if (!TextUtils.isEmpty(channel) && !channel.contains("cn00569")) {
                    continue;
                }

                current.add(loadedTheme);
            }
        }

        // After merging, the list is sorted again and handed to the adapter in full.
        sortThemes(current);
        this.adapter.replaceAll(current);
    }

    /**
     * Sorts in place. The entry whose id is the same string constant used in createDefaultTheme
     * goes after the others, and the rest are ordered newest modifyTime first, so times 9, 5, 7
     * become 9, 7, 5. An empty list returns at once.
     */
    final void sortThemes(List<ThemeInfo> themes) {
        if (themes.isEmpty()) {
            return;
        }

        Collections.sort(themes, new Comparator<ThemeInfo>() {
            @Override
            public int compare(ThemeInfo arg0, ThemeInfo arg1) {
                if (arg0.getId() == "theme_default_id") {
                    return 1;
                } else if (arg1.getId() == "theme_default_id") {
                    return -1;
                } else {
                    if (arg0.getModifyTime() == arg1.getModifyTime()) {
                        return 0;
                    } else if (arg0.getModifyTime() > arg1.getModifyTime()) {
                        return -1;
                    } else if (arg0.getModifyTime() < arg1.getModifyTime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });
    }

    /**
     * Handles long presses on list items. The default entry has no detail page, so only other
     * themes open ThemeDescActivity and record the preview statistic.
     */
    private LoadMoreListAdapter.OnItemLongClickListener itemClickListener
            = new LoadMoreListAdapter.OnItemLongClickListener() {

        @Override
        public void onItemLongClick(View view, int position) {
            ThemeInfo theme = (ThemeInfo) adapter.getItem(position);
            if (!TextUtils.equals(theme.getId(), "theme_default_id")) {
                ThemeDescActivity.start(view.getContext(), theme);
                Statistics.recordEvent("theme_preview");
            }
        }

    };

    /**
     * Each resume rebuilds the list from scratch, including the first resume right after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadThemes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        adapter.unregisterDownloadListener();
    }

    /**
     * Called on a theme change: re-tints the title area, refreshes the title bar and asks the
     * adapter to redraw its rows.
     */
    @Override
    protected void onThemeChanged() {
        applyTheme();

        CommonTitleBar titleBar = findViewById(R.id.common_title_bar);
        titleBar.refresh();

        adapter.notifyChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 201 with RESULT_OK records the successful-login statistic.
        if (requestCode == 201 && Activity.RESULT_OK == resultCode) {
            Statistics.recordEvent("theme_login_success");
        }
    }
}
