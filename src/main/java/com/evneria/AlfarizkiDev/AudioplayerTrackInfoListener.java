package com.evneria.AlfarizkiDev;

/**
 * Fills the owner's info fields once track info arrives, then swaps dialog 3 for dialog 2.
 */
final class AudioplayerTrackInfoListener implements TrackInfoListener {
  final AudioplayerActivity this$0;
  final AudioItem val$item;

  AudioplayerTrackInfoListener(AudioplayerActivity owner, AudioItem item) {
    this$0 = owner;
    val$item = item;
  }

  @Override // implements TrackInfoListener
  public final void onTrackInfo(TrackInfo info) {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackTitle = val$item.title;
    // Null info still shows the dialog, with empty artist, album and genre.
    if (info != null) {
      this$0.trackArtist = info.artist;
      this$0.trackAlbum = info.album;
      this$0.trackGenre = info.genre;
    } else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackDetails = "";
    this$0.trackUrl = val$item.url;
    this$0.refreshTrackInfo();
    // Set before showDialog(2) so the dialog code sees the info as ready.
    this$0.trackInfoShown = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
