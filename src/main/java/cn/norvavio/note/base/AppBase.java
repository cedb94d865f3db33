/*
 * Provides an abstract Application base whose final onCreate stores the static instance and
 * updates the process name through ProcessManager. In the crash process it stops there. Otherwise
 * it registers an AppStageTracker for activity lifecycle callbacks and then calls the subclass
 * hook onAppReady. Subclasses override that hook instead of onCreate and supply the key, id,
 * version and channel strings.
 */
package cn.norvavio.note.base;

import android.app.Application;
import android.content.ComponentName;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import android.util.Log;
import android.view.View;

/**
 * Application Level Base Class. Extend this class in the module's application
 * class, to replace Application's onCreate.
 */
public abstract class AppBase extends Application {
    /** Application Instance */
    private static AppBase instance;

    /**
     * Get Application object
     */
    public static AppBase getInstance() {
        // Returns null until onCreate has run, so callers such as ResourceUtil must not be reached
        // before then.
        return instance;
    }

    /**
     * Runs only from onCreate, after the lifecycle tracker is registered, and never in the crash
     * process.
     */
    protected abstract void onAppReady();

    private AppStageTracker activityTracker;

    @Override
    public final void onCreate() {
        super.onCreate();
        // Set before the crash-process check, so getInstance also works in the crash process.
        instance = this;
        ProcessManager.updateProcessName(this);
        if (ProcessManager.isCrashProcess()) {
            Log.d("Note", "crash_process");
            return;
        }

        // In the crash process this line is never reached, so activityTracker stays null there.
        activityTracker = new AppStageTracker();
        registerActivityLifecycleCallbacks(activityTracker);

        onAppReady();
    }

    public abstract String getAppKey();

    public abstract String getAppId();

    public abstract String getAppVersion();

    public abstract String getChannelName();

    /**
     * Because a listener is installed, the view's own default inset handling is not applied to
     * contentView.
     */
    public void ignoreWindowInsets(View contentView) {
        // Installs a listener that hands the insets back unchanged
        ViewCompat.setOnApplyWindowInsetsListener(contentView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
                return windowInsets;
            }
        });
    }

    public ComponentName getLauncherComponent() {
        return BaseActivity.getLastComponentName();
    }
}
