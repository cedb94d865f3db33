/*
 * Every getter reads ThemeManager's cached active theme at call time, so results follow theme
 * changes without any state kept here. Colour requests map an enum slot to the theme's colour
 * string through resolveTxtColor or resolveFillingColor and parse it. Drawable requests either
 * tint a bundled drawable with that colour or load an image file from the current user's theme
 * directory. Listener registration is passed through to ThemeManager, which delivers the change
 * events.
 */
package cn.norvavio.note.theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import cn.norvavio.note.R;
import cn.norvavio.note.base.AppBase;
import cn.norvavio.note.base.ITheme;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.common.CacheDirs;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.io.File;

/**
 * Resolves colours and drawables from the active theme, falling back to the bundled resources
 * when there is no theme or the theme has no value for the request.
 */
public class ThemeServerImpl implements ITheme.ThemeProvider{
	
	/**
	 * Application context, so resources resolve without holding any activity.
	 */
	private Context mContext;
	
	private ThemeManager mThemeManager;
	
	private NoteServiceClient mNoteServiceClient;
	
	public ThemeServerImpl() {
        mContext = AppBase.getInstance();
		mThemeManager = ThemeManager.getInstance();
		mNoteServiceClient = NoteServiceClient.getInstance();
	}
	
	/**
	 * Directory for the given theme id under the signed-in user, or a null user id when signed
	 * out; this is the same directory ThemeDownloadTask writes into for that user.
	 */
	private File getThemeDir(String themeKey) {
        String userId = null;
        if (mNoteServiceClient.isSignIn()) {
            userId = mNoteServiceClient.getOnlineUser().getUserId();
        }
        return CacheDirs.getThemeDir(mContext, userId, themeKey);
    }
	
	/**
	 * Returns the theme's string for one of twenty filling slots, or null when the slot is unset
	 * or the constant is not listed.
	 */
	private String resolveFillingColor(ThemeInfo theme, ITheme.FillingColor color) {
		String colorValue = null;
		switch (color) {
		case one:
			colorValue = theme.getFillingColor1();
			break;
		case two:
			colorValue = theme.getFillingColor2();
			break;
		case three:
			colorValue = theme.getFillingColor3();
			break;
		case four:
			colorValue = theme.getFillingColor4();
			break;
		case five:
			colorValue = theme.getFillingColor5();
			break;
		case six:
			colorValue = theme.getFillingColor6();
			break;
		case seven:
			colorValue = theme.getFillingColor7();
			break;
		case eight:
			colorValue = theme.getFillingColor8();
			break;
		case nine:
			colorValue = theme.getFillingColor9();
			break;
		case ten:
			colorValue = theme.getFillingColor10();
			break;
		case eleven:
			colorValue = theme.getFillingColor11();
			break;
		case twelve:
			colorValue = theme.getFillingColor12();
			break;
		case thirteen:
			colorValue = theme.getFillingColor13();
			break;
		case fourteen:
			colorValue = theme.getFillingColor14();
			break;
		case fifteen:
			colorValue = theme.getFillingColor15();
			break;
		case sixteen:
			colorValue = theme.getFillingColor16();
			break;
		case seventeen:
			colorValue = theme.getFillingColor17();
			break;
		case eighteen:
			colorValue = theme.getFillingColor18();
			break;
		case nineteen:
			colorValue = theme.getFillingColor19();
			break;
		case twenty:
			colorValue = theme.getFillingColor20();
			break;
		}
		return colorValue;
	}

	/**
	 * Same lookup for the ten text colour slots.
	 */
	private String resolveTxtColor(ThemeInfo theme, ITheme.TxtColor color) {
		String colorValue = null;
		switch (color) {
		case one:
			colorValue = theme.getTxtColor1();
			break;
		case two:
			colorValue = theme.getTxtColor2();
			break;
		case three:
			colorValue = theme.getTxtColor3();
			break;
		case four:
			colorValue = theme.getTxtColor4();
			break;
		case five:
			colorValue = theme.getTxtColor5();
			break;
		case six:
			colorValue = theme.getTxtColor6();
			break;
		case seven:
			colorValue = theme.getTxtColor7();
			break;
		case eight:
			colorValue = theme.getTxtColor8();
			break;
		case nine:
			colorValue = theme.getTxtColor9();
			break;
		case ten:
			colorValue = theme.getTxtColor10();
			break;
		}
		return colorValue;
	}

	/**
	 * Falls back to the bundled colour when there is no theme or the slot is empty. A value such
	 * as "#FF0000" parses to opaque red, while a malformed string makes Color.parseColor throw
	 * IllegalArgumentException.
	 */
	@Override
	public int getTxtColor(int originColorId, ITheme.TxtColor color) {
		ThemeInfo theme = mThemeManager.getActiveTheme();
		if (theme == null) {
			return mContext.getResources().getColor(originColorId);
		}
		
		String colorValue = resolveTxtColor(theme, color);
		if (!TextUtils.isEmpty(colorValue)) {
			return Color.parseColor(colorValue);
		}
		
		return mContext.getResources().getColor(originColorId);
	}

	@Override
	public int getFillingColor(int originColorId, ITheme.FillingColor color) {
		ThemeInfo theme = mThemeManager.getActiveTheme();
		if (theme == null) {
			return mContext.getResources().getColor(originColorId);
		}
		
		String colorValue = resolveFillingColor(theme, color);
		if (!TextUtils.isEmpty(colorValue)) {
			return Color.parseColor(colorValue);
		}
		
		return mContext.getResources().getColor(originColorId);
	}

