// Stand-in for android.support.v4.view.g, the support library's MenuItemCompat under its obfuscated
// name, which no registry serves under that name: b(item) shows a spinning progress action view on
// the menu item, a(item) takes it away.
package android.support.v4.view;

import android.view.MenuItem;

import com.Bravenix.Poppy.Mercury.Offline.R;

public final class g {

	private g() {
	}

	public static MenuItem b(MenuItem item) {
		return item.setActionView(R.layout.refresh_progress);
	}

	public static MenuItem a(MenuItem item) {
		return item.setActionView(null);
	}
}
