/*
 * Forwards a URL info lookup's result for one item to the shared Audio529167: metadata opens track
 * info, and some errors keep the returned text.
 */
package com.drarivel.bestsong;

final class Audio529167$UrlInfoListener
  implements UrlInfoTask.Listener
{
  private final Audio529167 audio;
  private final AudioItem item;
  
  Audio529167$UrlInfoListener(Audio529167 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onError(String text, int code)
  {
    // Only codes -3 and -1 store the text in lastBadHtml; any other code is ignored.
    if ((code == -3) || (code == -1)) {
      this.audio.lastBadHtml = text;
    }
  }
}
