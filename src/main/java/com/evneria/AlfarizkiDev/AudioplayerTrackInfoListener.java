package com.evneria.AlfarizkiDev;

/**
 * Fills the owner's info fields once track info arrives, then swaps dialog 3 for dialog 2.
 */
final class AudioplayerTrackInfoListener implements TrackInfoCallback {
  final Audioplayer_1600863572_0bb6a284c7 this$0;
  final AudioItem val$item;

  AudioplayerTrackInfoListener(Audioplayer_1600863572_0bb6a284c7 owner, AudioItem item) {
    this$0 = owner;
    val$item = item;
  }

  @Override // implements TrackInfoCallback
  public final void onTrackInfo(TrackInfo info) {
    this$0.removeDialog(3);
    Audioplayer_1600863572_0bb6a284c7.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    // Null info still shows the dialog, with empty artist, album and year.
    if (info != null) {
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
      this$0.infoYear = info.year;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoPath = val$item.path;
    Audioplayer_1600863572_0bb6a284c7.access$5100(this$0);
    // Set before showDialog(2) so the dialog code sees the info as ready.
    this$0.trackInfoReady = true;
    Audioplayer_1600863572_0bb6a284c7.access$5500(this$0);
    this$0.showDialog(2);
  }
}
