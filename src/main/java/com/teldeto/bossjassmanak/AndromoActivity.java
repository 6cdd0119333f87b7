/*
 * Base activity whose lifecycle sets the call order for every screen. The subclass's
 * setContentView must install a layout before the toolbar lookup. The toolbar field is set only
 * when the toolbar is enabled and the layout has one, and onPostCreate uses that field to decide
 * whether to send colours. ParentChecker asks the package manager whether any listed parent class
 * is a declared activity, and the Up arrow depends on that answer. The ad load is posted to the
 * decor view, so it runs after the subclass has finished setting up.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens. onCreate lets the subclass set its layout, then makes the layout's
 * R.id.toolbar the action bar (with the Up arrow when a parent screen is reachable). After the
 * subclass's onCreate the toolbar colours go to onToolbarSwatchReady, and once the screen is
 * shown onDelayedAdLoad runs.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Null when the toolbar is disabled or the layout has no R.id.toolbar; onPostCreate then skips
	 * onToolbarSwatchReady.
	 */
	private Toolbar toolbar;

	/**
	 * Tells whether a parent screen is reachable: one of getParentClassNamesArray() that the
	 * manifest declares as an activity.
	 */
	public static class ParentChecker
	{
		/**
		 * style names the kind of Up affordance (the screens pass "material", the toolbar arrow);
		 * the check is the same for any style.
		 */
		public boolean isReachable(Activity activity, String style)
		{
			// Only AndromoActivity subclasses can list parent class names, so any other activity
			// has no reachable parent.
			if (!(activity instanceof AndromoActivity))
				return false;
			String[] classNames = ((AndromoActivity)activity).getParentClassNamesArray();
			if (classNames == null)
				return false;
			PackageManager packageManager = activity.getPackageManager();
			for (String className : classNames)
			{
				try
				{
					// getActivityInfo throws NameNotFoundException for a class the manifest does
					// not declare, so the first declared name ends the loop and later names are
					// not checked.
					packageManager.getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// Not declared: try the next one.
				}
			}
			// Also reached for an empty array.
			return false;
		}
	}

	/** Whether the base class colours the window itself (the screens do it: false). */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** The subclass sets its layout here; called from onCreate. */
	protected abstract void setContentView();

	/** Class names of the screens that may be this screen's parent. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/**
	 * Called after onCreate with the toolbar's background (colorPrimary) and foreground (the
	 * toolbar theme's text colour, -1 without a toolbar theme).
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before findViewById, because the toolbar lives in the layout the subclass
		// installs here.
		setContentView();

		if (isToolbarEnabled())
		{
			toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				// The Up arrow depends on the subclass's answer, which is typically
				// ParentChecker's manifest check.
				if (isParentReachable())
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// After the subclass's onCreate, so the views the swatch colours exist.
		if (toolbar != null)
		{
			int foregroundColor = -1;
			int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			// A resource id of 0 means the theme has no toolbar_theme attribute, so the foreground
			// stays -1.
			if (toolbarTheme != 0)
				foregroundColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainTheme(this, toolbarTheme));
			// The background always comes from the activity theme's colorPrimary, whether or not a
			// toolbar theme exists.
			onToolbarSwatchReady(ThemeAttrs.getColor(this, R.attr.colorPrimary), foregroundColor);
		}

		// The decor view runs this once it is attached, i.e. once the screen is shown.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * Late (re)load of the content ad; the subclass loads it.
	 */
	public void onDelayedAdLoad()
	{
	}

	public void setToolbarTitle(int stringRes)
	{
		// Also reaches the toolbar once it is the action bar.
		setTitle(stringRes);
	}

	/**
	 * Ends the subclass's onCreateOptionsMenu: the menu the subclass inflated is shown.
	 * addBaseItems asks for items of the base class, which has none (every caller passes false).
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		// The result is AppCompatActivity's own for the menu; inflater and addBaseItems are not
		// read.
		return super.onCreateOptionsMenu(menu);
	}

}
