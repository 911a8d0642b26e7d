/*
 * Receives looked-up track info for one item and fills the player's track fields from it, then
 * refreshes them and shows dialog 2 after removing dialog 3; unlike EmptyTrackInfoTask it keeps
 * artist, album and genre and prepares the dialog after the fields are set.
 */
package com.evneria.AlfarizkiDev;

final class TrackInfoCallback
    implements TrackInfoListener
{

    final AudioplayerActivity player;
    final AudioItem item;

    TrackInfoCallback(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        player = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        player.removeDialog(3);
        player.clearTrackInfo();
        player.trackTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre blanked.
        if (trackInfo != null)
        {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackGenre = trackInfo.genre;
        } else
        {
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
