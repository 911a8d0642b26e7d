package com.evneria.AlfarizkiDev;

/**
 * Callback for a track file request; it hands a loaded file on to the owner for its item and keeps
 * the message of certain errors.
 */
final class AudioplayerFileCallback implements TrackLoader.Listener {
  final AudioplayerActivity player;
  final AudioItem item;

  AudioplayerFileCallback(AudioplayerActivity owner, AudioItem item) {
    player = owner;
    this.item = item;
  }

  @Override // implements TrackLoader.Listener
  public final void onLoaded(TrackLoadResult file) {
    player.handleTrackLoaded(item, file);
  }

  @Override // implements TrackLoader.Listener
  public final void onStatus(String error, int errorCode) {
    switch (errorCode) {
      // Only codes -1 and -3 store the message in pendingPath; all other codes are dropped.
      case -1:
      case -3:
        player.pendingPath = error;
        break;
      default:
        break;
    }
  }
}
