/*
 * Full-screen dialog that lists the accounts in an AuthedUsers result and reports the userid of
 * the tapped account to a listener. Content is built only when showUsers is called. That call
 * inflates the page, binds login_users to an AuthedUserAdapter and sets the content view, so the
 * list and the progress bar exist only after it. The back view dismisses the dialog. Whenever the
 * dialog regains focus while WebLoginManager2 reports a signed-in state, it finishes the host
 * activity.
 */
package cn.norvavio.note.login.web;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.norvavio.note.R;
import cn.norvavio.yunkit.model.account.AuthedUsers;

import java.util.List;

public class AccountChooserDialog extends Dialog {
    OnAccountSelectedListener listener;
    AuthedUsers authedUsers;
    Activity activity;
    private View rootView;
    private List<AuthedUsers.AuthedUser> users;
    private AuthedUserAdapter adapter;
    private View progressBar;
    private ListView listView;

    public AccountChooserDialog(Activity context) {
        super(context, R.style.Dialog_Fullscreen_StatusBar_push_animations);
        this.activity = context;
    }

    /**
     * Each call inflates a fresh page and replaces the content view, so calling showUsers again
     * rebuilds the list from the new AuthedUsers.
     */
    private void buildContent(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.home_roaming_choose_account_page, null);
        listView = (ListView) rootView.findViewById(R.id.home_roaming_choose_account_listview);
        progressBar = rootView.findViewById(R.id.home_roaming_login_progressBar);

        users = authedUsers.login_users;
        adapter = new AuthedUserAdapter(context, users);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same users list the adapter displays, so row order and
                // userid match. setListener must have been called before any row is tapped.
                listener.onAccountSelected(users.get(position).userid);
            }
        });
        rootView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountChooserDialog.this.dismiss();
            }
        });
        setContentView(rootView);
    }

    public void setProgressVisibility(int visibility) {
        // Until showUsers has run, progressBar is still null and this call does nothing.
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    public void setListener(OnAccountSelectedListener listener) {
        this.listener = listener;
    }

    public void showUsers(AuthedUsers authedUsers) {
        this.authedUsers = authedUsers;
        buildContent(getContext());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginWebHelper.setSecureFlag(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && WebLoginManager2.getInstance().isSignedIn()) {
            activity.finish();
        }
    }

    public interface OnAccountSelectedListener {
        void onAccountSelected(String userid);
    }
}
