/*
 * Receives the TrackInfo looked up for one AudioItem and fills the activity's track fields from it
 * and the item. It then dismisses dialog 3, refreshes and prepares the info dialog, and shows
 * dialog 2.
 */
package com.evneria.AlfarizkiDev;

final class AudioplayerTrackInfoListener implements TrackInfoListener {
  final AudioplayerActivity player;
  final AudioItem item;

  AudioplayerTrackInfoListener(AudioplayerActivity owner, AudioItem item) {
    player = owner;
    this.item = item;
  }

  @Override // implements TrackInfoListener
  public final void onTrackInfo(TrackInfo info) {
    player.removeDialog(3);
    // Cleared before the fields are assigned, so whatever clearTrackInfo resets cannot overwrite
    // the new values.
    player.clearTrackInfo();
    player.trackTitle = item.title;
    // Null info still shows the dialog, with empty artist, album and genre.
    if (info != null) {
      player.trackArtist = info.artist;
      player.trackAlbum = info.album;
      player.trackGenre = info.genre;
    } else {
      player.trackArtist = "";
      player.trackAlbum = "";
      player.trackGenre = "";
    }
    player.trackDetails = "";
    player.trackUrl = item.url;
    player.refreshTrackInfo();
    player.trackInfoShown = true;
    player.prepareTrackInfoDialog();
    player.showDialog(2);
  }
}
