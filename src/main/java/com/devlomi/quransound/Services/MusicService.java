/*
 * Plays one reciter and rewaya's surahs from Realm, or a named playlist, using the downloaded file
 * when it exists and can be read, and streaming the URL otherwise. Bound clients call play, pause,
 * seek, next, previous and the timer through MusicBinder, while notification and hardware buttons
 * arrive as start intents that handleAction and MediaButtonReceiver route into the media session
 * callback. The track is chosen by currentIndex, which is saved to and reloaded from PlayerUtils;
 * startPlayback resets and prepares the player asynchronously, and onPrepared seeks, starts and
 * posts the foreground notification. onStartCommand must run first, because it opens Realm, loads
 * the lists and creates the media session that the notification and metadata code read.
 */
package com.devlomi.quransound.Services;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat.MediaStyle;
import android.util.Log;
import android.widget.Toast;

import com.devlomi.quransound.Activities.MainActivity;
import com.devlomi.quransound.BroadcastReceivers.RemoteControlReceiver;
import com.devlomi.quransound.BroadcastReceivers.TimerBoradcastReceiver;
import com.devlomi.quransound.R;
import com.devlomi.quransound.Utils.NetworkUtils;
import com.devlomi.quransound.Utils.PlayerUtils;
import com.devlomi.quransound.callbacks.PlayerCallback;
import com.devlomi.quransound.enums.PlaybackState;
import com.devlomi.quransound.events.IndexHolder;
import com.devlomi.quransound.model.PlayerItem;
import com.devlomi.quransound.model.PlaylistEntry;
import com.devlomi.quransound.model.Surah;
import com.devlomi.quransound.player.SurahPlayerFragment;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {


    /**
     * Position in whichever list is active: playlistItems in playlist mode, reciters otherwise. It
     * is reloaded from PlayerUtils in onCreate, onStartCommand and startPlayback, so a change must
     * be saved there before startPlayback runs, as next and previous do.
     */
    private int currentIndex;


    private MediaPlayer player;
    private final IBinder binder = new MusicBinder();
    private String artistName = "";
    List<Surah> reciters;
    String reciterName;
    File localFile;
    MediaSessionCompat mediaSession;

    PendingIntent timerIntent;
    AlarmManager alarmManager;
    Date timerDate;
    Realm realm;
    String dataSource;
    String remoteUrl;
    boolean streamingOnline;
    /**
     * False from the start of startPlayback until onPrepared fires; isPreparedState reports it.
     */
    boolean isPrepared = false;
    public static boolean shuffle = false;
    public static boolean repeat = false;
    public static boolean timerSet = false;
    /**
     * Static: set by the first startPlayback and cleared only in onDestroy. play, seek and
     * getDuration use it to tell whether the MediaPlayer has been given a track yet.
     */
    public static boolean isLoaded = false;
    private Random random;
    private PlayerCallback playerView;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Re-read from PlayerUtils in getCurrentSongList and startPlayback, so it follows the stored
     * mode rather than how the service was started.
     */
    boolean usingPlaylist = false;
    /**
     * Replaced only by a start intent carrying a "playlist" extra, so it stays null until one
     * arrives.
     */
    List<PlaylistEntry> playlistItems;
    Calendar calendar;
    MediaSessionManager sessionManager;
    MediaControllerCompat.TransportControls transportControls;
    Intent mainIntent;
    BroadcastReceiver noisyReceiver;
    NotificationManager notificationManager;

    /**
     * Turns the action strings built by buildActionIntent into transport control calls, so a
     * notification tap reaches the same session callback as a media button. Matching ignores case,
     * and intents with no action are skipped.
     */
    private void handleAction(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if (action.equalsIgnoreCase("com.devomi.quransound.ACTION_PLAY")) {
            transportControls.play();
        } else if (action.equalsIgnoreCase("com.devomi.quransound.ACTION_PAUSE")) {
            transportControls.pause();
        } else if (action.equalsIgnoreCase("com.devomi.quransound.ACTION_NEXT")) {
            transportControls.skipToNext();
        } else if (action.equalsIgnoreCase("com.devomi.quransound.ACTION_PREVIOUS")) {
            transportControls.skipToPrevious();
        } else if (action.equalsIgnoreCase("com.devomi.quransound.ACTION_STOP")) {
            transportControls.stop();
        }
    }

    /**
     * Codes 0 to 3 give play, pause, next and previous service intents, with the code reused as
     * the request code; any other code returns null.
     */
    private PendingIntent buildActionIntent(int action) {
        PendingIntent actionIntent = null;
        Intent actionN = new Intent(this, MusicService.class);
        switch (action) {
            case 0://play
                actionN.setAction("com.devomi.quransound.ACTION_PLAY");
                actionIntent = PendingIntent.getService(this, action, actionN, 0);

                break;

            case 1://pause
                actionN.setAction("com.devomi.quransound.ACTION_PAUSE");
                actionIntent = PendingIntent.getService(this, action, actionN, 0);
                break;

            case 2://next
                actionN.setAction("com.devomi.quransound.ACTION_NEXT");
                actionIntent = PendingIntent.getService(this, action, actionN, 0);
                break;

            case 3://previous
                actionN.setAction("com.devomi.quransound.ACTION_PREVIOUS");
                actionIntent = PendingIntent.getService(this, action, actionN, 0);
                break;
        }

        return actionIntent;
    }

    /**
     * Runs while a new track is still preparing: it shows the pause icon, posts IndexHolder, calls
     * onTrackLoading and redraws the shuffle and repeat icons from the static flags.
     */
    private void updatePlayerView() {
        if (playerView != null) {
            playerView.setPlayPauseIcon(R.drawable.ic_pause_circle_filled);
            org.greenrobot.eventbus.EventBus.getDefault().post(new IndexHolder(R.drawable.ic_pause_arrow_black));
            playerView.onTrackLoading();

            if (shuffle) {
                playerView.setShuffleIcon(R.drawable.ic_shuffle);
            } else {
                playerView.setShuffleIcon(R.drawable.ic_shuffle_grey_dark);

            }


            if (repeat) {
                playerView.setRepeatIcon(R.drawable.ic_repeat);
            } else {
                playerView.setRepeatIcon(R.drawable.ic_repeat_grey_dark);

            }


        }
    }


    /**
     * Uniform over the active list, and may return the current index again; for 114 surahs the
     * result is 0 to 113. An empty list makes Random.nextInt throw.
     */
    private int randomIndex() {

        return usingPlaylist ? random.nextInt(playlistItems.size()) : random.nextInt(reciters.size());


    }


    /**
     * Sets artistName, remoteUrl, localFile, dataSource and streamingOnline for the track at
     * currentIndex. The folder is reciter name, a space and rewaya, the same form DownloadService
     * writes to.
     */
    private void loadCurrentSong() {
        PlayerItem playerItem = getCurrentSongList().get(0);

        artistName = playerItem.getSurahName();
        String folderName = playerItem.getReciterName() + " " + playerItem.getRewaya();
        String fileName = playerItem.getFileName();
        remoteUrl = playerItem.getUrl();
        localFile = PlayerUtils.getSurahFile(folderName, fileName);
        Log.d("MusicService", localFile + "");
        // play the downloaded file when it can be read, otherwise stream it
        if (localFile.exists() && hasStoragePermission()) {
            streamingOnline = false;
            dataSource = String.valueOf(localFile);
        } else {
            streamingOnline = true;
            dataSource = remoteUrl;
        }
    }


    /**
     * Creates the session only once, guarded by sessionManager being null, which onStartCommand
     * makes sure of by calling this only while mediaSession is null. The starting state is
     * CONNECTING, and updateMetadata needs the lists already loaded.
     */
    private void initMediaSession() throws RemoteException {

        if (sessionManager == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sessionManager = (MediaSessionManager) getSystemService(MEDIA_SESSION_SERVICE);

            }
            ComponentName mediaButtonReceiver = new ComponentName(this, RemoteControlReceiver.class);
            mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer", mediaButtonReceiver, null);
            transportControls = mediaSession.getController().getTransportControls();
            mediaSession.setActive(true);

            // Lets the session take media buttons and transport controls, so both reach the
            // callback below.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            PlaybackStateCompat.Builder playbackBuilder = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                    .setState(PlaybackStateCompat.STATE_CONNECTING, 0L, 0.0F);

            mediaSession.setPlaybackState(playbackBuilder.build());
            updateMetadata();

            // onPlay and onPause both call togglePlayPause, so each flips the state based on
            // player.isPlaying rather than doing exactly the named action.
            mediaSession.setCallback(new MediaSessionCompat.Callback() {

                @Override
                public void onPlay() {
                    super.onPlay();
                    //when user presses play
                    togglePlayPause();
                }

                @Override
                public void onSeekTo(long pos) {
                    super.onSeekTo(pos);

                }

                @Override
                public void onPause() {
                    super.onPause();
                    //when user presses pause
                    togglePlayPause();
                }

                @Override
                public void onSkipToNext() {
                    // Metadata and a PLAYING notification are refreshed right away, while the new
                    // track is still preparing.
                    super.onSkipToNext();
                    //when user presses next
                    MusicService.this.next();
                    updateMetadata();
                    updateNotification(PlaybackState.PLAYING);
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    //when user presses previous
                    MusicService.this.previous();
                    updateMetadata();
                    updateNotification(PlaybackState.PLAYING);
                }
            });
        }


    }

    /**
     * Maps surah name to artist, rewaya to album and reciter name to title, using the raw key
     * strings of the MediaMetadata constants.
     */
    private void updateMetadata() {

        PlayerItem playerItem = getCurrentSongList().get(0);

        android.support.v4.media.MediaMetadataCompat metadata = new android.support.v4.media.MediaMetadataCompat.Builder()
                .putString("android.media.metadata.ARTIST", playerItem.getSurahName())
                .putString("android.media.metadata.ALBUM", playerItem.getRewaya())
                .putString("android.media.metadata.TITLE", playerItem.getReciterName())
                .build();
        mediaSession.setMetadata(metadata);
    }

    /**
     * A PAUSED notification still calls startForeground, so pausing keeps the service in the
     * foreground.
     */
    private void togglePlayPause() {


        if (player.isPlaying()) {
            pausePlayback();
            updateNotification(PlaybackState.PAUSED);
        } else {
            play();
            updateNotification(PlaybackState.PLAYING);
            if (playerView != null) {
                playerView.setPlayPauseIcon(R.drawable.ic_pause_circle_filled);
                org.greenrobot.eventbus.EventBus.getDefault().post(new IndexHolder(R.drawable.ic_pause_arrow_black));
            }


        }
    }

    /**
     * Unlike pause(), this also switches the view and the IndexHolder event to the play icon.
     */
    private void pausePlayback() {
        player.pause();
        if (playerView != null) {
            playerView.setPlayPauseIcon(R.drawable.ic_play_circle_filled);
            org.greenrobot.eventbus.EventBus.getDefault().post(new IndexHolder(R.drawable.ic_play_arrow_black));
        }
    }

    /**
     * Always returns a new one-element list for currentIndex. It throws if the index is out of
     * range or if playlist mode is on while playlistItems is still null.
     */
    private List<PlayerItem> getCurrentSongList() {

        usingPlaylist = PlayerUtils.isPlaylistMode();
        Log.d("getDataList", currentIndex + " " + usingPlaylist);
        List<PlayerItem> listOfPlayer = new ArrayList<>();
        listOfPlayer.clear();
        if (usingPlaylist) {
            PlaylistEntry entry = playlistItems.get(currentIndex);
            listOfPlayer.add(new PlayerItem(entry.getSurahName(),
                    entry.getSurahNumber(),
                    entry.getId(),
                    entry.getUrl(),
                    entry.getFileName(),
                    entry.getReciterName(),
                    entry.getRewaya(),
                    entry.getServer(),
                    entry.getDuration(),
                    false
            ));


        } else {
            Surah surah = reciters.get(currentIndex);
            listOfPlayer.add(new PlayerItem(surah.getSurahName(), surah.getSurahNumber(), surah.getId(), surah.getUrl(), surah.getFileName(), surah.getReciterName(), surah.getRewaya(), surah.getServer(), surah.getDuration(), surah.isDownloaded()));
        }
        return listOfPlayer;

    }

    private boolean hasStoragePermission() {
        int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Listeners are attached once in onCreate; the partial wake lock keeps the CPU running during
     * playback with the screen off.
     */
    public void configurePlayer() {
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);


    }


    /**
     * Before the first load, the position is saved and playback starts.
     */
    public void seek(int pos) {
        if (isLoaded) {
            player.seekTo(pos);
        } else {
            // onPrepared seeks there once the track is ready
            PlayerUtils.savePosition(pos);
            startPlayback();
        }


    }

    /**
     * Builds a MediaStyle notification with previous, play/pause and next buttons. PLAYING wires
     * the middle button to the pause action and PAUSED wires it to play. INIT leaves the pause
     * icon with no intent and only builds the notification.
     */
    public void updateNotification(PlaybackState state) {
        mainIntent = new Intent(this, MainActivity.class);

        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);
        String playPauseNotiTitle = getString(R.string.pause);

        PendingIntent playPauseIntent = null;
        int playPauseDrawable = android.R.drawable.ic_media_pause;

        if (state == PlaybackState.PLAYING) {
            playPauseIntent = buildActionIntent(1);//pause
            playPauseNotiTitle = getString(R.string.pause);
            playPauseDrawable = android.R.drawable.ic_media_pause;
        } else if (state == PlaybackState.PAUSED) {
            playPauseIntent = buildActionIntent(0);//play
            playPauseNotiTitle = getString(R.string.play);
            playPauseDrawable = android.R.drawable.ic_media_play;

        }
        Bitmap artwork = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);


        PlayerItem playerItem = getCurrentSongList().get(0);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setShowWhen(false)
                .setStyle(new MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2)
                ).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(contentIntent)
                .setContentTitle(playerItem.getSurahName())
                .setSubText(playerItem.getRewaya())
                .setContentText(playerItem.getReciterName())
                .setLargeIcon(artwork)
                .setSmallIcon(R.drawable.ic_stat_noti)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), buildActionIntent(3))
                .addAction(playPauseDrawable, playPauseNotiTitle, playPauseIntent)
                .addAction(android.R.drawable.ic_media_next, getString(R.string.next), buildActionIntent(2));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Only PLAYING and PAUSED are posted, under foreground id 1; DownloadService's progress
        // notification uses id 2.
        if (state != PlaybackState.INIT)
            startForeground(1, notificationBuilder.build());

    }


    public void setPlayerView(PlayerCallback playerViewCallback) {
        this.playerView = playerViewCallback;
    }

    /**
     * A one-shot RTC_WAKEUP alarm broadcast to TimerBoradcastReceiver. Setting and cancelling both
     * use request code 0 with the same target, so cancel matches the alarm that was set and a new
     * set replaces the old one. timerDate takes the date argument in both branches.
     */
    public void setTimer(boolean set, Date date) {
        timerDate = date;

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (set) {
            timerSet = true;
            timerIntent = PendingIntent.getBroadcast(this, 0,
                    new Intent(this, TimerBoradcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), timerIntent);
        } else {
            timerSet = false;
            timerIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, TimerBoradcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(timerIntent);
        }

    }


    /**
     * Reads the index and mode back from PlayerUtils, so any index change must be saved first.
     * reset returns the player to the Idle state, which setDataSource requires. prepareAsync
     * returns at once; starting happens in onPrepared.
     */
    public void startPlayback() {
        isLoaded = true;
        currentIndex = PlayerUtils.getCurrentIndex();

        usingPlaylist = PlayerUtils.isPlaylistMode();
        isPrepared = false;

        loadCurrentSong();
        player.reset();
        //reset the player view's icons for the new track
        updatePlayerView();
        // Only a warning: the stream is still attempted.
        if (streamingOnline && !NetworkUtils.isConnected(this))
            Toast.makeText(this, R.string.no_connection_toast, Toast.LENGTH_SHORT).show();

        try {
            // On IOException the trace is printed and prepareAsync is skipped, so onPrepared never
            // fires for this track.
            player.setDataSource(getApplicationContext(), Uri.parse(dataSource));
            player.prepareAsync();

        } catch (IOException e) {

            e.printStackTrace();

        }
        // Here loadCurrentSong has already chosen the URL. The permission request's callback does
        // nothing, so this track keeps streaming and a grant only takes effect on a later
        // startPlayback.
        if (localFile.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission()) {
            Toast.makeText(this, R.string.no_permissions_toast_will_run_online, Toast.LENGTH_SHORT).show();
            new net.alhazmy13.gota.Gota(this).check(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new net.alhazmy13.gota.Gota.OnRequestPermissionsBack() {
                @Override
                public void onRequestBack(net.alhazmy13.gota.GotaResponse result) {


                }
            });

        }


    }


    public int getCurrentPosition() {

        return player.getCurrentPosition();
    }

    /**
     * Before any load, returns the duration saved by the last onPrepared, so a restored track's
     * length can be shown without preparing it.
     */
    public int getDuration() {
        return isLoaded ? player.getDuration() : PlayerUtils.getSavedDuration();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void pause() {
        player.pause();
    }

    /**
     * Once loaded, start resumes the current track; otherwise startPlayback loads it and
     * onPrepared starts it.
     */
    public void play() {
        if (isLoaded) {
            player.start();
            Log.d("MusicService", "player.start");
        } else {
            startPlayback();
            Log.d("MusicService", "playSOng");
        }

    }

    /**
     * Wraps below zero to the last index, so with 114 surahs index 0 goes to 113. Shuffle is
     * ignored. fromFragment set to true makes onPrepared skip the saved-position seek.
     */
    public void previous() {
        SurahPlayerFragment.fromFragment = true;
        currentIndex--;

        if (usingPlaylist) {
            if (currentIndex < 0) currentIndex = playlistItems.size() - 1;
        } else {
            if (currentIndex < 0) currentIndex = reciters.size() - 1;
        }
        PlayerUtils.saveCurrentIndex(currentIndex);
        startPlayback();
    }

    /**
     * Without shuffle, the index wraps past the end, so with 114 surahs index 113 goes to 114 and
     * then to 0. With shuffle, a random index is taken.
     */
    public void next() {
        SurahPlayerFragment.fromFragment = true;
        if (shuffle) {
            currentIndex = randomIndex();
        } else {
            currentIndex++;
            Log.d("songPosn", currentIndex + "");

            if (!usingPlaylist && currentIndex >= reciters.size()) currentIndex = 0;
            if (usingPlaylist && currentIndex >= playlistItems.size()) currentIndex = 0;
        }
        PlayerUtils.saveCurrentIndex(currentIndex);
        startPlayback();
    }


    public void toggleShuffle() {
        if (shuffle)
            shuffle = false;
        else
            shuffle = true;
        // Turning shuffle either on or off clears repeat, so the two are never both set.
        repeat = false;
        if (playerView != null)
            playerView.setRepeatIcon(R.drawable.ic_repeat_grey_dark);


        if (shuffle) {
            if (playerView != null)
                playerView.setShuffleIcon(R.drawable.ic_shuffle);
        } else {
            if (playerView != null)
                playerView.setShuffleIcon(R.drawable.ic_shuffle_grey_dark);
        }


    }

    public void toggleRepeat() {
        if (repeat)
            repeat = false;
        else
            repeat = true;

        // Turning repeat either on or off clears shuffle.
        shuffle = false;
        if (playerView != null)
            playerView.setShuffleIcon(R.drawable.ic_shuffle_grey_dark);

        if (repeat) {
            if (playerView != null)
                playerView.setRepeatIcon(R.drawable.ic_repeat);
        } else {
            if (playerView != null)
                playerView.setRepeatIcon(R.drawable.ic_repeat_grey_dark);
        }
    }


    public int getCurrentIndex() {
        return currentIndex;
    }

    public String getTimerText() {

        // 12-hour pattern with no AM/PM marker, so 13:05 is shown as "01:05"; it is empty when no
        // date was ever passed.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm");


        return timerDate != null ? format.format(timerDate) : "";
    }

    public boolean isPreparedState() {
        return isPrepared;
    }

    /**
     * Hands bound clients the service instance itself, so they call its public methods directly.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Repeat replays the saved index. Otherwise the player advances only when the position is past
     * zero, which keeps a failed load from skipping ahead.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeat)
            startPlayback();
        else if (player.getCurrentPosition() > 0) {
            mp.reset();
            next();
        }

        PlayerUtils.saveCurrentIndex(currentIndex);
    }

    /**
     * Player, listeners and noisy receiver are created once per service instance; the lists and
     * session wait for onStartCommand.
     */
    @Override
    public void onCreate() {
        //create the service
        super.onCreate();
        random = new Random();

        player = new MediaPlayer();

        configurePlayer();
        calendar = Calendar.getInstance();
        currentIndex = PlayerUtils.getCurrentIndex();
        usingPlaylist = PlayerUtils.isPlaylistMode();

        // Audio becoming noisy, such as headphones being unplugged, pauses playback and switches
        // the notification to the play button.
        noisyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (player != null) {
                    pausePlayback();
                    updateNotification(PlaybackState.PAUSED);
                }
            }
        };
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }


    /**
     * Resets the static isLoaded and timerSet so a later service instance starts fresh. It
     * dereferences mediaSession and realm, which onStartCommand creates.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSelf();
        isLoaded = false;
        usingPlaylist = false;
        player.release();
        mediaSession.release();
        unregisterReceiver(noisyReceiver);
        realm.close();

        timerSet = false;
        stopForeground(true);
        Log.d("MusicService", "onDestroy");

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion, where a zero position stops it from
        // advancing.
        Log.v("MUSIC PLAYER", "Playback Error");
        return false;
    }


    /**
     * A start that did not come from next or previous seeks to the saved position before start,
     * restoring where the last session stopped. The duration is then saved for getDuration to
     * report before a later load.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        if (!SurahPlayerFragment.fromFragment) {
            player.seekTo(PlayerUtils.getSavedPosition());
        }
        updateNotification(PlaybackState.PLAYING);
        player.start();
        // This saved value is what getDuration reports before a load.
        PlayerUtils.saveDuration(mp.getDuration());
        if (playerView != null) {
            playerView.onTrackPrepared();
            playerView.updateProgress(0);
        }


    }


    /**
     * Runs for every start intent, including notification button taps. Realm opens once, reciters
     * is requeried from PlayerUtils each time, and the playlist changes only when the extra is
     * present. START_NOT_STICKY means a killed service is not recreated.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (realm == null) realm = Realm.getDefaultInstance();

        if (intent != null) {
            if (intent.hasExtra("playlist")) {
                String playlistName = intent.getStringExtra("playlist");
                playlistItems = realm.where(PlaylistEntry.class).equalTo("playListName", playlistName).findAll();
            }

        }

        currentIndex = PlayerUtils.getCurrentIndex();
        reciterName = PlayerUtils.getReciterName();
        String rewaya_ = PlayerUtils.getRewaya();
        reciters = realm.where(Surah.class).equalTo("reciterName", reciterName).equalTo("rewaya", rewaya_).findAll();
        if (mediaSession == null) {
            try {
                initMediaSession();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }


        // INIT builds a notification without posting it, so a start alone does not make the
        // service foreground.
        updateNotification(PlaybackState.INIT);
        handleAction(intent);
        // Acts only on media button intents that carry a KeyEvent; other intents pass through
        // unchanged.
        android.support.v4.media.session.MediaButtonReceiver.handleIntent(mediaSession, intent);

        // Started on every onStartCommand call, not only the first.
        Intent killService = new Intent(this, KillNotificationsService.class);
        startService(killService);
        Log.d("MusicService", "onStartCommand");
        return Service.START_NOT_STICKY;
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        return false;
    }
}
