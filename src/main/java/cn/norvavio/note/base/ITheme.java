/*
 * Holds one ThemeProvider in a static field and forwards colour and drawable lookups to it. When
 * the provider is null, lookups fall back to the original resource id through AppBase's resources.
 * Screens register ThemeListeners here; ITheme subscribes a single dispatcher to the current
 * provider and relays each change to all of them. Swapping providers moves the dispatcher, so only
 * the current provider can notify.
 */
package cn.norvavio.note.base;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Static entry to the app's theme: colours, tinted drawables and theme images come from the
 * installed ThemeProvider (the app installs theme.ThemeServerImpl at start); without one the
 * bundled resources are used as they are.
 */
public final class ITheme {

    /** Text colour slots of a theme. */
    public enum TxtColor {
        one, two, three, four, five, six, seven, eight, nine, ten
    }

    /** Filling colour slots of a theme. */
    public enum FillingColor {
        one, two, three, four, five, six, seven, eight, nine, ten,
        eleven, twelve, thirteen, fourteen, fifteen, sixteen, seventeen, eighteen, nineteen, twenty
    }

    /** Images of a theme; each name is the file name in an unpacked theme. */
    public enum ThemeDrawable {
        background, bottompic, calendar, home, my, newbutton, titlebar
    }

    /** Told when the active theme has changed (ThemeManager). */
    public interface OnThemeChangeListener {
        void onThemeChanged();
    }

    /** Screen-side theme listener (BaseActivity). */
    public interface ThemeListener {
        void onChanged();
    }

    /** What the active theme answers. */
    public interface ThemeProvider {
        int getTxtColor(int originColorId, TxtColor color);

        int getFillingColor(int originColorId, FillingColor color);

        Drawable getTxtDrawable(int originDrawable, TxtColor color);

        Drawable getFillingDrawable(int originDrawable, FillingColor color);

        Drawable getThemeDrawable(ThemeDrawable themeDrawable);

        void applyBackground(View containerView);

        void addListener(OnThemeChangeListener listener);

        void removeListener(OnThemeChangeListener listener);

        boolean isBlackTheme();

        boolean isDefaultTheme();

        boolean hasNoTheme();
    }

    /**
     * The lookup methods read this without locking; only setProvider is synchronized.
     */
    private static ThemeProvider provider;
    /**
     * A plain list that addThemeListener keeps free of duplicates; it has no locking of its own.
     */
    private static final List<ThemeListener> themeListeners = new ArrayList<ThemeListener>();

    /** Hands theme changes from the provider on to the ThemeListeners. */
    private static final OnThemeChangeListener dispatcher = new OnThemeChangeListener() {
        @Override
        public void onThemeChanged() {
            // Iterates over a copy so a listener can add or remove listeners while it is being
            // notified without breaking the loop.
            for (ThemeListener listener : new ArrayList<ThemeListener>(themeListeners)) {
                listener.onChanged();
            }
        }
    };

    private ITheme() {
    }

    public static synchronized void setProvider(ThemeProvider themeProvider) {
        // Unsubscribes from the old provider first so it can no longer reach the ThemeListeners;
        // passing null restores the bare-resource fallback.
        if (provider != null) {
            provider.removeListener(dispatcher);
        }
        provider = themeProvider;
        if (provider != null) {
            provider.addListener(dispatcher);
        }
    }

    public static ThemeProvider getProvider() {
        return provider;
    }

    private static Resources res() {
        return AppBase.getInstance().getResources();
    }

    public static void addThemeListener(ThemeListener listener) {
        // Adding the same listener twice keeps one entry, so it is told of each change only once.
        if (!themeListeners.contains(listener)) {
            themeListeners.add(listener);
        }
    }

    public static void removeThemeListener(ThemeListener listener) {
        themeListeners.remove(listener);
    }

    public static int getTxtColor(int originColorId, TxtColor color) {
        // Without a provider the slot is ignored and the resource colour is returned unchanged.
        return provider != null ? provider.getTxtColor(originColorId, color) : res().getColor(originColorId);
    }

    public static int getFillingColor(int originColorId, FillingColor color) {
        return provider != null ? provider.getFillingColor(originColorId, color) : res().getColor(originColorId);
    }

    /**
     * These overloads differ only in slot type; the enum passed decides between the text lookup
     * and the filling lookup.
     */
    public static int getColor(int originColorId, TxtColor color) {
        return getTxtColor(originColorId, color);
    }

    public static int getColor(int originColorId, FillingColor color) {
        return getFillingColor(originColorId, color);
    }

    public static Drawable getTxtDrawable(int originDrawable, TxtColor color) {
        // mutate gives the fallback drawable its own state, so tinting it later does not affect
        // other users of the same resource.
        return provider != null ? provider.getTxtDrawable(originDrawable, color)
                : res().getDrawable(originDrawable).mutate();
    }

    public static Drawable getFillingDrawable(int originDrawable, FillingColor color) {
        return provider != null ? provider.getFillingDrawable(originDrawable, color)
                : res().getDrawable(originDrawable).mutate();
    }

    public static Drawable getDrawable(int originDrawable, TxtColor color) {
        return getTxtDrawable(originDrawable, color);
    }

    public static Drawable getDrawable(int originDrawable, FillingColor color) {
        return getFillingDrawable(originDrawable, color);
    }

    /**
     * The theme's image, or null without a provider.
     */
    public static Drawable getThemeDrawable(ThemeDrawable themeDrawable) {
        // Unlike the colours there is no bundled fallback here, so callers such as
        // CommonTitleBar.refresh must handle null.
        return provider != null ? provider.getThemeDrawable(themeDrawable) : null;
    }

    public static Drawable getDrawable(ThemeDrawable themeDrawable) {
        return getThemeDrawable(themeDrawable);
    }

    public static void applyBackground(View containerView) {
        // Without a provider the view's background is left as it is.
        if (provider != null) {
            provider.applyBackground(containerView);
        }
    }

    public static boolean isDefaultTheme() {
        // No provider counts as the default theme and as no theme, but never as night mode.
        return provider == null || provider.isDefaultTheme();
    }

    public static boolean hasNoTheme() {
        return provider == null || provider.hasNoTheme();
    }

    /**
     * The black theme is the app's night look.
     */
    public static boolean isNightMode() {
        return provider != null && provider.isBlackTheme();
    }

    /**
     * Dark status bar icons on every theme but the black one.
     */
    public static boolean useDarkStatusBarIcons() {
        return !isNightMode();
    }

    /**
     * A custom theme that is not drawn as a default one gets a shade under white status bar icons.
     */
    public static boolean needsStatusBarShade() {
        // For example, with no provider hasNoTheme is true, so there is no shade; a provider that
        // reports a theme that is neither absent nor default gets the shade.
        return !hasNoTheme() && !isDefaultTheme();
    }
}
