package com.drarivel.bestsong;

import android.widget.Toast;

final class Audio529167$TrackInfoFailure
  implements Runnable
{
  private final Audio529167 audio;
  
  Audio529167$TrackInfoFailure(Audio529167 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    // Dismisses the progress dialog before the long toast, so the failure never leaves it on screen.
    this.audio.removeDialog(Audio529167.INFO_TASK);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
