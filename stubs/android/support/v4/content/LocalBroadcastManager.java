// A small stand-in for the Android support library's LocalBroadcastManager, written from this
// app's calls: in-process broadcasts, matched with IntentFilter.match and delivered on the main
// thread (posted to the main Looper), like the real one.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

	private static final Object LOCK = new Object();
	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler;
	private final List<Registration> registrations = new ArrayList<>();

	private static final class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;
		volatile boolean dead;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}
	}

	private LocalBroadcastManager(Context appContext) {
		this.appContext = appContext;
		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	/** One manager per application (a new application, as in a new test, gets a new one). */
	public static LocalBroadcastManager getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		synchronized (LOCK) {
			if (instance == null || instance.appContext != app) {
				instance = new LocalBroadcastManager(app);
			}
			return instance;
		}
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		synchronized (registrations) {
			registrations.add(new Registration(receiver, filter));
		}
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		synchronized (registrations) {
			for (int i = registrations.size() - 1; i >= 0; i--) {
				Registration r = registrations.get(i);
				if (r.receiver == receiver) {
					r.dead = true;
					registrations.remove(i);
				}
			}
		}
	}

	/** Returns true when some receiver matched; delivery happens later on the main thread. */
	public boolean sendBroadcast(final Intent intent) {
		String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
		final List<Registration> matched = new ArrayList<>();
		synchronized (registrations) {
			for (Registration r : registrations) {
				int match = r.filter.match(intent.getAction(), type, intent.getScheme(), intent.getData(),
						intent.getCategories(), "LocalBroadcastManager");
				if (match >= 0) {
					matched.add(r);
				}
			}
		}
		if (matched.isEmpty()) {
			return false;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Registration r : matched) {
					if (!r.dead) {
						r.receiver.onReceive(appContext, intent);
					}
				}
			}
		});
		return true;
	}
}
