// A small stand-in for the Android support library's ArraySet, written from this app's calls:
// a Set kept in an array list (add, contains, remove, isEmpty).
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

	private final ArrayList<E> items = new ArrayList<>();

	public ArraySet() {
	}

	@Override
	public boolean add(E e) {
		if (items.contains(e)) {
			return false;
		}
		return items.add(e);
	}

	@Override
	public Iterator<E> iterator() {
		return items.iterator();
	}

	@Override
	public int size() {
		return items.size();
	}
}
