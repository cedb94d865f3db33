/*
 * A full-screen in-app browser opened through start, which packs the URL, an optional title and a
 * zoom flag into the intent. onCreate hands its progress bar, close button and title view to
 * ProgressWebView, loads the URL and shows the given title, which the page's own title then does
 * not replace. Back first closes the overflow popup, then steps back within the page, and
 * otherwise finishes. The overflow popup offers reload and opening the current URL in another app.
 */
package cn.norvavio.note.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.common.NoteDialogs;

public class WebAppActivity extends BaseActivity implements View.OnClickListener {
    private ProgressWebView progressWebView;
    private PopupWindow morePopup;
    private View closeView;
    private TextView titleView;

    public static void start(Context context, String url, String title, boolean showZoomControls) {
        // A null or empty URL starts nothing.
        if (TextUtils.isEmpty(url)) return;

        Intent intent = new Intent();
        intent.setClass(context, WebAppActivity.class);
        intent.putExtra(INTENT_URL, url);
        intent.putExtra(TITLE, title);
        intent.putExtra(SUPPORT_ZOOM, showZoomControls);
        context.startActivity(intent);
    }

    private static final String INTENT_URL = "INTENT_URL";
    private static final String TITLE = "TITLE";
    private static final String SUPPORT_ZOOM = "SUPPORT_ZOOM";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_app_layout);
        findViewById(R.id.web_app_back).setOnClickListener(this);
        findViewById(R.id.web_app_more).setOnClickListener(this);

        progressWebView = findViewById(R.id.progress_webview);

        progressWebView.getWebView().getSettings().setSupportZoom(true);

        closeView = findViewById(R.id.web_app_close);
        closeView.setOnClickListener(this);

        final ProgressBar pb = findViewById(R.id.web_app_webview_progressbar);

        titleView = findViewById(R.id.web_app_title);

        // The three getters return views captured here, so ProgressWebView updates this activity's
        // bar, close button and title.
        ProgressWebView.ProgressViews viewCollection = new ProgressWebView.ProgressViews() {
            @Override
            public ProgressBar getProgressBar() {
                return pb;
            }

            @Override
            public View getCloseView() {
                return closeView;
            }

            @Override
            public TextView getTitleView() {
                return titleView;
            }
        };
        progressWebView.setViewCollection(viewCollection);
        // Routes the error panel's refresh button to onClick, replacing ProgressWebView's own
        // reload listener; onClick dismisses any popup before reloading.
        progressWebView.setreFreshListener(this);


        boolean showZoomControls = getIntent().getBooleanExtra(SUPPORT_ZOOM, false);

        // Zoom is off when the extra is missing.
        progressWebView.getWebView().getSettings().setSupportZoom(showZoomControls);
        progressWebView.getWebView().getSettings().setBuiltInZoomControls(showZoomControls);

        String url = getIntent().getStringExtra(INTENT_URL);
        progressWebView.loadUrl2(url);

        String title = getIntent().getStringExtra(TITLE);

        // Set after loadUrl2. Because onReceivedTitle keeps a non-empty title once a URL is
        // loaded, a supplied title stays in place.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressWebView.clearWebData();
    }

    @Override
    public void onBackPressed() {
        // An open popup takes the first back press.
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
            return;
        }

        // At the loaded start page canGoBackInPage is false, so back finishes the activity even
        // when the WebView has history.
        if (progressWebView.canGoBackInPage()) {
            progressWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.web_app_back:
                onBackPressed();
                break;


            case R.id.web_app_more:
                // The popup is built once and reused; both of its items route back to this
                // onClick.
                if (morePopup == null) {


                    LayoutInflater li = LayoutInflater.from(this);
                    View moreView = li.inflate(
                            R.layout.web_app_popup, null);
                    moreView.findViewById(R.id.web_app_popup_refresh).setOnClickListener(this);
                    moreView.findViewById(R.id.web_app_popup_browser).setOnClickListener(this);
                    morePopup = NoteDialogs.createDropDownPopup(moreView, this);

                }

                // Shown below the more button, shifted down by the more_y_off dimension.
                morePopup.showAsDropDown(view, 0, getResources().getDimensionPixelOffset(R.dimen.more_y_off));

                break;

            case R.id.web_app_popup_refresh:
            case R.id.web_app_refresh:
                // When refresh comes from the error panel the popup may not exist yet, which is
                // why it is checked for null.
                if (morePopup != null) {
                    morePopup.dismiss();
                }
                progressWebView.reload2();

                break;



            case R.id.web_app_popup_browser:
                if (morePopup != null) {
                    morePopup.dismiss();
                }


                // Hands the current URL to any app that views it. Any exception, such as no app to
                // handle the intent or a null URL, is printed and the activity stays open.
                String url = progressWebView.getUrl();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }



                break;
            case R.id.web_app_close:
                // Close finishes at once, skipping page history.
                finish();
                break;

        }
    }
}
