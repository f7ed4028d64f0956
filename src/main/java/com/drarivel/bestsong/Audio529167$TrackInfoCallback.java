package com.drarivel.bestsong;

final class Audio529167$TrackInfoCallback
  implements TrackInfoCallback
{
  private final Audio529167 audio;
  private final AudioItem item;
  
  Audio529167$TrackInfoCallback(Audio529167 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Removes the progress dialog before the track info dialog is shown, so both are never up at once.
    this.audio.removeDialog(Audio529167.INFO_TASK);
    this.audio.infoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with blank artist, album and year rather than stale
    // values.
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Shoutcast text is always cleared here, whatever the lookup returned.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    // The flag is set before the track info dialog is shown, so its setup already sees track info as showing.
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(Audio529167.TRACK_INFO_DIALOG);
  }
}
