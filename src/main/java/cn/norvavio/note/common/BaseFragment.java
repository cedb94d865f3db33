package cn.norvavio.note.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import androidx.fragment.app.Fragment;

/**
 * Base for the app's fragments, on the AndroidX Fragment. It adds host accessors and a visibility
 * hook that follows hide/show.
 */
public class BaseFragment extends Fragment {
    /**
     * True between the most recently resumed host's onSaveInstanceState and the next onResume, when
     * fragment transactions would throw IllegalStateException.
     */
    public static boolean transactionsDisabled;

    private static WeakReference<Activity> sResumedHost;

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
        if (sResumedHost != null && sResumedHost.get() == getActivity()) {
            transactionsDisabled = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sResumedHost = new WeakReference<>(getActivity());
        transactionsDisabled = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        onVisibleChanged(!hidden);
    }
}
