package com.drarivel.bestsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shoutcast.ShoutcastServer;

/**
 * Test helper that plays the system's part under Robolectric: creates each service once, binds it,
 * delivers started-service intents and PendingIntents to it, supplies the media decoder's info and
 * waits for background work.
 */
final class Host {
	/**
	 * Every media source reports this length, in ms.
	 */
	static final int DURATION = 10000;
	private static ShoutcastServer server;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One instance per service class, so starts and binds reach the same object.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/** Robolectric records a bind like a start; these intents only ever bind, so they are not delivered. */
	private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
	/**
	 * Counts upward from 1 across all delivered intents.
	 */
	private int startId;

	Host() {
		// The statics are cleared, so each Host begins like a new process; a LocalBroadcastManager
		// left over would keep the previous application and its receivers.
		clearStatic(Audio529167_PlaylistManager.class, "currentPlaylist");
		clearStatic(AudioCacheService.class, "serviceCaches");
		clearStatic(LocalBroadcastManager.class, "mInstance");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Each source reports 10000 ms and takes 100 ms of looper time to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 100));
		bindable(AudioService.class, "com.drarivel.bestsong.audio.action.START", "com.drarivel.bestsong.audio.action.PLAY");
		// The cache service is bound by an intent with no action.
		bindable(AudioCacheService.class, (String) null);
		bindOnly.add(new Intent.FilterComparison(new Intent("com.drarivel.bestsong.audio.action.START", null, app, AudioService.class)));
		bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
	}

	/** Starts the stand-in Shoutcast server on the sample tracks' port, once per test run; waits while another run holds the port. */
	static void startServer() {
		long end = System.currentTimeMillis() + 120000;
		// The server is static, so it starts once per JVM and later calls return at once.
		while (server == null) {
			try {
				server = ShoutcastServer.start(8000);
			} catch (IOException e) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("stand-in server could not start on port 8000", e);
				}
				// Retries every 500 ms for up to 120 s while the port stays busy.
				sleep(500);
			}
		}
	}

	/** Opens the app from its launcher intent and waits until the playlist rows show. */
	ActivityController<Audio529167> launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<Audio529167> controller = Robolectric.buildActivity(Audio529167.class, intent).setup();
		// Rows can appear before loading ends, so both must hold.
		waitFor("the playlist rows", () -> list(controller.get()).getChildCount() > 0 && !Audio529167_PlaylistManager.isLoading(app));
		return controller;
	}

	static RecyclerView list(Activity activity) {
		return activity.findViewById(R.id.recycler);
	}

	static LinearLayoutManager rows(Activity activity) {
		return (LinearLayoutManager) list(activity).getLayoutManager();
	}

	/** A new view of the row, bound as the list binds it. */
	@SuppressWarnings("unchecked")
	static View row(Activity activity, int index) {
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list(activity).getAdapter();
		// View type 0: every row is built with the same view type.
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list(activity), 0);
		adapter.bindViewHolder(holder, index);
		return holder.itemView;
	}

	/** The playlist that the rows show. */
	static Playlist shown(Activity activity) {
		return ((PlaylistAdapter) list(activity).getAdapter()).playlist;
	}

	/** The row's context menu item with that title, built as a long press builds it; null when not offered. */
	static MenuItem contextItem(Activity activity, int index, int titleRes) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, index).createContextMenu(menu);
		String title = activity.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			// Titles are CharSequences, so they are compared by content.
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Chooses the row's context menu item with that title. */
	static void choose(Activity activity, int index, int titleRes) {
		MenuItem item = contextItem(activity, index, titleRes);
		if (item == null) {
			throw new AssertionError("no context menu item " + activity.getString(titleRes) + " for row " + index);
		}
		// Calls the activity's handler directly with the built item.
		activity.onContextItemSelected(item);
	}

	private static void clearStatic(Class<?> cls, String name) {
		try {
			Field field = cls.getDeclaredField(name);
			field.setAccessible(true);
			// A null static makes the code build a new instance; a renamed field fails here
			// instead of leaving old state behind.
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void bindable(Class<? extends Service> cls, String... actions) {
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, cls);
			// Creates the service at this point, so its onBind result serves every bind with that
			// action.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
					service(cls.getName()).onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		return (T) service(cls.getName());
	}

	private Service service(String className) {
		Service service = services.get(className);
		if (service == null) {
			try {
				// create() runs onCreate once; later lookups reuse this instance.
				service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/** Hands every started-service intent (PendingIntents included) to its one service instance. */
	void deliver() {
		Intent intent;
		// Drains the queue, including intents started while earlier ones were handled.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (bindOnly.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
		}
	}

	/** Runs the main looper, its clock keeping pace, and delivers started services until the condition holds. */
	void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Moves the looper clock 20 ms per round alongside the 20 ms sleep, so posted delays
			// keep pace with the 15 s wall-clock limit.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			deliver();
			// Runs the work that the delivered intents posted before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Lets background work run for a while, delivering what it starts. */
	void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// Runs at least one round, even for 0 ms.
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			deliver();
			sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Advances the looper clock, as time passes while audio plays. */
	void advance(long millis) {
		// With 0, only work already due runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		deliver();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching cleared.
			Thread.currentThread().interrupt();
		}
	}
}
