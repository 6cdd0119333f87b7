/*
 * Static readers of theme attributes. Each one obtains a one-element TypedArray, reads index 0
 * with a fallback and recycles the array. obtainTheme builds a derived theme, which
 * getForegroundColor and getInactiveColor can then read for a colour and its dimmed form.
 */
package com.teldeto.bossjassmanak;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads attributes of the context's theme and of theme overlays such as the toolbar theme.
 */
final class ThemeAttrs
{
	/**
	 * The resource a reference attribute points to; 0 when the theme does not set it.
	 */
	static int getResourceId(Context context, int attr)
	{
		// No AttributeSet is passed, so only the theme and its defaults are consulted.
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int resId = values.getResourceId(0, 0);
		// The value is read before recycle returns the array to the shared pool.
		values.recycle();
		return resId;
	}

	/**
	 * The context's theme with the style themeRes applied over it, as a view with
	 * android:theme sees it.
	 */
	static Resources.Theme obtainTheme(Context context, int themeRes)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// The context's theme is copied first, so attributes that themeRes does not set keep their
		// values.
		theme.setTo(context.getTheme());
		// force true lets themeRes override attributes that are already set.
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/**
	 * The theme's android:textColorPrimary (the default colour of a colour state list).
	 */
	static int getForegroundColor(Resources.Theme theme)
	{
		TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/**
	 * activeColor with its alpha scaled by the theme's android:disabledAlpha.
	 */
	static int getInactiveColor(Resources.Theme theme, int activeColor)
	{
		TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		// Falls back to 1f when the theme sets no disabledAlpha, which returns the colour
		// unchanged.
		float disabledAlpha = values.getFloat(0, 1f);
		values.recycle();
		// E.g. an opaque colour (alpha 255) with disabledAlpha 0.5 gives round(127.5) = 128.
		int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);
		// The RGB bits are kept and only the top byte is replaced; alpha stays within 0 to 255, so
		// the shift fits.
		return (activeColor & 0x00ffffff) | (alpha << 24);
	}

	/**
	 * The colour a colour attribute of the context's theme holds; 0 when the theme does not set it.
	 */
	static int getColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
