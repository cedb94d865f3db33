/*
 * LinearLayout that turns on system-window fitting when it is built and lets an optional listener
 * take over inset handling. Each constructor calls applyFitSystemWindows. When insets arrive,
 * fitSystemWindows gives the listener the first chance. Only if the listener declines does the
 * default handling run, and the top padding is then cleared so that only left, right and bottom
 * insets stay as padding.
 */
package cn.norvavio.note.login.miui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InsetsFitLayout
        extends LinearLayout {
    public InsetsFitLayout(Context context) {
        super(context);
        applyFitSystemWindows();
    }

    public InsetsFitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFitSystemWindows();
    }

    public InsetsFitLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFitSystemWindows();
    }

    /**
     * Calls View.setFitsSystemWindows(true) through reflection. If the method lookup or the call
     * fails, the layout stays without fitting and no error is raised.
     */
    public void applyFitSystemWindows() {
        try {
            Method fitSystemWindows = android.view.View.class.getDeclaredMethod("setFitsSystemWindows", boolean.class);
            fitSystemWindows.setAccessible(true);
            fitSystemWindows.invoke(this, true);
        } catch (NoSuchMethodException ignore) {
        } catch (IllegalAccessException ignore) {
        } catch (IllegalArgumentException ignore) {
        } catch (InvocationTargetException ignore) {
        }
    }

    /**
     * A listener that returns true consumes the insets, and the default padding step is skipped
     * entirely.
     */
    protected boolean fitSystemWindows(Rect insets) {
        if ((this.insetsListener != null)
                && (this.insetsListener.onFitSystemWindows(this, insets))) {
            return true;
        }
        boolean handled = super.fitSystemWindows(insets);
        // The top padding is forced to 0 after the superclass applies the insets. For example, if
        // the superclass set top 60 and bottom 96, the result is top 0 and bottom 96.
        setPadding(getPaddingLeft(), 0, getPaddingRight(), getPaddingBottom());
        return handled;
    }

    /**
     * Stays null until setCustomOnApplyWindowInsetsListener is called, and while it is null every
     * inset pass takes the default path.
     */
    private WindowInsetsListener insetsListener;

    public void setCustomOnApplyWindowInsetsListener(WindowInsetsListener listener) {
        this.insetsListener = listener;
    }

    public abstract interface WindowInsetsListener {
        public abstract boolean onFitSystemWindows(View paramView, Rect paramRect);
    }
}
