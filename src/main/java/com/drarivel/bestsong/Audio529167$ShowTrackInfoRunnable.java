package com.drarivel.bestsong;

final class Audio529167$ShowTrackInfoRunnable
  implements Runnable
{
  private final Audio529167 audio;
  private final AudioItem item;
  
  Audio529167$ShowTrackInfoRunnable(Audio529167 paramAudio529167, AudioItem paramAudioItem)
  {
    this.audio = paramAudio529167;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Same sequence as the callback, but every field but title and description is blanked because
    // no lookup result exists.
    this.audio.removeDialog(3);
    this.audio.infoTask = null;
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
