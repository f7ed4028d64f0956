package com.drarivel.bestsong;

final class Audio529167$TrackInfoCallback
  implements TrackInfoCallback
{
  private final Audio529167 audio;
  private final AudioItem item;
  
  Audio529167$TrackInfoCallback(Audio529167 paramAudio529167, AudioItem paramAudioItem)
  {
    this.audio = paramAudio529167;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Removes dialog 3 before dialog 2 is shown, so both are never up at once.
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null TrackInfo still opens the dialog, with blank artist, album and year rather than stale
    // values.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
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
    // The flag is set before dialog 2 is shown, so its setup already sees track info as showing.
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
  }
}
