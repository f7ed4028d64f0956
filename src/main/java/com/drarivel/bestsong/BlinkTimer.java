package com.drarivel.bestsong;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every interval while running is set. The caller posts the first run. */
public class BlinkTimer {

	public boolean running;
	public final Handler handler = new Handler(Looper.getMainLooper());
	public final Runnable task;
	public long interval = 500L;

	public BlinkTimer(final Runnable runnable) {
		task = new Runnable() {
			@Override
			public final void run() {
				runnable.run();
				// Clearing running stops the repeats after the current run; starting again needs a
				// new post of task.
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
