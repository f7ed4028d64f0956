package com.drarivel.bestsong;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, sets up the
 * framework action bar, and hands the toolbar theme's colours to onToolbarSwatchReady once the
 * subclass has built its screen.
 */
public class AndromoActivity extends Activity {

	/**
	 * Tells whether Up from an activity leads to a parent screen: the parent is the app's first
	 * screen (index 0 of the activity's parent class names), reachable from every other screen.
	 */
	public static class ParentChecker {
		// The style names the toolbar style of the caller; it does not change the answer.
		public boolean isReachable(Activity activity, String style) {
			// Up is offered only when the first screen resolves to a class other than this
			// activity's own, so the first screen gets no Up.
			Class<?> parent = getParentClass(activity);
			return parent != null && parent != activity.getClass();
		}

		static Class<?> getParentClass(Activity activity) {
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			if (names == null || names.length == 0) {
				return null;
			}
			try {
				// Names are relative to the app's package; a name that resolves to no class gives
				// no parent instead of an exception.
				return Class.forName(activity.getPackageName() + '.' + names[0]);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate and the layout, so it is set up ahead of the code they run.
		NetworkChecker.init(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			// The title and the Up flag are set even on a hidden bar, so a later show() needs no
			// further setup.
			actionBar.setTitle(getTitle());
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs after the subclass's onCreate, so onToolbarSwatchReady sees the finished screen.
		super.onPostCreate(savedInstanceState);

		// -1 stands for a colour the toolbar theme does not give
		int primary = -1;
		int accent = -1;
		int themeId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			Context themeContext = ThemeAttrs.getThemeContext(this, themeId);
			primary = ThemeAttrs.getColor(themeContext, android.R.attr.colorPrimary);
			accent = ThemeAttrs.getAccentColor(themeContext);
			// ThemeAttrs gives 0 for a colour the theme does not set
			if (primary == 0) {
				// A theme colour that really is 0 (transparent black) is treated as unset too.
				primary = -1;
			}
			if (accent == 0) {
				accent = -1;
			}
		}
		// The status bar is coloured only when the subclass opts in and the theme gives a primary
		// colour.
		if (getHandleCustomWindowColor() && primary != -1) {
			getWindow().setStatusBarColor(primary);
		}
		onToolbarSwatchReady(primary, accent);
	}

	/** Lays out the screen; called from onCreate. */
	protected void setContentView() {
	}

	/** Called once the toolbar colours are resolved and the screen is built. */
	protected void onToolbarSwatchReady(int primary, int accent) {
	}

	/** True when this base colours the status bar with the toolbar's primary colour. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Class names (relative to the package) of the app's screens; index 0 is the first screen. */
	public String[] getParentClassNamesArray() {
		// Empty by default, so ParentChecker finds no parent unless a subclass overrides this.
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return String.valueOf(getTitle());
	}

	/** Hook for ads loaded after the screen; ads are not built in this app, so nothing calls it here. */
	public void onDelayedAdLoad() {
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Routes the framework's retain hook to the custom one; this base keeps nothing across
		// configuration changes.
		return onRetainCustomNonConfigurationInstance();
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * Finishes the options menu that the subclass inflated. extraItems asks for the base's own
	 * items; this app's base has none.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up: back to the parent screen when there is one, else close this one
			Class<?> parent = ParentChecker.getParentClass(this);
			// CLEAR_TOP with SINGLE_TOP returns to an existing parent instance rather than
			// stacking a new one.
			if (isParentReachable() && parent != null) {
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			// Finishes in both cases, so Up without a reachable parent only closes this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
