package com.drarivel.bestsong;

final class Audio529167$UrlInfoListener
  implements UrlInfoTask.Listener
{
  private final Audio529167 audio;
  private final AudioItem item;
  
  Audio529167$UrlInfoListener(Audio529167 paramAudio529167, AudioItem paramAudioItem)
  {
    this.audio = paramAudio529167;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.audio.showTrackInfo(this.item, paramTrackMetadata);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 record the returned text as the last bad HTML; any other code is
    // dropped without a trace.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audio.lastBadHtml = paramString;
    }
  }
}
