/*
 * Previews one theme, passed in as JSON by start(), and drives a single bottom button through four
 * states: already used, use, download (limited) and download progress. refreshButtonState picks
 * the state from the active theme or the ThemeDownloadManager record for this theme. When no
 * record exists, it asks asynchronously whether the theme is stored locally. The download listener
 * re-runs that choice only for events about this theme, and onThemeChanged switches the button to
 * already-used once this theme becomes active. Preview images sit in a ViewPager that starts
 * midway through 1000 pages and wraps each position onto the preview list.
 */
package cn.norvavio.note.theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.CommonTitleBar;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.stat.Statistics;
import cn.norvavio.note.base.util.GsonUtils;
import cn.norvavio.note.base.util.NetworkUtil;
import cn.norvavio.note.base.util.ToastUtil;
import cn.norvavio.note.common.NoteDialogs;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.login.LoginActivity;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.theme.download.DownloadItem;
import cn.norvavio.note.theme.download.DownloadKeeping;
import cn.norvavio.note.theme.download.DownloadListener;

import com.bumptech.glide.Glide;

public class ThemeDescActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;

    private FrameLayout bottomLayout;
    private TextView bottomButton;
    private ProgressBar progressBar;

    private ViewPager viewPager;
    private View pagerContainer;

    private NoteServiceClient noteClient;
    private ThemeDownloadManager themeDownloader;

    /**
     * Deserialized in onCreate from the "key_theme" extra and not reassigned afterwards.
     */
    private ThemeInfo theme;

    private ThemeManager themeStore;
    /**
     * Snapshot of ThemeManager's active theme; null is treated as the default theme being in use.
     * It is re-read in onThemeChanged.
     */
    private ThemeInfo activeTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.theme_desc_activity);

        this.noteClient = NoteServiceClient.getInstance();
        this.themeDownloader = ThemeDownloadManager.getInstance();
        this.themeStore = ThemeManager.getInstance();

        // start() writes this extra with GsonUtils.toJson2, so both sides must use the same key
        // and the same serializer.
        String json = getIntent().getStringExtra("key_theme");
        this.theme = GsonUtils.fromJson2(json, ThemeInfo.class);
        this.activeTheme = themeStore.getActiveTheme();

        AppBase.getInstance().ignoreWindowInsets(findViewById(R.id.container));

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(this);

        this.bottomLayout = findViewById(R.id.bottom_layout);
        this.bottomButton = findViewById(R.id.bottom_button);
        this.progressBar = findViewById(R.id.bottom_progress);
        // The bottom views must be bound before refreshButtonState, which configures them.
        refreshButtonState();

        this.viewPager = findViewById(R.id.view_pager);
        // Keeps three pages on each side of the current one alive; the page margin from the
        // dimension resource spaces adjacent pages apart.
        this.viewPager.setOffscreenPageLimit(3);
        int pageMargin = getResources().getDimensionPixelOffset(R.dimen.theme_desc_pager_margin);
        this.viewPager.setPageMargin(pageMargin);
        this.viewPager.setOnPageChangeListener(pageChangeListener);

        this.pagerContainer = findViewById(R.id.view_pager_container);
        // Touches on the surrounding container are forwarded to the ViewPager, so swiping anywhere
        // in the container moves the pages, not just over the pager's own bounds.
        this.pagerContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return viewPager.dispatchTouchEvent(motionEvent);
            }
        });

        viewPager.setPageTransformer(true, pageTransformer);
        viewPager.setAdapter(pagerAdapter);

        // Starts at page 500 of 1000, leaving about 500 pages of swiping in either direction.
        // instantiateItem maps each page onto a preview by modulo.
        int initialPosition = pagerAdapter.getCount() / 2;
        viewPager.setCurrentItem(initialPosition);

        // Paired with removeListener in onDestroy.
        themeDownloader.addListener(downloadListener);

        applyTheme();
    }

    private void applyTheme() {
        ITheme.applyBackground(findViewById(R.id.root));

        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setTextColor(
                ITheme.getTxtColor(R.color.public_title_color, ITheme.TxtColor.one));
        View titleShadowView = findViewById(R.id.title_shadow);
        titleShadowView.setVisibility(
                ITheme.isDefaultTheme() ? View.VISIBLE : View.GONE);

        backButton.setImageDrawable(
                ITheme.getFillingDrawable(R.drawable.public_back, ITheme.FillingColor.seven));

        // SRC_IN paints the theme colour only where each drawable is drawn, keeping its shape.
        bottomLayout.getBackground().setColorFilter(
                ITheme.getFillingColor(R.color.colorAccent, ITheme.FillingColor.nine),
                PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(
                ITheme.getFillingColor(R.color.colorAccent, ITheme.FillingColor.nine),
                PorterDuff.Mode.SRC_IN);
        progressBar.getBackground().setColorFilter(
                ITheme.getFillingColor(R.color.theme_desc_progress_background_color, ITheme.FillingColor.five),
                PorterDuff.Mode.SRC_IN);
    }

    /**
     * Serializes the theme to JSON and launches this activity with it under "key_theme".
     */
    public static void start(Context context, ThemeInfo
            theme) {
        Intent intent = new Intent(context, ThemeDescActivity.class);
        String json = GsonUtils.toJson2(theme);
        intent.putExtra("key_theme", json);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    /**
     * The theme counts as already in use when no theme is active and this is the default, or when
     * the active theme equals this one. In either case the button is disabled and no further
     * lookup happens. Every other case, including the default theme while another theme is active,
     * falls through to the download record.
     */
    private void refreshButtonState() {
        //default theme is used by default
        if (activeTheme != null || !TextUtils.equals(theme.getId(), "theme_default_id")) {
            //select current theme
            if (activeTheme != null && activeTheme.equals(theme)) {
                //already use
                showAlreadyUsedState();
                return;
            }
        } else {
            //already use
            showAlreadyUsedState();
            return;
        }

        // Download records are kept under a key built from the theme id, the same key the download
        // listener compares against.
        String themeKey = themeDownloader.buildThemeKey(theme.getId());
        DownloadKeeping.DownloadInfo info = themeDownloader.getDownloadState(themeKey);
        // With no record, the service is asked whether the theme already exists locally: true
        // leads to the use state, false to the download button. The button is set in a runnable
        // posted to EventCenter, so until that runs it keeps its previous state.
        if (info == null) {
            noteClient.readIsExistTheme(theme.getId(), new NoteServiceClient.ClientCallbackAdapter<Boolean>() {
                @Override
                public void onDeliverData(Boolean exist) {
                    final boolean exists = exist;
                    EventCenter.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (exists) {
                                showUseState();
                            } else {
                                showLimitedState();
                            }
                        }
                    });
                }
            });
            return;
        }

        // ready and progress both show the bar at the stored percentage, and success offers use.
        // fail falls back to the download button, which re-attaches the download listener.
        switch (info.status) {
            case ready:
            case progress:
                showProgress(info.progress);
                break;
            case success:
                //use
                showUseState();
                break;
            case fail:
                //回退到未下载状态
                showLimitedState();
                break;
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int i) {
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
            // Invalidates the container on every scroll step, so it redraws while the pages move.
            pagerContainer.invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    private ViewPager.PageTransformer pageTransformer = new ViewPager.PageTransformer() {
        @Override
        public void transformPage(View page, float position) {
            // Pages shrink with distance from the centre but never below 83%. Position 0 gives
            // scale 1, 0.1 gives 0.9, and 0.17 or beyond gives 0.83.
            float scale = Math.max(0.83F, 1 - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    };

    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            // A fixed large count; the real number of previews is applied by the modulo in
            // instantiateItem.
            return 1000;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = getLayoutInflater().inflate(R.layout.theme_desc_pager_item, container, false);
            final ImageView imageView = pageView.findViewById(R.id.image_view);

            // Maps the pager position onto the preview list: with 3 previews, page 500 shows 500 %
            // 3 = 2, the third preview. The previews list must be non-empty, since the modulo
            // divides by its size.
            position = position % theme.getPreviews().size();
            String url = (String) theme.getPreviews().get(position);
            // Glide loads the URL into the page's image, centre-cropped, with a placeholder shown
            // until the image arrives.
            com.bumptech.glide.DrawableTypeRequest<String> request = Glide.with(ThemeDescActivity.this).load(url);
            request.placeholder(R.drawable.theme_item_loading_thumbnail_vertical);
            request.centerCrop();
            request.into(imageView);

            container.addView(pageView);

            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view itself is the object returned by instantiateItem, which is why
            // isViewFromObject compares by identity.
            container.removeView((View) object);
        }
    };

    @Override
    protected void onThemeChanged() {
        // Re-reads the active theme and repeats the already-used test from refreshButtonState.
        // When the test fails, the button keeps whatever state it had.
        activeTheme = themeStore.getActiveTheme();

        boolean alreadyUse = false;

        if (activeTheme != null || !TextUtils.equals(theme.getId(), "theme_default_id")) {
            //select current theme
            if (activeTheme != null && activeTheme.equals(theme)) {
                alreadyUse = true;
            }
        } else {
            alreadyUse = true;
        }

        if (alreadyUse) {
            //already use
            showAlreadyUsedState();
        }

        applyTheme();

        CommonTitleBar titleBar = findViewById(R.id.common_title_bar);
        titleBar.refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 is the one downloadClickListener uses to start LoginActivity; a
        // RESULT_OK result records the login statistic.
        if (requestCode == 101 && Activity.RESULT_OK == resultCode) {
            Statistics.recordEvent("theme_login_success");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        themeDownloader.removeListener(downloadListener);
    }

    private View.OnClickListener downloadClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (noteClient.isSignIn()) {
                        // A theme whose client version exceeds 189 is refused with a toast, before
                        // the network check.
                        if (189 < theme.getClientVersion()) {
                            ToastUtil.showToast(R.string.theme_version_too_high);
                            return;
                        }

                        if (!NetworkUtil.isConnectedToNetwork(v.getContext())) {
                            ToastUtil.showToast(R.string.public_network_invalid);
                            return;
                        }

                        // Clearing the listener stops further taps from starting a second
                        // download; download events then move the button into the progress state.
                        bottomLayout.setOnClickListener(null);
                        ThemeDownloadTask task = new ThemeDownloadTask(theme);
                        themeDownloader.startDownload(task);
                    } else {
                        // Signed-out users get a login dialog instead. Confirming it opens
                        // LoginActivity with request code 101, handled in onActivityResult.
                        NoteDialogs.showLoginDialog(v.getContext(), new Runnable() {
                            @Override
                            public void run() {
                                LoginActivity.startFromActivity(ThemeDescActivity.this, "LOGIN_TYPE_NORMAL", 101);
                            }
                        });
                    }

                    // Reached after a download starts or after the login dialog is shown; the
                    // version and network rejections return before this line.
                    Statistics.recordEvent("theme_preview_download_free");
                }

            };

    private View.OnClickListener useClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // For the default theme, using it means deactivating the current theme (flag
                    // 0), leaving none active, which this screen treats as the default being in
                    // use. If nothing is active, the default is already in use and nothing is
                    // sent.
                    if (TextUtils.equals(theme.getId(), "theme_default_id")) {
                        //reset default theme to active
                        ThemeInfo activeTheme = themeStore.getActiveTheme();
                        if (activeTheme == null) {
                            return;
                        }

                        noteClient.setThemeActive(activeTheme.getId(), 0, new NoteServiceClient.ClientCallbackAdapter<Void>());
                    } else {
                        // Any other theme is activated with flag 1.
                        noteClient.setThemeActive(theme.getId(), 1, new NoteServiceClient.ClientCallbackAdapter<Void>());
                    }

                    Statistics.recordEvent("theme_preview_use");
                }
            };

    private DownloadListener downloadListener = new DownloadListener() {

        // The manager reports every download it runs; only events whose key matches this theme's
        // key rebuild the button. refreshButtonState reads the stored progress, so onProgress's
        // progress argument is not used directly.
        private void refreshIfCurrent(DownloadItem item) {
            String itemKey = item.getKey();
            String themeKey = themeDownloader.buildThemeKey(theme.getId());
            if (TextUtils.equals(themeKey, itemKey)) {
                refreshButtonState();
            }
        }

        @Override
        public void onStart(DownloadItem item) {
            refreshIfCurrent(item);
        }

        @Override
        public void onProgress(int progress, DownloadItem item) {
            refreshIfCurrent(item);
        }

        @Override
        public void onSuccess2(DownloadItem item) {
            refreshIfCurrent(item);
        }

        @Override
        public void onFail(int retryCount, DownloadItem item) {
            refreshIfCurrent(item);
        }
    };

    /**
     * Offers the download: the layout is clickable and labelled with the limited text, and the
     * progress bar is reset to 0 and hidden.
     */
    private void showLimitedState() {
        bottomLayout.setOnClickListener(downloadClickListener);
        bottomLayout.setEnabled(true);
        bottomLayout.setClickable(true);

        bottomButton.setText(getString(R.string.theme_limited));
        bottomButton.setTextColor(getResources().getColor(R.color.theme_desc_button_white_color));

        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
    }

    private void showUseState() {
        bottomLayout.setOnClickListener(useClickListener);
        bottomLayout.setEnabled(true);
        bottomLayout.setClickable(true);

        bottomButton.setText(getString(R.string.theme_use));
        bottomButton.setTextColor(getResources().getColor(R.color.theme_desc_button_white_color));

        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Disabled and non-clickable with no listener, so tapping an active theme does nothing.
     */
    private void showAlreadyUsedState() {
        bottomLayout.setOnClickListener(null);
        bottomLayout.setEnabled(false);
        bottomLayout.setClickable(false);

        bottomButton.setText(R.string.theme_already_use);
        bottomButton.setTextColor(getResources().getColor(R.color.theme_desc_button_white_color));

        progressBar.setProgress(0);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * During a download the layout stays enabled but is not clickable and has no listener. The
     * label is cleared so only the progress bar shows.
     */
    private void showProgress(int progress) {
        bottomLayout.setOnClickListener(null);
        bottomLayout.setEnabled(true);
        bottomLayout.setClickable(false);

        bottomButton.setText("");

        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
    }
}
