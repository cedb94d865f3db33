/*
 * Application base that publishes itself as a static instance, registers a LifecycleTracker for
 * activity callbacks and then hands setup to the subclass's initApp. It also exposes the last
 * resumed BaseActivity's component name.
 */
package cn.norvavio.note.base;

import android.app.Application;
import android.content.ComponentName;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import u1.LifecycleTracker;

public abstract class NoteApp extends Application {

    /**
     * Set in onCreate, so it stays null until the application is created.
     */
    static private NoteApp instance = null;
    private LifecycleTracker lifecycleCallbacks;

    public static NoteApp getInstance() {
        return instance;
    }

    public abstract String getAppChannel();


    public abstract String getAppVersion();

    public abstract String getServerUrl();

    public abstract String getAppId();

    /**
     * The listener replaces the view's own inset handling and returns the insets unchanged, so
     * they reach the rest of the view tree untouched.
     */
    public void keepWindowInsets(final View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                return insets;
            }
        });
    }

    public ComponentName getCurrentComponentName() {
        return BaseActivity.getLastComponentName();
    }

    protected abstract void initApp();

    /**
     * Final, so no subclass can change the order: the instance and tracker exist before initApp
     * runs.
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(lifecycleCallbacks=new LifecycleTracker());
        initApp();
    }
}
