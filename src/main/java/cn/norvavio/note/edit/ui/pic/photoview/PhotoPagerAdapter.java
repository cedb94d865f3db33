/*
 * Supplies a ViewPager with one PhotoFragment per picture path, passing the folder, the path, the
 * position and two margins to each fragment. The fragment at the starting index is flagged to play
 * an enter animation and to load. Page selection is reported to a single PageSelectListener as an
 * index and a count. That happens once with the starting index when the listener is set, and again
 * on each page change through the inner PageChangeListener.
 */
package cn.norvavio.note.edit.ui.pic.photoview;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.ViewGroup;

import java.util.List;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    private String folderPath;
    private List<String> paths;
    /**
     * The starting index, fixed at construction. Page changes do not update it.
     */
    private int currentIndex;
    private PageSelectListener listener;
    /**
     * marginLeft and marginTop are passed unchanged to every fragment.
     */
    private int marginLeft;
    private int marginTop;

    public PhotoPagerAdapter(FragmentManager fm, String folder, List<String> files, int x, int y, int index) {
        super(fm);
        folderPath = folder;
        paths = files;
        marginLeft = x;
        marginTop = y;
        currentIndex = index;
    }

    @Override
    public int getCount() {
        // The list is stored as given, so the page count follows its current size.
        return paths.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = PhotoFragment.newInstance(folderPath, paths.get(position), position, marginLeft, marginTop);
        // Only the fragment created for the starting index gets the enter-animation and load
        // flags.
        if (position == currentIndex) {
            ((PhotoFragment) f).setShowEnterAnimation(true);
            ((PhotoFragment) f).setNeedLoad(true);
        }
        return f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The cast hands back the same object, so the behaviour matches the superclass.
        return (Fragment) super.instantiateItem(container, position);
    }

    public void setListener(PageSelectListener listener) {
        // Reports the starting page right away, so the listener can show the counter before any
        // swipe. Passing null only clears the listener.
        this.listener = listener;
        if (listener != null)
            listener.onPageSelected(currentIndex, paths.size());
    }

    public interface PageSelectListener {
        void onPageSelected(int index, int count);
    }

    /**
     * An inner class, so it reads the adapter's current listener and paths. An instance is created
     * with adapter.new.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int index) {
            // The event is dropped while no listener is set.
            if (listener != null)
                listener.onPageSelected(index, paths.size());
        }
    }

}
