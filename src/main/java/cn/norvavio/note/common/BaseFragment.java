package cn.norvavio.note.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base for the app's fragments, on the AndroidX Fragment. It adds host accessors and a visibility
 * hook that follows hide/show.
 */
public class BaseFragment extends Fragment {
    /**
     * True between the host's onSaveInstanceState and its next onResume, when fragment transactions
     * would throw IllegalStateException.
     */
    public static boolean transactionsDisabled;

    public Activity getHostActivity() {
        return getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }

    public Resources getHostResources() {
        return getResources();
    }

    public String getStringById(int resId) {
        return getString(resId);
    }

    public boolean isFragmentVisible() {
        return isVisible() && !isHidden();
    }

    /**
     * Called when the fragment is shown or hidden by a transaction.
     */
    public void onVisibleChanged(boolean visible) {
    }

    public void onLoginStateChanged(boolean login) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        transactionsDisabled = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        transactionsDisabled = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onVisibleChanged(!hidden);
    }
}
