package com.pelverel.lagubaliunited;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen through {@link #setContentView()}, shows the title in
 * the toolbar (the theme's action bar) and leads up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen shows the up arrow to its parent.
	 */
	public static class ActivityMenuHelper {

		/**
		 * True for the "material" toolbar style when the screen names a parent class that exists.
		 */
		public boolean isReachable(Context context, String style) {
			return "material".equals(style) && context instanceof AndromoActivity
					&& ((AndromoActivity) context).getParentClass() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		TypedValue value = new TypedValue();
		getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		onToolbarSwatchReady(value.data, -1);
	}

	/**
	 * Sets the screen's layout.
	 */
	protected abstract void setContentView();

	public void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Called once the toolbar colour is known; -1 for an accent means the theme's own.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int colorAccent) {
	}

	/**
	 * Class names of the screens this one leads up to; the first that exists is the parent.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return null;
	}

	protected String getActivityTitleForAnalytics() {
		return null;
	}

	Class<?> getParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// try the next one
			}
		}
		return null;
	}

	/**
	 * Finishes the options menu; with showSettings the menu also offers the settings screen.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
		if (showSettings) {
			menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.settings);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && getParentClass() != null) {
			Intent intent = new Intent(this, getParentClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		} else if (item.getItemId() == R.id.settings) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
