package com.drarivel.bestsong;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique within the process, for example PendingIntent request codes.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger ();
	
	private IdGenerator ()
	{
	}
	
	/** Each call returns a larger id than the one before, starting at 1. */
	public static int next ()
	{
		// Ids start over when the process restarts and turn negative after Integer.MAX_VALUE
		// calls.
		return lastId.incrementAndGet ();
	}
}
