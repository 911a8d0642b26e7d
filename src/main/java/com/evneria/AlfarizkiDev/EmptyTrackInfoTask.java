/*
 * Runnable that shows track info for an item without any looked-up metadata: it removes dialog 3,
 * resets the player's track fields, keeps only the item's title and url, blanks artist, album,
 * genre and details, refreshes, marks the info shown and shows dialog 2.
 */
package com.evneria.AlfarizkiDev;

final class EmptyTrackInfoTask
    implements Runnable
{

    final AudioplayerActivity player;
    final AudioItem item;

    EmptyTrackInfoTask(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        player = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        player.clearTrackInfo();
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
