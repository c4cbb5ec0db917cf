/*
 * Base FragmentActivity whose subclasses fill in abstract hooks. onCreate first runs the analytics
 * calls, then the subclass's layout hook, then sets up the action bar. Up navigation resolves a
 * parent class by reflection from a list of names and returns to it with CLEAR_TOP. onPostCreate
 * then hands neutral toolbar colours to the subclass.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens. It starts the analytics session and logs the screen's page view, sets the screen's layout through the no-arg setContentView() hook before
 * the screen looks up its views, gives the action bar its title and Up button, and hands the
 * toolbar colours to the screen once its onCreate has run.
 */
public abstract class AndromoActivity extends FragmentActivity
{
	/**
	 * Tells whether the activity runs under a theme family, such as "material".
	 */
	public static class ThemeChecker
	{
		public ThemeChecker()
		{
		}

		public boolean isTheme(Activity a, String themeName)
		{
			// Only the name "material" on API 21 or later gives true; "holo", or "material" on API
			// 19, gives false.
			return "material".equals(themeName) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * @param backgroundColor the toolbar's background colour, or -1 for none
	 * @param textColor the toolbar's text colour, or -1 to take it from the toolbar theme
	 */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		com.flurry.android.a.start(new LaunchCallback());
		Analytics.logPageView(getActivityTypeForAnalytics());
		// The layout is set here, before the action bar is fetched and before any subclass code
		// after super.onCreate looks up its views.
		setContentView();

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			if (!isToolbarEnabled())
			{
				actionBar.hide();
			}
			// The Up arrow shows only when getParentClass finds a target, so detail screens and
			// screens with an unreachable parent get none.
			actionBar.setDisplayHomeAsUpEnabled(getParentClass() != null);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// -1, -1 asks for no background and the theme's text colour; this runs after the
		// subclass's onCreate has finished.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int stringRes)
	{
		setTitle(stringRes);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
	{
		// Overload that folds in whether the caller already handled the menu: the result is true
		// if either the base menu or the caller did.
		return super.onCreateOptionsMenu(menu) || handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Class<?> parent = getParentClass();
		// Only the home (Up) item is handled here; without a parent it falls through to the
		// framework.
		if (item.getItemId() == android.R.id.home && parent != null)
		{
			// CLEAR_TOP brings back an existing parent instance by clearing the screens above it,
			// and finish() removes this screen even when no parent was on the stack.
			startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first reachable class of getParentClassNamesArray, or null when the screen has no parent
	 * to go Up to.
	 */
	private Class<?> getParentClass()
	{
		if (isDetailActivity() || !isParentReachable())
		{
			return null;
		}
		for (String name : getParentClassNamesArray())
		{
			try
			{
				Class<?> parent = Class.forName(name);
				// A name that resolves to this screen's own class is skipped, so Up never reopens
				// itself. E.g. ["Main", this class] with Main missing returns null.
				if (parent != getClass())
				{
					return parent;
				}
			}
			catch (ClassNotFoundException e)
			{
				// Not a class of this app: no Up to it.
			}
		}
		return null;
	}
}
