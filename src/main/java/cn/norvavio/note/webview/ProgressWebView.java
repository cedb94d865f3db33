/*
 * Wraps a WebView in a frame that also holds an error panel with a refresh button, and drives a
 * progress bar the host supplies through ProgressViews. Each page start resets state and creates a
 * ProgressAnimator; its reported values and a 50 ms creep timer both feed updateProgress, which
 * only moves the bar forward and hides it at 100. A main-frame load error shows the error panel
 * until a later page finishes without failing. canGoBackInPage compares the current URL with the
 * one recorded by loadUrl2 to decide whether back should move within the page.
 */
package cn.norvavio.note.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.anim.BaseAnimator;
import cn.norvavio.note.base.anim.ProgressAnimator;

public class ProgressWebView extends FrameLayout {
    protected WebView webView;
    /**
     * Recreated at every page start; onProgressChanged forwards WebView progress into it, and its
     * listener moves the bar.
     */
    private ProgressAnimator progressTimer;
    private View circleProgressLayout;
    /**
     * Set by a main-frame error and cleared at the next page start; onPageFinished and
     * onReceivedTitle read it.
     */
    private boolean loadFailed;
    /**
     * May be null. Every use checks it, and without it no bar, close view or title is updated.
     */
    private ProgressViews viewProvider;
    private View errorLayout;
    /**
     * Treated by canGoBackInPage as the start page.
     */
    private String lastUrl;

    public ProgressWebView(Context context) {
        super(context);
        initView();
    }

    protected WebView getWebView() {
        return webView;
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    protected void initView() {


        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is inflated without a parent and then added, so its root becomes a child of
        // this frame.
        View view = inflater.inflate(R.layout.progress_webview_layout, null
        );
        addView(view);


        circleProgressLayout = findViewById(R.id.circle_progressBar_layout);
        // Starts hidden; callers reach it only through getCircleProgressView.
        circleProgressLayout.setVisibility(View.INVISIBLE);

        errorLayout = findViewById(R.id.web_app_network_error_layout);


        webView = findViewById(R.id.web_app_webview);

        WebViewHelper.setupWebView(webView);

        webView.setWebChromeClient(new WebChromeClient() {


            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Progress is ignored while this view is not visible, which leaves the animator
                // and the close view untouched.
                if (getVisibility() != View.VISIBLE) {
                    return;
                }

                // The close button is shown only when back would move within the page.
                if (viewProvider != null && viewProvider.getCloseView() != null)
                    viewProvider.getCloseView().setVisibility(canGoBackInPage() ? VISIBLE : GONE);


                if (progressTimer != null) progressTimer.setProgress((float) newProgress);


            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                if (viewProvider == null || viewProvider.getTitleView() == null) return;
                TextView titleView = viewProvider.getTitleView();
                // An existing title is kept once the WebView reports a URL, so a title the host
                // set before loading is not replaced by the page's own title.
                if (getUrl() != null && !getUrl().isEmpty() && !TextUtils.isEmpty(titleView.getText())) return;
                // A failed load clears the title instead of showing the error page's title.
                titleView.setText(loadFailed ? "" : title);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new load starts clean: the failure flag is reset, a fresh animator replaces
                // the old one, and pending creep ticks are cancelled before the bar returns to 0.
                loadFailed = false;
                startProgressTimer();

                if (viewProvider != null && viewProvider.getProgressBar() != null) {
                    viewProvider.getProgressBar().removeCallbacks(progressRunnable);
                    viewProvider.getProgressBar().setProgress(0);
                    if (getVisibility() == VISIBLE)
                        viewProvider.getProgressBar().setVisibility(View.VISIBLE);
                }

                // progressTimer is not null here because startProgressTimer has just created it.
                progressTimer.setProgress(1f);
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                // This check stops the failed page's own finish from hiding the panel that
                // onReceivedError showed.
                if (!loadFailed) {
                    errorLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors from sub-resources are ignored; only a failure of the main document shows
                // the panel.
                if (!request.isForMainFrame()) return;
                loadFailed = true;
                errorLayout.setVisibility(View.VISIBLE);

            }
        });

        findViewById(R.id.web_app_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the default action, and setreFreshListener replaces it.
                getWebView().reload();
            }
        });
    }

    public void clearWebData() {
        WebViewHelper.clearWebView(getContext(), webView);
    }

    public View getCircleProgressView() {
        return circleProgressLayout;
    }

    public void reload2() {
        webView.reload();
    }

    public String getUrl() {
        return webView.getUrl();
    }

    /**
     * Returns false at the start page recorded by loadUrl2, or on about:blank, even if history
     * exists, so callers treat those pages as the first one.
     */
    public boolean canGoBackInPage() {
        if (webView.getUrl() == null) {
            return false;
        }
        if (webView.getUrl().equals(lastUrl)) {
            return false;
        }
        if (webView.getUrl().equals("about:blank")) {
            return false;
        }
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }


    public void setViewCollection(ProgressViews viewCollection) {
        viewProvider = viewCollection;
    }

    public void setreFreshListener(OnClickListener onClickListener) {
        View refreshView = findViewById(R.id.web_app_refresh);

        refreshView.setOnClickListener(onClickListener);

    }

    public void loadUrl2(String url) {
        webView.loadUrl(url);
        // Records whatever getUrl reports right after loadUrl.
        lastUrl = webView.getUrl();
    }

    /**
     * One creep tick: asks updateProgress for one more than the bar currently shows.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (viewProvider != null && viewProvider.getProgressBar() != null) {
                updateProgress(viewProvider.getProgressBar().getProgress() + 1);
            }
        }
    };

    private void updateProgress(final int progress) {
        if (viewProvider == null || viewProvider.getProgressBar() == null)
            return;
        ProgressBar progressBar = viewProvider.getProgressBar();

        int p = progressBar.getProgress();

        // The bar never moves back: with the bar at 30 and a request for 20 it stays at 30, and
        // the next tick makes it 31.
        p = p < progress ? progress : p;

        // Cancelling first keeps at most one tick pending.
        progressBar.removeCallbacks(progressRunnable);
        progressBar.setProgress(p);

        // creep forward slowly until 80 while waiting for real progress
        if (p < 80)
            progressBar.postDelayed(progressRunnable, 50);


        // Starting from 0, the creep reaches 80 after 80 ticks, about 4 s; beyond that only the
        // animator moves the bar. Only exactly 100 hides it, and the next page start shows it
        // again if this view is visible.
        if (100 == p) {
            progressBar.setVisibility(View.GONE);
        }


    }

    private void stopProgressTimer() {
        if (progressTimer == null) return;
        progressTimer.stop();
        progressTimer = null;
    }

    private void startProgressTimer() {
        stopProgressTimer();
        progressTimer = new ProgressAnimator();
        // Each page gets a new 1000 ms animator starting at 0. Stopping the old one first keeps
        // the previous page's animator from moving the bar.
        progressTimer.setDuration(1000);
        progressTimer.setProgress(0f);
        progressTimer.setListener(new BaseAnimator.OnProgressListener() {
            @Override
            public void onProgress(int progress) {
                updateProgress(progress);
            }
        });
    }

    /**
     * Views owned by the host that this class updates; when a getter returns null, that view is
     * skipped.
     */
    public interface ProgressViews {
        ProgressBar getProgressBar();

        View getCloseView();

        TextView getTitleView();
    }
}
