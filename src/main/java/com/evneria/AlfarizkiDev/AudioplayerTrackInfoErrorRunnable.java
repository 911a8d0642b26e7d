/*
 * Dismisses dialog 3 on the player activity and shows a long toast saying the track info could not
 * be obtained.
 */
package com.evneria.AlfarizkiDev;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorRunnable implements Runnable {
  final AudioplayerActivity player;

  AudioplayerTrackInfoErrorRunnable(AudioplayerActivity owner) {
    player = owner;
  }

  @Override // implements Runnable
  public final void run() {
    player.removeDialog(3);
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
