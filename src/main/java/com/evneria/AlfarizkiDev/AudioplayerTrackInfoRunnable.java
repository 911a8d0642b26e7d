/*
 * Shows dialog 2 for one AudioItem with only its title and URL set and artist, album, genre and
 * details left empty, after dismissing dialog 3.
 */
package com.evneria.AlfarizkiDev;

final class AudioplayerTrackInfoRunnable implements Runnable {
  final AudioplayerActivity player;
  final AudioItem item;

  AudioplayerTrackInfoRunnable(AudioplayerActivity owner, AudioItem item) {
    player = owner;
    this.item = item;
  }

  @Override // implements Runnable
  public final void run() {
    player.removeDialog(3);
    player.clearTrackInfo();
    // Unlike AudioplayerTrackInfoListener, the dialog is prepared here before the track fields are
    // assigned.
    player.prepareTrackInfoDialog();
    player.trackTitle = item.title;
    player.trackArtist = "";
    player.trackAlbum = "";
    player.trackGenre = "";
    player.trackDetails = "";
    player.trackUrl = item.url;
    player.refreshTrackInfo();
    player.trackInfoShown = true;
    player.showDialog(2);
  }
}
