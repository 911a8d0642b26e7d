package com.evneria.AlfarizkiDev;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final AudioplayerActivity player;

    TrackInfoErrorTask(AudioplayerActivity audioplayerActivity)
    {
        player = audioplayerActivity;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // Only the progress dialog is removed; track fields are left unchanged.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
