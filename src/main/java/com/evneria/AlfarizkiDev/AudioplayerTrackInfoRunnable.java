package com.evneria.AlfarizkiDev;

/**
 * Fallback that shows the info dialog with only title and path, leaving the other fields empty.
 */
final class AudioplayerTrackInfoRunnable implements java.lang.Runnable {
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  AudioplayerTrackInfoRunnable(AudioplayerActivity owner, AudioItem item) {
    this$0 = owner;
    val$item = item;
  }

  @Override // implements java.lang.Runnable
  public final void run() {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackDetails = "";
    this$0.trackUrl = val$item.url;
    this$0.refreshTrackInfo();
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
