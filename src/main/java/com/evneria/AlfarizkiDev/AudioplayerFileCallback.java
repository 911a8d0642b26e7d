package com.evneria.AlfarizkiDev;

/**
 * Callback for a track file request; it hands a loaded file on to the owner for its item and keeps
 * the message of certain errors.
 */
final class AudioplayerFileCallback implements TrackLoader.Listener {
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  AudioplayerFileCallback(AudioplayerActivity owner, AudioItem item) {
    this$0 = owner;
    val$item = item;
  }

  @Override // implements TrackLoader.Listener
  public final void onLoaded(TrackLoadResult file) {
    this$0.handleTrackLoaded(val$item, file);
  }

  @Override // implements TrackLoader.Listener
  public final void onStatus(String error, int errorCode) {
    switch (errorCode) {
      // Only codes -1 and -3 store the message in pendingPath; all other codes are dropped.
      case -1:
      case -3:
        this$0.pendingPath = error;
        break;
      default:
        break;
    }
  }
}
