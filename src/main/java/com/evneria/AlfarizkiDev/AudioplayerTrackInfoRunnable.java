package com.evneria.AlfarizkiDev;

/**
 * Fallback that shows the info dialog with only title and path, leaving the other fields empty.
 */
final class AudioplayerTrackInfoRunnable implements java.lang.Runnable {
  final Audioplayer_1600863572_0bb6a284c7 this$0;
  final AudioItem val$item;

  AudioplayerTrackInfoRunnable(Audioplayer_1600863572_0bb6a284c7 owner, AudioItem item) {
    this$0 = owner;
    val$item = item;
  }

  @Override // implements java.lang.Runnable
  public final void run() {
    this$0.removeDialog(3);
    Audioplayer_1600863572_0bb6a284c7.access$5300(this$0);
    Audioplayer_1600863572_0bb6a284c7.access$5500(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;
    Audioplayer_1600863572_0bb6a284c7.access$5100(this$0);
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
