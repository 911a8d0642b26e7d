/*
 * Shows the current playlist's tracks as a two-column grid and keeps it in step with the playlist
 * manager's broadcasts. onCreate registers for the loaded, expanded and not-loaded replies, then
 * asks the manager to load playlist.json. On not-loaded it installs an empty default playlist and
 * starts an expand that fills and saves it. A tap opens the progress dialog, then either runs the
 * stream task or loads the track, whose result reaches handleTrackLoaded and is posted to the UI
 * thread.
 */
package com.evneria.AlfarizkiDev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The app's start: lists the current playlist's tracks in a grid; a tap on a track shows its info,
 * the progress dialog (3) first, then the info dialog (2).
 */
public class AudioplayerActivity extends Activity {

    /**
     * Used both to load and as the save target of the default expand, so a default saved once is
     * what the next start loads.
     */
    static final String PLAYLIST_FILE = "playlist.json";

    /**
     * The order of these six fields is the order of values in refreshTrackInfo, matched by index
     * to R.array.track_info_labels.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackDetails = "";
    String trackUrl = "";
    /**
     * When true, prepareTrackInfoDialog removes dialog 2 so its message is rebuilt.
     */
    boolean trackInfoShown;
    String pendingPath;
    /**
     * Read only when dialog 2 is created, so a new text shows only after removeDialog(2).
     */
    private String trackInfoText = "";

    /**
     * Each call reads tracks() afresh, so after notifyDataSetChanged the grid shows whatever
     * playlist is current.
     */
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The item, not the position, is captured, so a click opens the track bound to this
            // view.
            final AudioItem item = tracks().get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks().size();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the not-loaded reply starts the default expand; all three refresh the grid,
            // since the current playlist may have changed.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                expandDefaultPlaylist();
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView trackList = new RecyclerView(this);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);
        setContentView(trackList);
        String broadcast = Audioplayer_1600863572_0bb6a284c7_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the reply cannot arrive before a receiver
        // exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1600863572_0bb6a284c7_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private List<AudioItem> tracks() {
        Playlist playlist = Audioplayer_1600863572_0bb6a284c7_PlaylistManager.getCurrentPlaylist();
        return playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
    }

    /**
     * With no saved playlist, the one the resources name gets their tracks and is saved, so that the
     * next start loads it.
     */
    private void expandDefaultPlaylist() {
        // The new expander has only id and title, so build gives a playlist with no tracks; the
        // grid stays empty until the expanded reply.
        Audioplayer_1600863572_0bb6a284c7_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
        startService(new Intent(Audioplayer_1600863572_0bb6a284c7_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1600863572_0bb6a284c7_PlaylistManager.class)
                .putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
                .putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
                .putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.FILENAME", PLAYLIST_FILE)
                .putExtra("com.evneria.AlfarizkiDev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
    }

    private void showTrackInfo(AudioItem item) {
        // The progress dialog is shown before any loading starts.
        showDialog(3);
        // Streams are not loaded; the click comes on the UI thread, so runOnUiThread runs the task
        // at once.
        if ("stream".equals(item.type)) {
            runOnUiThread(new EmptyTrackInfoTask(this, item));
        } else {
            TrackLoader.load(this, item, new TrackLoadListener(this, item));
        }
    }

    /**
     * Runs on the loader's thread and hands the track's metadata, or the failure, to the UI thread.
     */
    void handleTrackLoaded(final AudioItem item, TrackLoadResult result) {
        // A null file is a failed load; the error task is posted and no retriever is made.
        if (result.file == null) {
            runOnUiThread(new TrackInfoErrorTask(this));
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(result.file.getPath());
            // extractMetadata gives null for a missing key, and refreshTrackInfo skips null
            // values.
            final TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoCallback(AudioplayerActivity.this, item).onTrackInfo(info);
                }
            });
        } catch (RuntimeException e) {
            // Failures of setDataSource or extractMetadata are runtime exceptions, such as
            // IllegalArgumentException for an unreadable file; they end in the same error task.
            runOnUiThread(new TrackInfoErrorTask(this));
        } finally {
            try {
                // Released in finally so the retriever is freed on success and on failure.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    void clearTrackInfo() {
        trackTitle = trackArtist = trackAlbum = trackGenre = trackDetails = trackUrl = "";
    }

    /**
     * Makes the info dialog's text: one labelled line for each field that has a value.
     */
    void refreshTrackInfo() {
        // Needs a label at each index whose value can be non-empty, six in all. Example: with only
        // title and album set, two lines result, label 0 and then label 2.
        String[] labels = getResources().getStringArray(R.array.track_info_labels);
        String[] values = {trackTitle, trackArtist, trackAlbum, trackGenre, trackDetails, trackUrl};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // trim drops the last newline; with every value empty the text is empty.
        trackInfoText = text.toString().trim();
    }

    /**
     * Drops an info dialog built for an earlier track, so that showDialog(2) builds it anew.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoShown) {
            removeDialog(2);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog builds each id once and reuses it until removeDialog; 3 is the progress
        // dialog, 2 the info dialog, and other ids go to the default.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        } else if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
