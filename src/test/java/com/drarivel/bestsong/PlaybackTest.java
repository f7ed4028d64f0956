/*
 * Tests playback through the activity's buttons, menus and seek bar, using a real AudioService
 * under Robolectric. Each test starts from a freshly launched activity with the sample playlist.
 * The media player shadow reports a 10000 ms duration (Host.DURATION) for every source. Tests
 * therefore move playback time and reach a track's end by advancing the looper clock rather than
 * sleeping. The helpers tap a row and wait until its title plays, click a view or menu item and
 * then run posted work, and read view text, visibility and the activity's saved preferences.
 */
package com.drarivel.bestsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	private Host host;
	private Audio529167 a;
	private AudioService service;

	@Before
	public void start() {
		Host.startServer();
		host = new Host();
		a = host.launch().get();
		service = host.service(AudioService.class);
	}

	/**
	 * Requires both the playing state and a current item with that title, so a track that is still
	 * preparing does not count.
	 */
	private boolean playing(String title) {
		return service.isPlaying() && service.getCurrentItem() != null && title.equals(service.getCurrentItem().title);
	}

	/**
	 * Clicks a freshly bound copy of the row, so rows off screen can be tapped too; the title
	 * comes from the shown playlist.
	 */
	private void tap(int row) {
		Host.row(a, row).performClick();
		String title = Host.shown(a).getItem(row).title;
		host.waitFor(title + " playing", () -> playing(title));
	}

	/**
	 * advance(0) runs the work that the click posted without moving the clock.
	 */
	private void click(int id) {
		a.findViewById(id).performClick();
		host.advance(0);
	}

	private void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		host.advance(0);
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * The preferences file where the activity stores the PLAYLIST_MODE and REPEAT_MODE names.
	 */
	private SharedPreferences prefs() {
		return a.getSharedPreferences("com.drarivel.bestsong.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void tapRowPlaysAndShowsProgress() {
		tap(0);
		assertEquals("Morning Tone", text(R.id.track_title));
		// The 10000 ms duration shows as 0:10.
		assertEquals("0:10", text(R.id.time_total));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		// At 3500 ms the label shows 0:03, so partial seconds are dropped; the seek bar counts in
		// ms, and 3500 / 1000 gives 3.
		host.advance(3500);
		assertEquals("0:03", text(R.id.time_current));
		assertEquals(3, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress() / 1000);
	}

	@Test
	public void pauseBlinksAndPlayResumes() {
		tap(0);
		host.advance(2000);
		click(R.id.pause);
		int at = service.getPosition();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// While paused, the current time blinks: it is hidden 600 ms after the pause and shown
		// again 500 ms later, and the position does not move.
		host.advance(600);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		host.advance(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(at, service.getPosition());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		host.advance(1000);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		// After resuming, 1000 ms of clock moves the position by 1000, within 50.
		assertEquals(at + 1000, service.getPosition(), 50);
	}

	@Test
	public void nextAndPreviousMoveTracks() {
		tap(0);
		a.findViewById(R.id.next).performClick();
		host.waitFor("next track", () -> playing("Evening Tone"));
		assertEquals("Evening Tone", text(R.id.track_title));
		a.findViewById(R.id.prev).performClick();
		host.waitFor("previous track", () -> playing("Morning Tone"));
		// Another playlist in the service: next and previous only move the selection
		service.setPlaylist(new Playlist.PlaylistExpander("other", null).build());
		click(R.id.next);
		click(R.id.next);
		// With another playlist in the service, the selection moves 0 to 1 to 2 and back to 1,
		// while the service keeps playing Morning Tone.
		assertEquals(2, Host.shown(a).getCurrentIndex());
		click(R.id.prev);
		assertEquals(1, Host.shown(a).getCurrentIndex());
		assertTrue(playing("Morning Tone"));
	}

	@Test
	public void seekBarDragMovesPlayback() {
		tap(0);
		SeekBar bar = a.findViewById(R.id.seekbar);
		// Calls the listener with fromUser true, as a drag would; the service seeks to 6000 and
		// the label and bar follow.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
		host.advance(0);
		assertEquals(6000, service.getPosition(), 50);
		assertEquals("0:06", text(R.id.time_current));
		assertEquals(6000, bar.getProgress());
	}

	@Test
	public void menuStopResetsPlayer() {
		tap(0);
		host.advance(2500);
		// Stop resets the time, the bar and the title, and shows the play button.
		menu(R.id.stop);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
		assertEquals("", text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void shuffleButtonAndMenu() {
		ImageView icon = a.findViewById(R.id.indicator_shuffle);
		// The icon's color filter is compared to tell shuffle on from off.
		Object off = icon.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		Object on = icon.getColorFilter();
		assertNotEquals(off, on);
		Playlist p = Host.shown(a);
		// Taps the first track in shuffled order, using its index in items, so next must move to
		// shuffledItems[1].
		tap(p.items.indexOf(p.shuffledItems.get(0)));
		a.findViewById(R.id.next).performClick();
		host.waitFor("next in shuffle order", () -> playing(p.shuffledItems.get(1).title));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(off, icon.getColorFilter());
		// The menu sets the same mode and icon tint as the button does.
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(on, icon.getColorFilter());
	}

	@Test
	public void repeatButtonCyclesAndMenuSets() {
		ImageView icon = a.findViewById(R.id.indicator_repeat);
		// Three clicks pass through ONE_TRACK, ALL_TRACKS and OFF in that order, each with its own
		// toast and saved name; OFF shows the same icon as ALL_TRACKS.
		String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
			assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void menuShareSendsTrack() {
		// Row 3 is Remote Sample; the shared text is its title followed by its URL.
		tap(3);
		menu(R.id.share);
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Listening to Remote Sample http://localhost:8000/remote_sample.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
		// Stopped: the selected track is shared
		a.findViewById(R.id.next).performClick();
		host.waitFor("next track", () -> playing("Live Stream"));
		menu(R.id.stop);
		menu(R.id.share);
		assertEquals("Listening to Live Stream http://localhost:8000/live", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	// With nothing playing it toasts; with a track playing it brings that row into view
	@Test
	public void menuGotoCurrentTrack() {
		// With nothing playing, the menu item only shows a toast.
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		tap(6);
		LinearLayoutManager list = Host.rows(a);
		// Scrolls to the top so that row 6 is off screen before the menu is used.
		list.scrollToPosition(0);
		host.waitFor("list at the top", () -> list.findFirstVisibleItemPosition() == 0 && list.findLastVisibleItemPosition() < 6);
		menu(R.id.goto_current_track);
		host.waitFor("row 6 in view", () -> list.findLastVisibleItemPosition() == 6);
		// Only the first toast was shown, so the second use scrolled instead.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void timeFormatting() {
		// Negative times clamp to 0:00, and hours appear from one hour up: 36065000 ms is 10 h 1
		// min 5 s.
		assertEquals("0:00", TimeFormatter.format(-5000));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
		assertEquals("10:01:05", TimeFormatter.format(36065000));
	}

	// At a track's end: OFF moves on and stops after the last, ALL_TRACKS wraps, ONE_TRACK repeats
	@Test
	public void trackEndFollowsRepeatMode() {
		// Row 1 ends and playback moves on to Plain Tone, the next row.
		tap(1);
		host.advance(Host.DURATION + 500);
		assertTrue(playing("Plain Tone"));
		// Row 6 is the last row, so with repeat off the service stops once it ends.
		tap(6);
		host.advance(Host.DURATION + 500);
		assertEquals(AudioService.State.Stopped, service.getState());
		menu(R.id.repeat_mode_all);
		// ALL_TRACKS wraps from row 6 to Morning Tone in row 0; ONE_TRACK then restarts Morning
		// Tone from near the beginning.
		tap(6);
		host.advance(Host.DURATION + 500);
		assertTrue(playing("Morning Tone"));
		menu(R.id.repeat_mode_single);
		host.advance(Host.DURATION + 500);
		assertTrue(playing("Morning Tone"));
		assertTrue(service.getPosition() < 1000);
	}

	// STATE_CHANGED and track broadcasts in order; a PLAY for an unknown playlist without a load intent reports an error
	@Test
	public void stateBroadcasts() {
		List<String> got = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.drarivel.bestsong.broadcast.STATE_CHANGED");
		filter.addAction("com.drarivel.bestsong.broadcast.TRACK_CHANGED");
		filter.addAction("com.drarivel.bestsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.drarivel.bestsong.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra("com.drarivel.bestsong.extra.STATE");
				String text = intent.getStringExtra("com.drarivel.bestsong.extra.NOW_PLAYING_TEXT");
				String error = intent.getStringExtra("com.drarivel.bestsong.extra.ERROR_MESSAGE");
				int index = intent.getIntExtra("com.drarivel.bestsong.extra.TRACK_INDEX", -1);
				// Each broadcast is recorded as its state, its now-playing text, its error message
				// or else "track" plus its index, in that order of preference.
				got.add(state != null ? state : text != null ? text : error != null ? error : "track " + index);
			}
		}, filter);
		tap(0);
		click(R.id.pause);
		menu(R.id.stop);
		// A PLAY for the unknown playlist "other", sent without a load intent, ends in the "Unable
		// to load the playlist" error.
		a.startService(new Intent(service.getPlayAction(), null, a, AudioService.class)
				.putExtra("com.drarivel.bestsong.extra.PLAYLIST_ID", "other"));
		host.advance(0);
		// The tap gives the track change, then the title, then Preparing and Playing; pause and
		// stop follow.
		assertEquals(Arrays.asList("track 0", "Morning Tone", "Preparing", "Playing", "Paused", "Stopped",
				"Unable to load the playlist"), got);
	}
}
