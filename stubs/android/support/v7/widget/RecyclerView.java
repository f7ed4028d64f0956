// A small stand-in for the Android support library's RecyclerView, written from this app's calls:
// a vertical list built on android.widget.ListView. Its Adapter is a BaseAdapter that creates a
// ViewHolder per row view and binds it; LinearLayoutManager finds and scrolls to rows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

public class RecyclerView extends ListView {

	public static final int NO_POSITION = -1;

	private Adapter adapter;
	private LinearLayoutManager layoutManager;

	// Made from the layout
	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Rows keep their size here anyway. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		if (this.layoutManager != null) {
			this.layoutManager.recyclerView = null;
		}
		this.layoutManager = layoutManager;
		if (layoutManager != null) {
			layoutManager.recyclerView = this;
		}
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		super.setAdapter(adapter);
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	/** A row's view and what the adapter keeps of it. */
	public static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			if (itemView == null) {
				throw new IllegalArgumentException("itemView may not be null");
			}
			this.itemView = itemView;
		}
	}

	/** Makes and binds the rows; the list asks it through the BaseAdapter methods. */
	public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

		private final Map<View, VH> holders = new WeakHashMap<>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		@Override
		public final int getCount() {
			return getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			VH holder = convertView != null ? holders.get(convertView) : null;
			if (holder == null) {
				holder = onCreateViewHolder(parent, 0);
				holders.put(holder.itemView, holder);
			}
			onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}
}
