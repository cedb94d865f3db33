/*
 * Provides an incremental note search screen. Each text change hands the trimmed keyword to a
 * NoteSearcher. The searcher reports start, per-note results and end through searchListener, which
 * fills SearchAdapter. Results are tied to the keyword that produced them: anything that no longer
 * matches the edit box is dropped or cleared, so the list only shows hits for the current text.
 * Tapping a result opens it in the editor. When the editor returns OK, the index is reloaded and
 * the search is run again.
 */
package cn.norvavio.note.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvavio.note.R;
import cn.norvavio.note.base.BaseActivity;
import cn.norvavio.note.base.Callback;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.base.LogUtil2;
import cn.norvavio.note.base.eventcenter.EventCenter;
import cn.norvavio.note.base.recyclerview.LoadMoreListAdapter;
import cn.norvavio.note.base.text.SimpleTextWatcher;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;
import cn.norvavio.note.search.index.NoteSearcher;
import cn.norvavio.note.search.index.SearchCallback;
import cn.norvavio.note.search.index.SearchController;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = SearchActivity.class.getSimpleName();
    /**
     * Package-private because ItemClickListener reads it to look up the tapped result.
     */
    SearchAdapter adapter;
    private InputMethodManager inputMethodManager = null;

    private RecyclerView recyclerView;
    private View emptyView;
    private EditText searchEditText;
    private ImageView clearButton;

    private SearchController searchController;

    /**
     * Package-private because ItemClickListener uses it to open the tapped note.
     */
    NoteServiceClient noteServiceClient;

    private LoadMoreListAdapter.OnItemLongClickListener itemClickListener = new ItemClickListener(this);

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_NULL covers the hardware Enter key, and IME_ACTION_DONE covers the keyboard's
            // Done button.
            if (actionId == EditorInfo.IME_NULL||actionId==EditorInfo.IME_ACTION_DONE) {
                if (!TextUtils.isEmpty(getKeyword()))// 没有内容的时不隐藏软键
                    hideKeyboard();
                // Returning true consumes the action, even when the keyword is empty and the
                // keyboard stays open.
                return true;
            }
            return false;
        }
    };

    private TextWatcher textWatcher =new SimpleTextWatcher(){
        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is INVISIBLE rather than GONE, so it keeps its space in the layout.
            // It depends on the raw length, so text made only of spaces still shows it.
            clearButton.setVisibility(s.length()==0? View.INVISIBLE:View.VISIBLE);
            String keyword= getKeyword();
            // An empty or blank box clears the list right away and starts no search.
            if(TextUtils.isEmpty(keyword)){
                adapter.clearAll();
                return;
            }
            // A new search starts only when the keyword differs from that of the shown results.
            // For example, typing "cat " after "cat" trims to the same keyword and starts nothing.
            // adapter.getKeyword() is null when the list is empty, so any non-empty keyword then
            // searches.
            if(!TextUtils.equals(keyword,adapter.getKeyword())){
                LogUtil2.error(TAG,"set key word："+keyword);
                searchController.setKeyword(keyword);
            }
        }
    };

    private SearchCallback searchListener =new SearchCallback() {
        @Override
        public void onSearchStart() {
            LogUtil2.error(TAG,"onNotifyBegin");
            // The loading footer appears only if the search is still running 200 ms later.
            // onSearchEnd cancels it, so fast searches never flash it.
            EventCenter.getInstance().postDelayed(showFooterRunnable,200L);
        }

        @Override
        public void onResult(SearchResult result) {
            if(result==null) return;
            LogUtil2.error(TAG,"onNotifyData content："+result.getContent());
            String keyword= getKeyword();
            // Results from an earlier keyword that arrive late are discarded.
            if(!TextUtils.equals(keyword,result.getKeyword()))
                return;
            String adapterKey= adapter.getKeyword();
            // If the list still holds hits for another, non-empty keyword, the first result of the
            // new search replaces them all. For example, with "ca" results shown and "cat" typed,
            // the first "cat" hit clears the list and goes in at index 0. Later "cat" hits append,
            // which keeps every item under one keyword.
            if(!TextUtils.isEmpty(adapterKey)&&!TextUtils.equals(keyword,adapterKey)){
                adapter.clearAll();
                adapter.insert(0,result);
            }else{
                adapter.insertAndNotify(adapter.getContentItemCount(),result,false);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onSearchEnd() {
            LogUtil2.error(TAG,"onNotifyOver");
            EventCenter.getInstance().removeCallbacks(showFooterRunnable);
            adapter.setShowFooter(false);
            // If no result for the current text arrived, the list still holds hits for the old
            // keyword. For example, "ca" hits remain after typing "caz" with no matches. These
            // stale hits are cleared here.
            if(!TextUtils.equals(getKeyword(),adapter.getKeyword())){
                adapter.clearAll();
            }
        }
    };

    /**
     * Trimmed, so leading and trailing spaces never change the keyword.
     */
    private String getKeyword() {
        return searchEditText.getText().toString().trim();
    }

    private void hideKeyboard() {
        if (inputMethodManager != null&&searchEditText!=null) {
            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    /**
     * One shared instance, so the same reference can be passed to postDelayed and removeCallbacks.
     */
    private Runnable showFooterRunnable =new Runnable() {
        @Override
        public void run() {
            adapter.setShowFooter(true);
        }
    };

    /**
     * Opened for a result, so the caller receives RESULT_OK whenever a note was changed from this
     * screen.
     */
    public static void start(Fragment fg, final int requestCode) {
        Intent intent = new Intent(fg.getContext(), SearchActivity.class);
        fg.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the editor starts the refresh below. Any other result leaves the
        // list as it is.
        if(Activity.RESULT_OK!=resultCode)return;
        // Passes the change on to whoever started this screen.
        setResult(Activity.RESULT_OK);
        searchController.reload(new Callback<Boolean>() {
            @Override
            public void onResult(Boolean reloaded) {
                // Runs the search again only if the index actually reloaded and there is a
                // keyword. Clearing first makes the current keyword differ from the adapter's, so
                // onResult rebuilds the list from fresh data.
                if(!reloaded)return;
                String key=getKeyword();
                if(TextUtils.isEmpty(key))return;
                adapter.clearAll();
                searchController.setKeyword(key);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before finishing, so it does not stay up over the previous screen.
        hideKeyboard();
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.edit_clear:
                // Clearing the text goes through textWatcher, which empties the list and hides
                // this button.
                searchEditText.setText("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        noteServiceClient= NoteServiceClient.getInstance();
        searchController=new NoteSearcher();
        // The listener is registered before any text can change, so no search callbacks are
        // missed. onDestroy removes it.
        searchController.addListener(searchListener);
        ITheme.applyBackground(findViewById(R.id.root));
        //titlebar_shadow
        findViewById(R.id.search_title_bar_shadow).setVisibility(ITheme.isDefaultTheme()?View.VISIBLE:View.GONE);
        //empty view
        emptyView =findViewById(R.id.empty_view);
        emptyView.findViewById(R.id.empty_image).setVisibility(View.GONE);
        TextView emptyText=(TextView)emptyView.findViewById(R.id.empty_text);
        emptyText.setText(R.string.search_empty_text);
        emptyText.setTextColor(ITheme.getColor(R.color.public_empty_text_color, ITheme.FillingColor.ten));
        //设置返回
        ImageView imageView = (ImageView) findViewById(R.id.back);
        imageView.setImageDrawable(ITheme.getDrawable(R.drawable.public_back, ITheme.FillingColor.seven));
        imageView.setOnClickListener(this);
        //搜素文本框
        searchEditText =(EditText)findViewById(R.id.edit_text);
        searchEditText.addTextChangedListener(textWatcher);
        searchEditText.setOnEditorActionListener(editorActionListener);
        searchEditText.setHintTextColor(ITheme.getColor(R.color.search_edit_hint_color, ITheme.TxtColor.four));
        searchEditText.setTextColor(ITheme.getColor(R.color.public_title_color, ITheme.TxtColor.one));
        //清除按钮
        clearButton=(ImageView)findViewById(R.id.edit_clear);
        clearButton.setOnClickListener(this);
        clearButton.setImageDrawable(ITheme.getDrawable(R.drawable.search_clear_icon,ITheme.FillingColor.seven));
        //结果列表
        recyclerView=(RecyclerView)findViewById(R.id.recycler);
        // Item animations are turned off, because results are added and cleared in bursts while
        // typing.
        recyclerView.setItemAnimator(null);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                // Returns false so the touch still reaches the list for scrolling and clicks. It
                // only hides the keyboard on the way.
                return false;
            }
        });
        adapter=new SearchAdapter();
        adapter.setItemClickListener(itemClickListener);
        adapter.setDataChangedListener(new LoadMoreListAdapter.OnDataChangedListener() {
            @Override
            public void onDataChanged(int itemCount) {
                // "No results" shows only when the list is empty and a keyword is typed. A blank
                // box shows neither results nor the empty message.
                emptyView.setVisibility(itemCount==0&&!TextUtils.isEmpty(getKeyword())? View.VISIBLE :View.GONE);
            }
        });
        recyclerView.setAdapter(adapter);
        //显示键盘
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && searchEditText != null) {
            Handler mHandler = new Handler(Looper.getMainLooper());
            // Focus and the soft keyboard are requested 300 ms after creation rather than directly
            // in onCreate.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    searchEditText.requestFocus();
                    inputMethodManager.showSoftInput(searchEditText, 0);
                }
            }, 300);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending footer runnable, so it cannot run against this destroyed screen.
        EventCenter.getInstance().removeCallbacks(showFooterRunnable);
        searchController.removeListener(searchListener);
        // The listener is removed before the searcher is destroyed, so no callbacks reach this
        // screen during teardown.
        searchController.destroy();
    }
}
