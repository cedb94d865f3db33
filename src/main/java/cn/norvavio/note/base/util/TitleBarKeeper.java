/*
 * Moves registered views by the title bar height according to window flags and immersive mode, and
 * only on pad devices or immersive displays. attach must run first for an Activity; its forced
 * refresh records the decor view's window flags. adjustView then registers a view and applies its
 * state at once. refreshActivity rereads a root view's flags and recomputes every kept view under
 * that root. All bookkeeping is static and held through weak references, and cleared entries are
 * dropped by the lookups that pass over them.
 */
package cn.norvavio.note.base.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class TitleBarKeeper {
    /**
     * Newest entry first. Each entry holds its Activity weakly and is pruned by findActivityEntry
     * once cleared; the list is created lazily by attach.
     */
    private static LinkedList<ActivityEntry> activityEntries;
    /**
     * Null until isSupported first runs. The answer is then fixed for the process, even if
     * immersive mode changes later.
     */
    private static Boolean enabled = null;

    public static boolean isSupported() {
        if (enabled == null) {
            enabled = (DeviceUtil.isPadDevice() || DisplayUtil.isImmersive());
        }
        return enabled;
    }

    /**
     * None is the state of a newly kept view, so its first update moves it only if it becomes
     * Higher.
     */
    private enum State {None, Normal, Higher}

    /**
     * Window flags of one root view as seen by the latest refresh, plus that refresh's
     * forceRecheck. Only the pad multi-window rule in computeState reads these.
     */
    private static class ViewRecord {
        WeakReference<View> viewRef;
        int flags;
        boolean forceRecheck;

        public ViewRecord(View view) {
            this.viewRef = new WeakReference<>(view);
        }
    }

    /**
     * A view registered through adjustViewWithOffset, together with its last applied state. Only
     * the lowest bit of offset is read, by computeState.
     */
    private static class KeptView {
        WeakReference<View> viewRef;
        State state;
        int offset;

        public KeptView(View view, int offset) {
            this.viewRef = new WeakReference<>(view);
            this.state = State.None;
            this.offset = offset;
        }
    }

    private static class ActivityEntry {
        public WeakReference<Context> contextRef;
        public LinkedList<KeptView> views;
        public LinkedList<ViewRecord> records;

        public ActivityEntry(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        /**
         * A view that is already kept is refused by identity, so its first offset and state stay.
         * New views go to the front.
         */
        public boolean addKeptView(KeptView view) {
            if (views == null) views = new LinkedList<>();
            for (KeptView entry : views) {
                if (entry != null && entry.viewRef.get() == view.viewRef.get()) {
                    return false;
                }
            }
            views.addFirst(view);
            return true;
        }

        public void addViewRecord(ViewRecord record) {
            if (records == null) records = new LinkedList<>();
            records.addFirst(record);
        }
    }

    /**
     * Only transitions into or out of Higher move the view. None or Normal to Higher passes the
     * title bar height h, Higher to Normal passes -h, and None to Normal moves nothing. An
     * unchanged state returns early unless the display is translucent; in that case a view that
     * stays Higher is passed +h again.
     */
    private static void applyStateChange(View view, State oldState, State newState) {
        if (oldState == newState && !DisplayUtil.isTranslucent()) {
            return;
        }
        int newOffset;
        if (newState == State.Higher) {
            newOffset = DisplayUtil.getTitleBarHeight(view.getContext());
        } else if (oldState == State.Higher) {
            newOffset = -DisplayUtil.getTitleBarHeight(view.getContext());
        } else {
            return;
        }

        ViewOffsetUtil.setOffset(view, newOffset);
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity. It returns null for null input or
     * for a chain that ends in a non-wrapper context.
     */
    private static Context findActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) return context;
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * Matches by identity and stops at the first hit, so cleared entries are pruned only up to
     * that point. Returns null when nothing has been attached.
     */
    public static ActivityEntry findActivityEntry(Context context) {
        if (activityEntries == null) return null;
        ActivityEntry res = null;
        Iterator<ActivityEntry> it = activityEntries.iterator();
        while (it.hasNext()) {
            ActivityEntry entry = it.next();
            Context ctx = entry.contextRef.get();
            if (ctx == null) {
                it.remove();
            } else if (ctx == context) {
                res = entry;
                break;
            }
        }
        return res;
    }

    /**
     * Same pruning search over root view records; any exception during the iteration yields null.
     */
    private static ViewRecord findViewRecord(ActivityEntry activity, View view) {
        if (activity.records == null || view == null) return null;
        ViewRecord res = null;
        Iterator<ViewRecord> it = activity.records.iterator();
        try {
            while (it.hasNext()) {
                ViewRecord record = it.next();
                View rv = record.viewRef.get();
                if (rv == null) {
                    it.remove();
                } else if (rv == view) {
                    res = record;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Returns null when the root's layout params are not window params, for example before the
     * view is added to a window. The caller then falls back to the Activity window's flags.
     */
    private static Integer getWindowFlags(View view) {
        View rootView = view.getRootView();
        if (rootView == null) return null;
        ViewGroup.LayoutParams lp = rootView.getLayoutParams();
        if (!(lp instanceof WindowManager.LayoutParams)) return null;
        return Integer.valueOf(((WindowManager.LayoutParams) lp).flags);
    }

    /**
     * On a pad in multi-window mode, the view is Higher only when the latest refresh forced a
     * recheck and one of three holds: the window lays out in screen without decor insets, it is
     * fullscreen, or the display is immersive. Elsewhere, an odd offset keeps the view Normal and
     * an even one gives Higher in immersive mode. For example, offset 0 gives Higher and offset 1
     * gives Normal. The record is read only in the first branch.
     */
    private static State computeState(Activity activity, ViewRecord record, KeptView kept) {
        State newState;
        if (DeviceUtil.isPadDevice() && LayoutUtil.isInMultiWindow(activity)) {
            final int flags = record.flags;
            boolean tFlag = ((flags & WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                    == WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                    && ((flags & WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR)
                    != WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            boolean iFlag = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            if (record.forceRecheck && (tFlag || iFlag || DisplayUtil.isImmersive())) {
                newState = State.Higher;
            } else {
                newState = State.Normal;
            }
        } else {
            if ((kept.offset & 1) != 0 || !DisplayUtil.isImmersive()) {
                newState = State.Normal;
            } else {
                newState = State.Higher;
            }
        }
        return newState;
    }

    /**
     * The new state is stored before the view moves, so the next refresh compares against it.
     */
    private static void updateKeptView(Activity activity, ViewRecord record, KeptView kept) {
        State oldState = kept.state;
        kept.state = computeState(activity, record, kept);
        applyStateChange(kept.viewRef.get(), oldState, kept.state);
    }

    /**
     * Must precede adjustView and refreshActivity for this Activity. The new entry goes to the
     * front without a check for an earlier one, so lookups find it first.
     */
    public static void attach(Activity activity) {
        if (!isSupported()) return;

        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }

        if (activityEntries == null) {
            activityEntries = new LinkedList<>();
        }

        ActivityEntry activityEntry = new ActivityEntry(activity);
        activityEntries.addFirst(activityEntry);
        refreshActivity(activity, activity.getWindow().getDecorView(), true);
    }

    public static void adjustView(View view) {
        adjustViewWithOffset(view, 0);
    }

    /**
     * Returns silently on unsupported devices before the null check, so a null view throws only
     * where the feature is supported.
     */
    public static void adjustViewWithOffset(View view, int offset) {
        if (!isSupported()) {
            return;
        }

        if (view == null) {
            throw new IllegalArgumentException("view is null");
        }

        Context context = findActivity(view.getContext());
        if (context == null) {
            AppLog.d("TitleBarKeeper", "the view should be associated with an Activity");
            return;
        }

        ActivityEntry activity = findActivityEntry(context);
        if (activity == null) {
            AppLog.d("TitleBarKeeper", "TitleBarKeeper must attach to this Activity first");
            return;
        }

        // Prefers the record of the view's own root, such as a separate window, and falls back to
        // the decor view record that attach created.
        View rootView = view.getRootView();
        ViewRecord record = findViewRecord(activity, rootView);
        if (record == null) {
            record = findViewRecord(activity, ((Activity)context).getWindow().getDecorView());
        }

        KeptView keptView = new KeptView(view, offset);

        // The state is applied at once, to a view not registered before. A later refresh then
        // moves the view only on state changes.
        if (activity.addKeptView(keptView)) {
            updateKeptView((Activity)context, record, keptView);
        }
    }

    /**
     * Recomputes the kept views under rootView. An Activity that was never attached is ignored,
     * while a null one throws.
     */
    public static void refreshActivity(Activity activity, View rootView, boolean forceRecheck) {
        if (!isSupported()) {
            return;
        }

        if (activity == null) {
            throw new IllegalArgumentException("activity must not be null");
        }

        ActivityEntry activityEntry = findActivityEntry(activity);
        if (activityEntry == null) {
            return;
        }
        refreshViews(rootView, activityEntry, forceRecheck);
    }

    private static void refreshViews(View rootView, ActivityEntry activity, boolean forceRecheck) {
        Activity act = (Activity)activity.contextRef.get();
        Integer flags = getWindowFlags(rootView);

        final int wflags;
        // Falls back to the Activity window's attributes when the root view is not yet a window
        // root.
        if (flags == null) {
            wflags = act.getWindow().getAttributes().flags;
        } else {
            wflags = flags.intValue();
        }

        // The record is updated before the views, so computeState sees these flags and this
        // forceRecheck.
        ViewRecord record = getOrCreateViewRecord(activity, rootView, wflags, forceRecheck);

        final LinkedList<KeptView> viewList = activity.views;
        if (viewList == null) {
            return;
        }

        Iterator<KeptView> it = viewList.iterator();
        while (it.hasNext()) {
            KeptView keptView = it.next();
            View view = keptView.viewRef.get();
            if (view == null) {
                it.remove();
            } else if (view.getRootView() == rootView) {
                updateKeptView(act, record, keptView);
            }
        }
    }

    /**
     * Overwrites flags and forceRecheck on every call. A refresh with forceRecheck false therefore
     * makes the multi-window rule return Normal on the next update.
     */
    private static ViewRecord getOrCreateViewRecord(ActivityEntry activity, View rootView,
                                                    int flags, boolean forceRecheck) {
        ViewRecord record = findViewRecord(activity, rootView);
        if (record == null) {
            record = new ViewRecord(rootView);
            activity.addViewRecord(record);
        }
        record.flags = flags;
        record.forceRecheck = forceRecheck;
        return record;
    }
}
