/*
 * Robolectric tests that start MusicService with a playlist, drive it through the notification
 * buttons' broadcasts, and check three things: the posted notification (id 103), the session's
 * playback state as a controller sees it, and the shadow MediaPlayer's state. The tests take
 * sections 12 and 13 from the settings asset as live, with stop resetting the stream only for 12,
 * and 14 as posting no notification. Work posted to the main looper runs only on idle(), so every
 * start or button press is followed by it.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> mServiceController;

    // A track of the given section and item; its stream is known to Robolectric's MediaPlayer
    private static MediaMetadataCompat.Builder track(String sectionId, String itemId) {
        // Each item gets its own stream URI named after itemId.
        String uri = "https://media.test/" + itemId + ".mp3";
        // ShadowMediaPlayer needs media info for a data source before setDataSource accepts it;
        // 60000 is the duration in ms and 0 the preparation delay, so prepareAsync completes as
        // soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // METADATA_KEY_MEDIA_ID carries the section id too; __SECTION_ID__ and __PLAYLIST_ID__ are
        // what MusicService hands to its notification manager.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Title " + itemId)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist " + itemId)
                .putString("__SECTION_ID__", sectionId)
                .putString("__PLAYLIST_ID__", "7")
                .putString("__UNFORMATTED_ID__", itemId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri);
    }

    // The app's start intent: a playlist and the index to play
    private Intent startIntent(MediaMetadataCompat.Builder... tracks) {
        ArrayList<MediaMetadataCompat> playlist = new ArrayList<>();
        for (MediaMetadataCompat.Builder track : tracks) {
            playlist.add(track.build());
        }
        return new Intent(mApp, MusicService.class)
                .putParcelableArrayListExtra(MusicService.EXTRA_PLAYLIST, playlist)
                .putExtra(MusicService.EXTRA_INDEX, 0);
    }

    private MusicService start(MediaMetadataCompat.Builder... tracks) {
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1; the controller is kept for destroy().
        mServiceController = Robolectric.buildService(MusicService.class, startIntent(tracks)).create().startCommand(0, 1);
        // Lets the player's prepared callback run, so the service is playing when returned.
        idle();
        return mServiceController.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Sends the broadcast of a notification button, as its PendingIntent does
    private void press(String button) {
        // setPackage keeps the broadcast to this app's receivers; it is delivered when idle() runs
        // the looper.
        mApp.sendBroadcast(new Intent("com.obvizo.sampleapp." + button).setPackage(mApp.getPackageName()));
        idle();
    }

    private Notification notification() {
        // 103 is the id the notification is expected under; null when nothing is posted.
        return shadowOf(mApp.getSystemService(NotificationManager.class)).getNotification(103);
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    private static int state(MusicService service) {
        // A fresh controller each time, so the state read is the session's current one.
        return new MediaControllerCompat(service, service.getSessionToken()).getPlaybackState().getState();
    }

    private static ShadowMediaPlayer player(MusicService service) {
        // Reads the private mPlayer field by reflection, so renaming that field breaks these
        // tests.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mPlayer"));
    }

    private int largeIconWidth() {
        return notification().getLargeIcon().getBitmap().getWidth();
    }

    @Test
    public void startPostsPlayingNotification() {
        MusicService service = start(track("11", "a"), track("11", "b"));

        Notification notification = notification();
        assertEquals("Title a", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist a", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("media_channel", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, mApp.getSystemService(NotificationManager.class)
                .getNotificationChannel("media_channel").getImportance());
        // On the first of two tracks only Next is offered, matching setState's skip actions.
        assertEquals(Arrays.asList("Pause", "Next"), actions());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
        // The service stays in the foreground while playing.
        assertFalse(shadowOf(service).isForegroundStopped());
        // No art URL: the app icon
        assertEquals(48, largeIconWidth());
    }

    @Test
    public void buttonsPauseAndResume() {
        MusicService service = start(track("11", "a"), track("11", "b"));

        // Pause keeps the player prepared, so the play below resumes it in place instead of
        // reloading.
        press("pause");
        assertEquals(ShadowMediaPlayer.State.PAUSED, player(service).getState());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));
        assertEquals(Arrays.asList("Play", "Next"), actions());

        press("play");
        assertEquals(ShadowMediaPlayer.State.STARTED, player(service).getState());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
        assertEquals(Arrays.asList("Pause", "Next"), actions());
    }

    @Test
    public void playWithoutMediaIdDoesNothing() {
        MusicService service = start(track("", "a"));

        press("pause");
        press("play");
        // With an empty section id the play press has no effect, so the session stays paused.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state(service));
    }

    @Test
    public void nextAndPreviousFollowThePlaylist() {
        MusicService service = start(track("11", "a"), track("11", "b"));

        press("next");
        assertEquals("b", new MediaControllerCompat(service, service.getSessionToken())
                .getMetadata().getString("__UNFORMATTED_ID__"));
        assertEquals("Title b", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // On the last of two tracks only Previous is offered as a skip.
        assertEquals(Arrays.asList("Previous", "Pause"), actions());

        press("prev");
        assertEquals("Title a", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Arrays.asList("Pause", "Next"), actions());

        // Another playlist, of a live section: each button is heard once, stop too
        service.onStartCommand(startIntent(track("13", "c").putString("__PLAYLIST_ID__", "8"),
                track("13", "d").putString("__PLAYLIST_ID__", "8"), track("13", "e")), 0, 2);
        // Lets track c, the new playlist's first, finish preparing.
        idle();
        press("next");
        // One next press moves from c to d, not on past it to e.
        assertEquals("Title d", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        press("stop");
        // Section 13's stop stops the player rather than resetting it.
        assertEquals(ShadowMediaPlayer.State.STOPPED, player(service).getState());
    }

    @Test
    public void liveStopResetsTheStreamWhereSettingsSay() {
        MusicService service = start(track("12", "a"));
        // For section 12 the first notification action carries the stop icon rather than Pause.
        assertEquals(R.drawable.ic_stop_white_24dp, notification().actions[0].getIcon().getResId());

        press("stop");
        // Stop on this section resets the player to IDLE, dropping the stream, and takes the
        // service out of the foreground.
        assertEquals(ShadowMediaPlayer.State.IDLE, player(service).getState());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Arrays.asList("Play"), actions());

        press("play");
        // Play reloads the stream through prepare(), and the idle() in press() lets it start.
        assertEquals(ShadowMediaPlayer.State.STARTED, player(service).getState());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state(service));
    }

    @Test
    public void liveStopStopsThePlayerOtherwise() {
        MusicService service = start(track("13", "a"));

        press("stop");
        assertEquals(ShadowMediaPlayer.State.STOPPED, player(service).getState());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state(service));
        assertTrue(shadowOf(service).isForegroundStopped());

        press("play");
        // The stopped player is prepared again before it starts.
        assertEquals(ShadowMediaPlayer.State.STARTED, player(service).getState());
    }

    @Test
    public void destroyRemovesTheNotification() {
        MusicService service = start(track("11", "a"));

        mServiceController.destroy();
        assertNull(notification());
        assertTrue(shadowOf(mApp).getRegisteredReceivers().isEmpty());
        // A second stopNotification after destroy must not throw.
        ReflectionHelpers.<MusicNotificationManager>getField(service, "mNotificationManager").stopNotification();
    }

    @Test
    public void contentIntentOpensTheAppAtTheItem() {
        start(track("11", "a"), track("11", "b").putString("__UNFORMATTED_ID__", null));

        Intent intent = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), intent.getComponent().getClassName());
        // The data is the scheme plus #!section=<section id>&item=<item id>, here section 11 and
        // item a.
        assertEquals(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=11&item=a", intent.getDataString());

        press("next");
        // Track b has no item id, so its content intent carries empty data.
        assertEquals("", shadowOf(notification().contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void albumArtIsFetchedIntoTheCache() throws Exception {
        // A real 5×7 PNG written to a temp file; its file URI serves as the art URL.
        File image = File.createTempFile("art", ".png");
        ImageIO.write(new BufferedImage(5, 7, BufferedImage.TYPE_INT_RGB), "png", image);
        String artUrl = image.toURI().toString();
        // Only created, then started by hand without idle(), so the player is still buffering when
        // the notification is first read.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        service.onStartCommand(startIntent(track("11", "a").putString("__LARGE_THUMBNAIL__", artUrl),
                track("11", "b").putString("__LARGE_THUMBNAIL__", "file:/missing/art.png")), 0, 1);
        // The placeholder while the art is fetched
        assertEquals(24, largeIconWidth());

        // Polls up to 100 × 50 ms = 5 s for the background fetch to land; each miss here queues
        // one more fetch.
        for (int i = 0; i < 100 && AlbumArtCache.getInstance().getBigImage(artUrl) == null; i++) {
            Thread.sleep(50);
        }
        idle();
        // Pause reposts the notification, which now finds the cached bitmap, 5 pixels wide.
        press("pause");
        assertEquals(5, largeIconWidth());

        // An unreadable URL keeps the placeholder
        press("next");
        // Gives the failed fetch of the missing file time to end before pause reposts the
        // notification.
        Thread.sleep(200);
        press("pause");
        assertEquals(24, largeIconWidth());
    }

    @Test
    public void sectionSettingsComeFromTheSettingsFile() {
        start(track("14", "a"));
        // Section 14 is expected to post no notification.
        assertNull(notification());

        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("12"));
        // Unknown ids, the literal string "null" among them, give no type and false booleans.
        assertNull(Settings.getGbsettingsSectionsType("99"));
        assertNull(Settings.getGbsettingsSectionsType("null"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("null"));
    }
}
