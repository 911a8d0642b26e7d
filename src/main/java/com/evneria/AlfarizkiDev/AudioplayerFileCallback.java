package com.evneria.AlfarizkiDev;

/**
 * Callback for a track file request; it hands a loaded file on to the owner for its item and keeps
 * the message of certain errors.
 */
final class AudioplayerFileCallback implements TrackFileLoader.Callback {
  final Audioplayer_1600863572_0bb6a284c7 this$0;
  final AudioItem val$item;

  AudioplayerFileCallback(Audioplayer_1600863572_0bb6a284c7 owner, AudioItem item) {
    this$0 = owner;
    val$item = item;
  }

  @Override // implements TrackFileLoader.Callback
  public final void onTrackFileLoaded(TrackFile file) {
    Audioplayer_1600863572_0bb6a284c7.access$3300(this$0, val$item, file);
  }

  @Override // implements TrackFileLoader.Callback
  public final void onError(String error, int errorCode) {
    switch (errorCode) {
      // Only codes -1 and -3 store the message in trackFileError; all other codes are dropped.
      case -1:
      case -3:
        this$0.trackFileError = error;
        break;
      default:
        break;
    }
  }
}
