/*
 * Robolectric tests drive the playback service, MusicService, through MainActivity's player
 * screen, sliding bar, notification, media session, sleep timer and restart. They also cover
 * local-file versus URL playback, index wrapping and task removal. setUp clears the service's
 * static flags and makes every data source a two-second track. play opens a reciter, creates the
 * service and registers its binder, clicks a surah row, and then deliverStart runs the start
 * command the activity asked for. Tests check the service's dataSource, index and playing state
 * against the views. relaunch destroys and rebuilds both the service and the activity to test what
 * is restored.
 */
package com.devlomi.quransound.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ListFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.SeekBar;

import com.devlomi.quransound.Activities.MainActivity;
import com.devlomi.quransound.AppTest;
import com.devlomi.quransound.R;
import com.devlomi.quransound.Utils.PlayerUtils;
import com.devlomi.quransound.model.PlaylistEntry;
import com.devlomi.quransound.model.Surah;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends AppTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the current MusicService; createService replaces it and relaunch destroys it
     * first, so service.get() always gives the newest instance.
     */
    ServiceController<MusicService> service;

    @Before
    public void setUp() {
        // These are statics on MusicService, so they are reset by hand: each test starts with
        // shuffle, repeat, loaded and timer all off.
        MusicService.shuffle = false;
        MusicService.repeat = false;
        MusicService.isLoaded = false;
        MusicService.timerSet = false;
        // every file and url plays for two seconds
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(2000, 0));
    }

    /** MusicService as the system makes it, bound to whoever binds it. */
    MusicService createService() {
        Intent intent = new Intent(app, MusicService.class);
        // create() runs only onCreate; the start command comes later, from deliverStart or
        // relaunch.
        service = Robolectric.buildService(MusicService.class, intent).create();
        // Without this mapping, Robolectric's bindService has no binder for the activity's
        // connection; it hands over the same IBinder that onBind returned.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.get().onBind(intent));
        return service.get();
    }

    /** Plays the surah at surahPosition of the reciter at reciterPosition, from its row. */
    MusicService play(int reciterPosition, int surahPosition) {
        open(reciterPosition);
        // The service is created after the list opens but before the row click, so the bind the
        // click triggers finds the registered binder.
        MusicService music = createService();
        // surahPosition indexes the list's child views, so it must be a row that has been laid
        // out, 0 to 4 for this reciter.
        list().getChildAt(surahPosition).performClick();
        deliverStart();
        return music;
    }

    /** Makes the player screen, then runs the start command it asked for, as the system does before binding it. */
    void deliverStart() {
        // Runs the queued fragment transaction so the player screen exists and its start request
        // is recorded before the queue is drained.
        main.getFragmentManager().executePendingTransactions();
        Intent intent = null;
        // Drains every started-service intent and keeps only the last one aimed at MusicService;
        // intents for other services are dropped.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(MusicService.class.getName())) intent = next;
        }
        // Flags 0 and startId 1, the first start of this service instance.
        service.withIntent(intent).startCommand(0, 1);
        idle();
    }

    ImageButton button(int id) {
        return (ImageButton) main.findViewById(id);
    }

    static int drawable(ImageButton button) {
        // Gives the resource id the drawable was inflated from, so tests can compare icons with
        // R.drawable ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    static String playing(MusicService music) {
        return music.dataSource.substring(music.dataSource.lastIndexOf('/') + 1);
    }

    @Test
    public void playingASurahFillsTheBarAndPostsTheNotification() {
        // Row 1 of the reciter at position 3 is Al-Kahf, file 018.
        MusicService music = play(3, 1);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) main.findViewById(R.id.sliding_layout);
        settle(panel);
        assertTrue(music.isPlaying());
        assertEquals("https://audio.example.org/ghamdi/018.mp3", music.dataSource);
        assertEquals("Al-Kahf", ((TextView) main.findViewById(R.id.sliding_text_surah)).getText().toString());
        assertEquals("Saad Al-Ghamdi", ((TextView) main.findViewById(R.id.sliding_text_reciter_name)).getText().toString());
        assertEquals(PanelState.COLLAPSED, panel.getPanelState());
        Notification notification = shadowOf(music).getLastForegroundNotification();
        assertEquals("Al-Kahf", shadowOf(notification).getContentTitle().toString());
        // The notification carries three actions; the middle one is the play/pause toggle, and it
        // reads "Pause" while playing.
        assertEquals("Pause", notification.actions[1].title.toString());
        assertEquals(3, notification.actions.length);
    }

    @Test
    public void playerScreenControlsPlaybackShuffleAndRepeat() {
        // Row 4 is the last of the five surahs (001, 018, 036, 067, 112), so next wraps to 001 and
        // previous wraps back to 112.
        MusicService music = play(3, 4);
        main.findViewById(R.id.next_btn).performClick();
        idle();
        assertEquals("001.mp3", playing(music)); // past the last one
        main.findViewById(R.id.previous_btn).performClick();
        idle();
        assertEquals("112.mp3", playing(music));

        button(R.id.shuffle_btn).performClick();
        assertEquals(R.drawable.ic_shuffle, drawable(button(R.id.shuffle_btn)));
        // Shuffle is turned on first, yet after repeat is pressed shuffle reads false and its icon
        // is grey: turning repeat on clears shuffle.
        button(R.id.repeat_btn).performClick();
        assertTrue(MusicService.repeat);
        assertFalse(MusicService.shuffle);
        assertEquals(R.drawable.ic_repeat, drawable(button(R.id.repeat_btn)));
        assertEquals(R.drawable.ic_shuffle_grey_dark, drawable(button(R.id.shuffle_btn)));

        // The player-screen button and the sliding-bar button show one shared state, so pausing
        // from one updates the icon of the other.
        button(R.id.play_pause_btn).performClick();
        assertFalse(music.isPlaying());
        assertEquals(R.drawable.ic_play_circle_filled, drawable(button(R.id.play_pause_btn)));
        assertEquals(R.drawable.ic_play_arrow_black, drawable(button(R.id.sliding_play_pause_btn)));
        button(R.id.sliding_play_pause_btn).performClick();
        assertTrue(music.isPlaying());
        assertEquals(R.drawable.ic_pause_arrow_black, drawable(button(R.id.sliding_play_pause_btn)));

        SeekBar seekBar = (SeekBar) main.findViewById(R.id.seek_bar);
        // 2000 is the duration that setUp's MediaInfo gives every track.
        assertEquals(2000, seekBar.getMax());
        // Advancing the main looper one second moves the shadow player forward and lets the seek
        // bar's periodic update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() > 0);
    }

    @Test
    public void notificationActionAndUnpluggedHeadphonesPause() {
        MusicService music = play(3, 0);
        // The action's PendingIntent is unwrapped to the Intent it would send, which targets
        // MusicService itself.
        Intent pause = shadowOf(shadowOf(music).getLastForegroundNotification().actions[1].actionIntent).getSavedIntent();
        assertEquals(new ComponentName(app, MusicService.class), pause.getComponent());
        service.withIntent(pause).startCommand(0, 2);
        // the platform hands the session's transport controls on to its callback; Robolectric's
        // media session does not, so the test takes that step
        MediaSession session = (MediaSession) music.mediaSession.getMediaSession();
        // The session's mCallback is a wrapper whose own mCallback field is the app's callback;
        // reflection reaches through both.
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        callback.onPause();
        assertFalse(music.isPlaying());
        assertEquals("Play", shadowOf(music).getLastForegroundNotification().actions[1].title.toString());
        // Skipping from 001 moves to row 1, 018.
        callback.onSkipToNext();
        idle();
        assertEquals("018.mp3", playing(music));

        // The noisy broadcast is the one sent when headphones are unplugged; after the looper
        // runs, playback must be paused.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(music.isPlaying());
    }

    @Test
    public void sleepTimerStopsPlaybackAndClosesTheAppAndPickingAgainCancelsIt() throws Exception {
        play(3, 0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // 23:30 shows as "11:30", a 12-hour clock with no AM/PM mark.
        pickTime(23, 30);
        assertEquals("11:30", ((TextView) main.findViewById(R.id.timer_text)).getText().toString());
        // Pressing the timer button while a timer is set cancels it: no alarm remains and the
        // label is cleared.
        main.findViewById(R.id.timer_btn).performClick();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals("", ((TextView) main.findViewById(R.id.timer_text)).getText().toString());

        pickTime(6, 5);
        // Sending the alarm's PendingIntent runs its target now instead of waiting until 6:05.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    void pickTime(int hour, int minute) {
        // While no timer is set, the timer button opens the time picker.
        main.findViewById(R.id.timer_btn).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Starts the player service and the app anew, as after a restart, from the player state saved so far. */
    ActivityController<MainActivity> relaunch() {
        // The old service is destroyed before a new one is created, so the saved state, not
        // in-memory fields, must carry the player over.
        service.destroy();
        createService();
        ActivityController<MainActivity> relaunch = Robolectric.buildActivity(MainActivity.class).setup();
        // A plain intent with no action, as after a restart; the activity is already set up and
        // bound by then.
        service.withIntent(new Intent(app, MusicService.class)).startCommand(0, 1);
        idle();
        return relaunch;
    }

    @Test
    public void relaunchRestoresThePlayerAndTheBarAtTheSavedPosition() {
        play(3, 2);
        // One second in, so the saved position is 1000 ms into Ya-Sin (036).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        destroy();

        ActivityController<MainActivity> relaunch = relaunch();
        MainActivity relaunched = relaunch.get();
        assertEquals("Ya-Sin", ((TextView) relaunched.findViewById(R.id.sliding_text_surah)).getText().toString());
        assertNotEquals(PanelState.HIDDEN, ((SlidingUpPanelLayout) relaunched.findViewById(R.id.sliding_layout)).getPanelState());
        relaunched.findViewById(R.id.play_pause_btn).performClick();
        idle();
        MusicService music = service.get();
        assertEquals("036.mp3", playing(music));
        assertEquals(1000, music.getCurrentPosition());
        relaunch.pause().stop().destroy();
        // From 1000 ms, the two-second track ends after another 1000 ms and playback moves on to
        // 067; that is the one the second relaunch restores.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the next one is loaded meanwhile

        // seeking before the track is loaded starts it there
        relaunch = relaunch();
        SeekBar seekBar = (SeekBar) relaunch.get().findViewById(R.id.seek_bar);
        // Setting progress alone does not seek; the stop-tracking callback is what sends the 1500
        // ms position to the service.
        seekBar.setProgress(1500);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle();
        music = service.get();
        assertEquals("067.mp3", playing(music));
        assertTrue(music.isPlaying());
        assertEquals(1500, music.getCurrentPosition());
        // 067 ends 500 ms later; with repeat on it restarts from 0, so after 1500 ms it is still
        // 067 at about 1000 ms.
        music.toggleRepeat();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("067.mp3", playing(music));
        assertTrue(music.getCurrentPosition() <= 1000); // repeated from the start
        relaunch.pause().stop().destroy();
    }

    @Test
    public void downloadedReadableFileIsPlayedElseTheUrlIsStreamed() throws Exception {
        MusicService music = play(3, 0);
        assertEquals("https://audio.example.org/ghamdi/001.mp3", music.dataSource);
        // The folder name joins the reciter's name and its rewaya, "Hafs an Asim".
        File file = PlayerUtils.getSurahFile("Saad Al-Ghamdi Hafs an Asim", "001.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // The file exists, but without READ_EXTERNAL_STORAGE it is not used and the URL is still
        // streamed.
        music.startPlayback();
        assertEquals("https://audio.example.org/ghamdi/001.mp3", music.dataSource); // not readable yet
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        music.startPlayback();
        assertEquals(file.getPath(), music.dataSource);
        // an unreadable file: no crash, where the platform's player throws on a call out of its states
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(file.getPath())), new IOException("unreadable"));
        // The service's private player field is reached by reflection to switch its shadow to
        // EMULATE.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(music, "player")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        music.startPlayback();
        assertFalse(music.isPlaying());
    }

    @Test
    public void nextAndPreviousWrapInBothModes() {
        MusicService music = play(3, 4);
        music.next();
        assertEquals(0, music.getCurrentIndex());
        music.previous();
        assertEquals(4, music.getCurrentIndex());

        // a playlist longer than the saved reciter's five surahs, played from the Playlists screen
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        for (int n = 1; n <= 7; n++) {
            realm.copyToRealm(new PlaylistEntry("Long", new Surah("x" + n, "S" + n, "" + n, "u/" + n + ".mp3", n + ".mp3", "R", "W", "s", null)));
        }
        realm.commitTransaction();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.playlists_item));
        idle();
        ListView playlists = ((ListFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        // Clicks the first playlist, "Long", which asks to start the service; deliverStart then
        // runs that start.
        playlists.performItemClick(null, 0, 0);
        deliverStart();
        assertEquals("1.mp3", playing(music));
        // Five steps move from index 0 to 5, and one more reaches 6, the last of seven; the next
        // step wraps to 0 and previous goes back to 6.
        for (int i = 0; i < 5; i++) music.next();
        music.next();
        assertEquals(6, music.getCurrentIndex());
        music.next();
        assertEquals(0, music.getCurrentIndex());
        music.previous();
        assertEquals(6, music.getCurrentIndex());
    }

    @Test
    public void completionPlaysTheNextOneOrTheSameOneWithRepeat() {
        MusicService music = play(3, 0);
        // After 2500 ms the two-second 001 has completed, and the service has moved on to 018.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("018.mp3", playing(music));
        music.toggleRepeat();
        // With repeat on, 018 completes and starts again, so the file and the saved index 1 stay
        // the same.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("018.mp3", playing(music));
        assertEquals(1, PlayerUtils.getCurrentIndex());
    }

    @Test
    public void removingTheTaskStopsPlaybackAndItsNotification() {
        MusicService music = play(3, 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification is also posted under id 1 so that its removal by the kill
        // service can be checked.
        notifications.notify(1, shadowOf(music).getLastForegroundNotification());
        // Task removal stops MusicService and cancels notification id 1; the null intent is passed
        // straight to onTaskRemoved.
        Robolectric.buildService(KillNotificationsService.class).create().get().onTaskRemoved(null);
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(1));
    }
}
