/*
 * Fragment whose onCreate marks it retained, so the platform keeps this instance across activity
 * recreation.
 */
package cn.syvofen.support.base.image;

import android.app.Fragment;
import android.os.Bundle;

public class ImageCache$RetainFragment extends Fragment {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setRetainInstance(true);
    }
}
