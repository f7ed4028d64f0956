// A small stand-in for the Android support library's menu item helper (obfuscated name g), written
// from this app's calls: b(item) shows the item busy with an indeterminate progress action view,
// a(item) restores it.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class g {

	private g() {
	}

	/** Shows the menu item busy. */
	public static MenuItem b(MenuItem item) {
		return item.setActionView(com.drarivel.bestsong.R.layout.action_progress);
	}

	/** Shows the menu item as before. */
	public static MenuItem a(MenuItem item) {
		return item.setActionView((View) null);
	}
}
