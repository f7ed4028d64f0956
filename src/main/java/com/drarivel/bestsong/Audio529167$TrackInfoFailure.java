package com.drarivel.bestsong;

import android.widget.Toast;

final class Audio529167$TrackInfoFailure
  implements Runnable
{
  private final Audio529167 audio;
  
  Audio529167$TrackInfoFailure(Audio529167 paramAudio529167)
  {
    this.audio = paramAudio529167;
  }
  
  @Override
  public final void run()
  {
    // Dismisses dialog 3 before the long toast, so the failure never leaves it on screen.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