	@Override
	public Drawable getTxtDrawable(int originDrawable, ITheme.TxtColor color) {
		ThemeInfo theme = mThemeManager.getActiveTheme();
		// The drawable is mutated before use so the colour filter applies only to this copy and
		// not to other drawables loaded from the same resource.
		Drawable drawable = mContext.getResources().getDrawable(originDrawable).mutate();
		if(theme == null) {
			return drawable;
		}
		
		String colorValue = resolveTxtColor(theme, color);
		if(!TextUtils.isEmpty(colorValue)) {
			// SRC_IN keeps the drawable's shape from its alpha and paints it entirely in the theme
			// colour.
			drawable.setColorFilter(Color.parseColor(colorValue), PorterDuff.Mode.SRC_IN);
		}
		
		return drawable;
	}

	@Override
	public Drawable getFillingDrawable(int originDrawable, ITheme.FillingColor color) {
		ThemeInfo theme = mThemeManager.getActiveTheme();
		Drawable drawable = mContext.getResources().getDrawable(originDrawable).mutate();
		if(theme == null) {
			return drawable;
		}
		
		// With a theme but an empty slot, the untinted bundled drawable is returned.
		String colorValue = resolveFillingColor(theme, color);
		if(!TextUtils.isEmpty(colorValue)) {
			drawable.setColorFilter(Color.parseColor(colorValue), PorterDuff.Mode.SRC_IN);
		}
		
		return drawable;
	}

	/**
	 * A theme image is a file in the theme directory named by the enum's toString. A missing file,
	 * or one that Drawable.createFromPath cannot decode, falls through to the bundled default.
	 */
	@Override
	public Drawable getThemeDrawable(ITheme.ThemeDrawable themeDrawable) {
		ThemeInfo theme = mThemeManager.getActiveTheme();
		
		if (theme != null) {
			File outFile = new File(getThemeDir(theme.getId()), themeDrawable.toString());
			if (outFile.exists() && outFile.isFile()) {
				Drawable themeDr = Drawable.createFromPath(outFile.getAbsolutePath());
				if(themeDr != null) {
					return themeDr;
				}
			}
		}
		
		// Bundled defaults: several slots resolve to a transparent drawable, and any constant not
		// listed yields null.
		switch (themeDrawable) {
		case background:
			return mContext.getResources().getDrawable(R.drawable.public_background_drawable);
		case bottompic:
			return mContext.getResources().getDrawable(R.drawable.public_transparent);	
		case calendar:
			return mContext.getResources().getDrawable(R.drawable.public_transparent);	
		case home:
			return mContext.getResources().getDrawable(R.drawable.public_transparent);
		case my:
			return mContext.getResources().getDrawable(R.drawable.home_me_title_background);
		case newbutton:
			return mContext.getResources().getDrawable(R.drawable.main_note_new);
		case titlebar:
			return mContext.getResources().getDrawable(R.drawable.public_transparent);	
		default:
			return null;
		}
	}

	@Override
	public void applyBackground(View containerView) {
		ThemeInfo theme = mThemeManager.getActiveTheme();
		// With no theme, the bundled background colour is used.
		if (theme == null) {
			containerView.setBackgroundColor(mContext.getResources().getColor(R.color.public_background_color));
			return;
		}
		// A value of 0 selects a solid colour from filling slot one; any other value uses the
		// background image. In the colour case, a theme with no slot-one value falls back to the
		// bundled background colour.
		if (theme.getBackgroundUseImage() == 0) { // color
			containerView.setBackgroundColor(getFillingColor(R.color.public_background_color, ITheme.FillingColor.one));
		} else {// image
			containerView.setBackgroundDrawable(getThemeDrawable(ITheme.ThemeDrawable.background));
		}
	}
	
	/**
	 * 
	 *
	 * 添加一个监听主题改变的监听器
	 *
	 * @param tcl 监听器引用
	 */
	@Override
	public void addListener(ITheme.OnThemeChangeListener tcl) {
		// Listeners join ThemeManager's list, so they hear changes driven by its broadcasts; a
		// duplicate is ignored there.
		mThemeManager.addListener(tcl);
	}
	
	@Override
	public void removeListener(ITheme.OnThemeChangeListener tcl) {
		mThemeManager.removeListener(tcl);
	}
	
	/**
	 * The black theme is recognised only by its id, compared without regard to case.
	 */
	@Override
	public boolean isBlackTheme() {
		ThemeInfo theme = mThemeManager.getActiveTheme();
		if (theme == null) {
			return false;
		}
		return "black".equalsIgnoreCase(theme.getId());
	}
	
	/**
	 * With a theme active, the answer comes from its status bar translucent flag being 1, not from
	 * its id.
	 */
	@Override
	public boolean isDefaultTheme() {
		ThemeInfo theme = mThemeManager.getActiveTheme();
		if (theme == null) {
			return true;
		}
		return theme.getStatusBarTranslucent() == 1;
	}
	
	/**
	 * True whenever ThemeManager holds no active theme, the same case the getters above answer
	 * with bundled resources.
	 */
	@Override
	public boolean hasNoTheme() {
		return (mThemeManager.getActiveTheme() == null);
	}
}
