/*
 * Runnable that shows the track info dialog for one item without fetched metadata. It dismisses
 * the progress dialog, clears the pending lookup, fills the shared track info fields on
 * Audio529167 from the item, and resets the scroll before showing the dialog.
 */
package com.drarivel.bestsong;

final class Audio529167$ShowTrackInfoRunnable
  implements Runnable
{
  private final Audio529167 audio;
  private final AudioItem item;
  
  Audio529167$ShowTrackInfoRunnable(Audio529167 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio529167.INFO_TASK);
    this.audio.infoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    // No metadata is fetched on this path, so these fields are blanked rather than left over from
    // an earlier track.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio529167.TRACK_INFO_DIALOG);
  }
}
