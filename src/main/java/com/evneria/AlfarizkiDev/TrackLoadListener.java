/*
 * Passes a finished track load for its item to the player's handleTrackLoaded, and from status
 * updates keeps the reported string as the player's pendingPath.
 */
package com.evneria.AlfarizkiDev;

final class TrackLoadListener
    implements TrackLoader.Listener
{

    final AudioplayerActivity player;
    final AudioItem item;

    TrackLoadListener(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        player = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackLoadResult result)
    {
        player.handleTrackLoaded(item, result);
    }

    @Override
    public final void onStatus(String s, int code)
    {
        // Only codes -3 and -1 store the string; every other code is ignored.
        if (code == -3 || code == -1)
        {
            player.pendingPath = s;
        }
    }
}
