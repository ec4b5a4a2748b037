/*
 * Runs one MediaPlayer under a media session. onStartCommand stores the playlist and calls
 * play(index), which publishes the track's metadata and has prepare() load its stream
 * asynchronously until the prepared listener starts it. SessionCallback turns controller commands
 * into player calls, with mPrepared deciding between resuming and reloading. Every state change
 * goes through setState, which publishes the playback state with skip actions fitted to the index
 * and then reposts the notification for the current track.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a playlist that the app hands over in the start intent, and shows it in the media notification.
 */
public class MusicService extends MediaBrowserServiceCompat {

    // Start intent extras: the playlist (MediaMetadataCompat tracks) and the index of the track to play
    public static final String EXTRA_PLAYLIST = "playlist";
    public static final String EXTRA_INDEX = "index";
    // Custom action that drops the player's buffer, so the next play starts the stream afresh
    public static final String ACTION_RESET = "ACTION_RESET";

    /**
     * Actions offered in every state; setState adds the skip actions only where the current index
     * has a neighbour.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;

    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;
    private MediaPlayer mPlayer;
    /**
     * Empty until a start intent brings a non-empty playlist; setState reads the track at mIndex
     * from it, so callbacks expect a loaded playlist.
     */
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    private int mIndex;
    /**
     * True only between the prepared callback and the next prepare, stop or reset; onPlay uses it
     * to choose resume or reload, and setState to decide whether a position can be read.
     */
    private boolean mPrepared;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new SessionCallback());
        mSession.setActive(true);
        setSessionToken(mSession.getSessionToken());
        try {
            // The constructor declares RemoteException; rethrowing it unchecked makes the service
            // fail to create.
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
        mPlayer = new MediaPlayer();
        // Runs once prepareAsync finishes and starts the track at once, so every load ends up
        // playing, including one from onPlay after a stop.
        mPlayer.setOnPreparedListener(player -> {
            mPrepared = true;
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or empty playlist leaves the current playlist and playback untouched.
        ArrayList<MediaMetadataCompat> playlist = intent.getParcelableArrayListExtra(EXTRA_PLAYLIST);
        if (playlist != null && !playlist.isEmpty()) {
            mPlaylist = playlist;
            // play() reads the track at this index, so it must lie within the playlist; without
            // the extra the first track plays.
            play(intent.getIntExtra(EXTRA_INDEX, 0));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    // The service offers no browsing
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(null);
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    private void play(int index) {
        mIndex = index;
        // Set before prepare() so the session shows the new track while it buffers; setState
        // inside prepare() also needs mIndex already updated.
        mSession.setMetadata(mPlaylist.get(index));
        prepare();
    }

    // Loads the current track's stream afresh; it starts playing once prepared
    private void prepare() {
        // Cleared before reset() so setState reports position 0 rather than reading a player with
        // no stream.
        mPrepared = false;
        mPlayer.reset();
        try {
            String uri = mPlaylist.get(mIndex).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
            mPlayer.setDataSource(this, Uri.parse(uri));
            mPlayer.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException e) {
            // mPrepared stays false, so the next onPlay tries to load the stream again.
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    /**
     * With three tracks, index 0 adds only skip-to-next, index 1 both skips and index 2 only
     * skip-to-previous; a single track gets neither.
     */
    private void setState(int state) {
        long actions = ACTIONS;
        if (mIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mIndex < mPlaylist.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        long position = mPrepared ? mPlayer.getCurrentPosition() : 0;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions).setState(state, position, 1f).build());

        MediaMetadataCompat track = mPlaylist.get(mIndex);
        mNotificationManager.startNotification(track.getString("__SECTION_ID__"), track.getString("__PLAYLIST_ID__"));
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            // Paused: resume in place. Not prepared (after a stop, reset or failed load): reload
            // the track from its start.
            if (mPrepared) {
                mPlayer.start();
                setState(PlaybackStateCompat.STATE_PLAYING);
            } else {
                prepare();
            }
        }

        // The notification plays by the section's id: it resumes the current track
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            onPlay();
        }

        @Override
        public void onPause() {
            // mPrepared stays true, so onPlay resumes from this position.
            mPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            mPlayer.stop();
            // A stopped MediaPlayer must be prepared again before start(), so the next onPlay goes
            // through prepare().
            mPrepared = false;
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSkipToNext() {
            // At either end of the playlist a skip does nothing, state included.
            if (mIndex < mPlaylist.size() - 1) {
                play(mIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mIndex > 0) {
                play(mIndex - 1);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if (ACTION_RESET.equals(action)) {
                // Unlike onStop, reset() drops the data source, so the next onPlay loads the
                // stream anew through prepare(). Other custom actions are ignored.
                mPlayer.reset();
                mPrepared = false;
                setState(PlaybackStateCompat.STATE_STOPPED);
            }
        }
    }
}
