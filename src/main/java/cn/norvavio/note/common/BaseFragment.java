package cn.norvavio.note.common;

import android.app.Fragment;

/**
 * Empty base for the app's fragments; it adds nothing to android.app.Fragment.
 */
public class BaseFragment extends Fragment {
}
