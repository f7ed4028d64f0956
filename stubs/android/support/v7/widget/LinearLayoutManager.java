// A small stand-in for the Android support library's LinearLayoutManager, written from this app's
// calls: the vertical list's first fully visible row and scrolling to a row.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {

	// Set by RecyclerView.setLayoutManager
	RecyclerView recyclerView;

	public LinearLayoutManager(Context context) {
	}

	/** The position of the first row shown whole, or RecyclerView.NO_POSITION when none is. */
	public int findFirstCompletelyVisibleItemPosition() {
		RecyclerView list = recyclerView;
		if (list == null) {
			return RecyclerView.NO_POSITION;
		}
		int top = list.getPaddingTop();
		int bottom = list.getHeight() - list.getPaddingBottom();
		int first = list.getFirstVisiblePosition();
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			if (child.getTop() >= top && child.getBottom() <= bottom) {
				return first + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}

	public void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.setSelection(position);
		}
	}
}
