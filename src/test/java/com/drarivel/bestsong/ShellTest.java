/*
 * Robolectric checks of the main screen shell: menu check state following the mode indicators,
 * theme colours on the controls, sharing with nothing selected, and Home on a screen with no
 * parent. Each test launches a fresh activity on a new Host.
 */
package com.drarivel.bestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	private Host host;
	private Audio529167 a;

	@Before
	public void start() {
		Host.startServer();
		host = new Host();
		a = host.launch().get();
	}

	private boolean checked(Menu menu, int id) {
		return menu.findItem(id).isChecked();
	}

	/**
	 * The controls are ImageViews tinted with a colour filter, which this returns for comparison.
	 */
	private PorterDuffColorFilter tint(int id) {
		return (PorterDuffColorFilter) ((ImageView) a.findViewById(id)).getColorFilter();
	}

	@Test // the options menu with the current modes checked, and the controls in the theme's colours
	public void screenOpensWithMenuAndThemeColours() {
		Menu menu = shadowOf(a).getOptionsMenu();
		assertTrue(checked(menu, R.id.shuffle_mode_off) && checked(menu, R.id.repeat_mode_off));
		a.findViewById(R.id.indicator_repeat).performClick();
		a.findViewById(R.id.indicator_shuffle).performClick();
		// One click on each indicator turns repeat from off to single and shuffle from off to on;
		// onPrepareOptionsMenu syncs the menu checks to the new modes.
		a.onPrepareOptionsMenu(menu);
		assertTrue(checked(menu, R.id.shuffle_mode_on) && checked(menu, R.id.repeat_mode_single));

		int primary = a.getColor(R.color.primary);
		int accent = a.getColor(R.color.accent);
		int secondary = a.getColor(R.color.secondary);
		assertEquals(primary, ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), tint(id));
		}
		for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
			assertEquals(accent, ((TextView) a.findViewById(id)).getCurrentTextColor());
		}
		a.findViewById(R.id.indicator_shuffle).performClick();
		// The first click left the shuffle tint at the accent colour, as the loop checked; a
		// second click changes it to the secondary colour.
		assertEquals(new PorterDuffColorFilter(secondary, PorterDuff.Mode.SRC_IN), tint(R.id.indicator_shuffle));
	}

	@Test // with no track playing or selected, share names the screen by its title
	public void shareWithNothingNamesTheScreen() {
		shadowOf(a).clickMenuItem(R.id.share);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to " + a.getString(R.string.Audio529167_activity_title), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test // the one screen is its own parent: no Up arrow, and home only closes it
	public void noUpArrowWithoutParent() {
		// The DISPLAY_HOME_AS_UP bit must be clear.
		assertEquals(0, a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
		// Home finishes the activity without starting any other.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
