package com.drarivel.bestsong;

/**
 * Null-safe equality, for comparing fields that may be null.
 */
public final class ObjectsEquality {

	private ObjectsEquality() {
	}

	/** True when both are null, or when a equals b. */
	public static boolean equal(Object a, Object b) {
		// Identity first, so equal(x, x) is true without calling equals.
		return a == b || (a != null && a.equals(b));
	}
}
