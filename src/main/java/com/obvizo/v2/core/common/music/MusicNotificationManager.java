/*
 * Builds and keeps up the media-playback notification for MusicService, and turns taps on its
 * buttons back into transport-control commands. The constructor binds a MediaControllerCompat to
 * the service's session token and prepares the button PendingIntents. startNotification snapshots
 * metadata and playback state, builds the notification, registers this receiver and the controller
 * callback, and moves the service to the foreground. After that, the callback rebuilds the
 * notification on each metadata change, and onReceive maps each button broadcast to a controller
 * call. Building and receiving share mMetadata, mSectionId, mPlaylistId and mIsLiveStream, and
 * stopNotification undoes the registrations.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * The instance itself is the receiver that startNotification registers for the button actions, so
 * it must not be registered elsewhere as well.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    // Prefix of the broadcast actions sent by the notification buttons
    private static final String ACTION_PREFIX = "com.obvizo.sampleapp";
    /**
     * The same id is used by startForeground, notify and cancel, so each call replaces or removes
     * this one notification.
     */
    private static final int NOTIFICATION_ID = 103;

    private MusicService mMusicService;
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    /**
     * Snapshots taken in startNotification and then updated by mCb; createNotification returns
     * null while either is null.
     */
    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private final int mNotificationColor;

    private final PendingIntent mPreviousIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPauseIntent;
    private final PendingIntent mNextIntent;

    /**
     * Recomputed on every build from the section type; it picks the stop button over pause, sets
     * the matching receiver filter action and turns off the chronometer.
     */
    private boolean mIsLiveStream;

    private NotificationManagerCompat mNotificationManager;

    /**
     * Decides whether startNotification must register the receiver and callback, whether a new
     * controller gets the callback, and whether the built notification keeps the service in the
     * foreground.
     */
    private boolean mNotificationDisplayed;
    /**
     * Playlist of the last built notification, compared in startNotification to detect a switch of
     * playlist.
     */
    private String mPlaylistId;
    private String mSectionId;

    public MusicNotificationManager(MusicService service) throws RemoteException {
        mMusicService = service;
        updateSessionToken();

        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // All five intents share request code 100 but differ by action, so the system keeps them
        // apart; setPackage limits delivery to this app.
        int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PREFIX + ".pause").setPackage(pkg), flags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PREFIX + ".play").setPackage(pkg), flags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PREFIX + ".stop").setPackage(pkg), flags);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PREFIX + ".prev").setPackage(pkg), flags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100,
                new Intent(ACTION_PREFIX + ".next").setPackage(pkg), flags);

        // Clears notifications this app left posted before a new one is shown.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(String sectionId,String playlistId) {
        // Null ids leave every field and registration as it was.
        if(sectionId == null || playlistId == null)
            return;

        // A per-section setting can suppress the player notification entirely, so nothing is
        // registered or posted.
        boolean disableNotificationPlayer = Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId);
        if(disableNotificationPlayer){
            return;
        }

        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // createNotification() overwrites mPlaylistId from the current metadata, so the playlist
        // shown before is kept to compare against. For another playlist the receiver is registered
        // again, with the filter of its section.
        String shownPlaylistId = mPlaylistId;
        Notification notification = createNotification();
        // Registration happens on first display or on a playlist switch, for example from "A" to
        // "B". The filter uses mIsLiveStream as createNotification just set it for the new
        // section.
        if (!mNotificationDisplayed || !playlistId.equals(shownPlaylistId)) {
            if (notification == null) {
                return;
            }
            if (mNotificationDisplayed) {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered.
                try {
                    mMusicService.unregisterReceiver(this);
                } catch (IllegalArgumentException ex) {
                    //ignore if the receiver is not registered.
                }
            }

            mController.registerCallback(mCb);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_PREFIX + ".next");
            // Only one of stop or pause is listened for, matching the button that
            // addPlayPauseAction shows for this stream type.
            filter.addAction(mIsLiveStream ?
                    ACTION_PREFIX + ".stop" :
                    ACTION_PREFIX + ".pause");
            filter.addAction(ACTION_PREFIX + ".play");
            filter.addAction(ACTION_PREFIX + ".prev");

            // The receiver only handles broadcasts sent by this app
            ContextCompat.registerReceiver(
                    mMusicService,
                    this,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
            );
        }

        if (notification != null) {
            mNotificationDisplayed = true;
            // Calling startForeground again with the same id updates the posted notification in
            // place.
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Low importance posts without sound, and private lockscreen visibility hides the content on a
     * secure lockscreen. The id is returned for the builder.
     */
    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager notificationManager = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // The flag makes repeated calls do nothing. The callback is dropped before the cancel so a
        // later metadata change cannot post the notification again.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            // true removes the notification along with the foreground state.
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                //ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Changes only the flag, with no registration. That affects whether updateSessionToken
     * attaches the callback and whether builds keep the foreground state.
     */
    public void setStarted(boolean started) {
        this.mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if(action == null){
            return;
        }
        switch (action) {
            case ACTION_PREFIX + ".play":
                // Play restarts by the media id of the last metadata snapshot rather than a plain
                // play; an invalid id ignores the tap.
                String mediaId = mMetadata.getDescription().getMediaId();
                if(Utils.isStringValid(mediaId)) {
                    mTransportControls.playFromMediaId(mediaId, null);
                }
                break;
            case ACTION_PREFIX + ".pause":
                mTransportControls.pause();
                break;
            case ACTION_PREFIX + ".stop":
                // Only live sections listen for stop. A per-section setting chooses between the
                // service's custom ACTION_RESET and a plain stop.
                boolean stopLiveButton = Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId);
                if(stopLiveButton){
                    mTransportControls.sendCustomAction(MusicService.ACTION_RESET,null);
                }else {
                    mTransportControls.stop();
                }
                break;
            case ACTION_PREFIX + ".next":
                mTransportControls.skipToNext();
                break;
            case ACTION_PREFIX + ".prev":
                mTransportControls.skipToPrevious();
                break;
        }
    }

    /**
     * Updates the session token of the controller and registers
     * callbacks if necessary.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // True when a token appears or changes (null to T, or T1 to T2). When the token goes to
        // null, the old callback is dropped and the old controller object is kept.
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is attached only while the notification is shown, as in
                // startNotification.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent intent = new Intent(mMusicService, SplashscreenActivity.class);
        // SINGLE_TOP reuses the splash activity when it is already on top; the data carries the
        // deep link.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setData(Uri.parse(createInternalLink(description)));

        // FLAG_UPDATE_CURRENT lets each build replace the data of the pending intent held under
        // request code 100.
        return PendingIntent.getActivity(mMusicService,
                100,
                intent,
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * For media id "s1" and "__UNFORMATTED_ID__" of "42", this yields the custom scheme followed
     * by "#!section=s1&item=42". If either is empty, it returns "", which parses to an empty Uri.
     */
    private String createInternalLink(MediaDescriptionCompat description){
        String sectionId = description.getMediaId();
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");
        if(TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(itemId)){
            return "";
        }else {
            String url = CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s";
            return String.format(url,sectionId,itemId);
        }
    }

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Stopped or none leaves the notification posted but ends the foreground state. State
            // changes alone do not rebuild the notification; only metadata changes do.
            mPlaybackState = state;
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            // Rebuilt from the new metadata and the last known playback state, and posted with
            // notify rather than startForeground.
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // Rebinds to whatever token the service now reports. A RemoteException leaves the
                // old controller in place.
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };

    /**
     * Each build also refreshes mSectionId, mPlaylistId and mIsLiveStream from the metadata, which
     * onReceive and startNotification read afterwards.
     */
    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a null section id into the text "null" before the settings lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        String notificationChannelId;
        // On API 26 and above the channel is created on every build. Calling create again with an
        // existing id leaves the user's channel settings in place.
        if(Utils.hasOreo_API26()){
            notificationChannelId = createNotificationChannel("media_channel", "gb_media_channel");
        }else {
            notificationChannelId = "media_channel";
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, notificationChannelId);
        // Index of the play/pause action in the action list: 0, or 1 when a previous button comes
        // first. The compact view shows only that button.
        int playPauseButtonPosition = 0;

        MediaDescriptionCompat description = mMetadata.getDescription();

        String fetchArtUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        Bitmap art = null;

        // A cached large image is used when present. Otherwise a placeholder stands in, and with
        // no URL at all the app icon is used.
        if (fetchArtUrl != null && !fetchArtUrl.isEmpty()) {

            art = AlbumArtCache.getInstance().getBigImage(fetchArtUrl);
            if (art == null) {
                // use a placeholder art while the remote art is being downloaded
                art = BitmapFactory.decodeResource(mMusicService.getResources(),
                        R.drawable.ic_audiotrack_white_24dp);
            }

        } else {
            art = BitmapFactory.decodeResource(mMusicService.getResources(),
                    R.drawable.icon);
        }

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            playPauseButtonPosition = 1;
        }

        addPlayPauseAction(builder);

        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        builder.setColorized(true);

        // Attaching the session token lets the system media controls bind to the session. The
        // cancel button sends a media-button broadcast built by createActionIntent.
        androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(playPauseButtonPosition)
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent());

        builder.setStyle(style)
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(art);

        if(!mIsLiveStream)
            builder.setUsesChronometer(true);

        // This step may override the chronometer set above. Before the first display
        // mNotificationDisplayed is still false, so it ends the foreground state just before
        // startNotification starts it.
        setNotificationPlaybackState(builder);

        return builder.build();
    }

    private PendingIntent createActionIntent(){
        // The key event uses KEYCODE_UNKNOWN, and the intent is restricted to this app's package.
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, IntentUtils.getPendingIntentFlags(0));
    }

    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // While playing, the button pauses (or stops, for live); in every other state it plays.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(mIsLiveStream ? R.string.label_stop : R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // when = now minus position gives the start time of playback, so the chronometer shows
            // the elapsed position; at position 30000 ms it starts at 0:30.
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);
            if(!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
            // Paused, buffering or negative positions hide the time and chronometer.
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
