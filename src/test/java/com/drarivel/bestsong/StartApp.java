/*
 * Launches whichever activity the app's launcher intent names under Robolectric, then waits until
 * the playlist list has rows and loading has stopped. It then lays the window out at a fixed 720
 * by 1280 size. It prints the title, each row's texts and the player controls' texts, and draws
 * the same laid-out window into a PNG. The server and Host must exist before the intent is
 * resolved.
 */
package com.drarivel.bestsong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric from its launcher intent, with the stand-in server of
 * stubs/ running, prints what the screen shows and writes target/screenshot.png. Not part of the
 * test run: `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.startServer();
		Host host = new Host();
		Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		ViewGroup list = activity.findViewById(R.id.recycler);
		// Both conditions are needed, because rows may appear while the playlist manager still
		// reports loading.
		host.waitFor("the playlist rows", () -> list.getChildCount() > 0 && !Audio529167_PlaylistManager.isLoading(activity));
		host.settle(500);

		View decor = activity.getWindow().getDecorView();
		// Exact specs fix the window size, so layout and the bitmap below share one size; without
		// measure and layout the decor could draw nothing.
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		System.out.println("Title: " + activity.getTitle());
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + texts(list.getChildAt(i)));
		}
		System.out.println("Player: " + texts(activity.findViewById(R.id.music_controls)));

		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must exist or
		// FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}

	/**
	 * Collects texts depth-first; a row holding TextViews "A" and "B" gives "[A][B]", and views
	 * without text add nothing.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				text.append(texts(group.getChildAt(i)));
			}
		}
		return text.toString();
	}
}
