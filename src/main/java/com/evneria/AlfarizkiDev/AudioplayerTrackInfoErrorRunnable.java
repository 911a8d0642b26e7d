package com.evneria.AlfarizkiDev;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class AudioplayerTrackInfoErrorRunnable implements java.lang.Runnable {
  final AudioplayerActivity this$0;

  AudioplayerTrackInfoErrorRunnable(AudioplayerActivity owner) {
    this$0 = owner;
  }

  @Override // implements java.lang.Runnable
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
