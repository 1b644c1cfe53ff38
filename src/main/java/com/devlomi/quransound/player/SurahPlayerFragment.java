/*
 * Drives MusicService from the player screen. onCreateView wires the controls, starts and binds
 * the service (with an optional playlist extra), registers on the EventBus and starts a
 * once-a-second progress loop. Once bound, the connection either starts fresh playback or mirrors
 * what the service already holds. The service reports back through the PlayerCallback methods,
 * which set icons and the seek bar. onDestroyView undoes the loop, the EventBus registration, the
 * callback link and the binding, in that order.
 */
package com.devlomi.quransound.player;

import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.devlomi.quransound.R;
import com.devlomi.quransound.Services.MusicService;
import com.devlomi.quransound.Utils.PlayerUtils;
import com.devlomi.quransound.callbacks.PlayerCallback;
import com.devlomi.quransound.enums.PlaybackState;
import com.devlomi.quransound.events.IndexHolder;
import com.devlomi.quransound.events.TagModel;

import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The player in the sliding panel. It starts and binds MusicService, and plays the chosen surah
 * from its start; rebuilt by MainActivity on a relaunch, it waits for play and resumes at the
 * saved position.
 */
public class SurahPlayerFragment extends Fragment implements PlayerCallback {

    /**
     * True when a load is the user's choice (a row, a playlist, next or previous) and starts at 0.
     */
    public static boolean fromFragment = false;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the progress loop
     * checks for null before each use.
     */
    MusicService musicService;
    ImageButton playPauseButton;
    ImageButton shuffleButton;
    ImageButton repeatButton;
    SeekBar seekBar;
    TextView positionText;
    TextView durationText;
    TextView timerText;
    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the fragment, and every progressUpdater run happens there; the same handler schedules and
     * removes it.
     */
    final Handler handler = new Handler();

    /**
     * While the service is prepared, moves the seek bar and saves the position each second, so at
     * most about one second of listening goes unsaved for a later resume.
     */
    final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (musicService != null && musicService.isPreparedState()) {
                int position = musicService.getCurrentPosition();
                updateProgress(position);
                PlayerUtils.savePosition(position);
            }
            // Reposted even when nothing was updated, so the loop keeps polling until the service
            // is bound and prepared; only removeCallbacks in onDestroyView ends it.
            handler.postDelayed(this, 1000);
        }
    };

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on the binder being MusicService's own MusicBinder, which holds only
            // for a bind within this process.
            musicService = ((MusicService.MusicBinder) binder).getService();
            // Registers this fragment as the target of the service's callbacks; onDestroyView
            // clears it again.
            musicService.setPlayerView(SurahPlayerFragment.this);
            // Read again on each connect, so a reconnection takes the same branch as the first
            // bind.
            fromFragment = getArguments().getBoolean("isFromFragment");
            if (fromFragment) {
                // The player is marked active before the service is asked to start, so the flag is
                // already set when playback begins.
                PlayerUtils.setPlayerActive(true);
                musicService.startPlayback();
            } else {
                // The service may already hold a track, so the icon mirrors isPlaying, and
                // onTrackPrepared is called directly to set the seek bar's range and duration
                // without waiting for a callback.
                setPlayPauseIcon(musicService.isPlaying() ? R.drawable.ic_pause_circle_filled : R.drawable.ic_play_circle_filled);
                onTrackPrepared();
            }
            // Both branches show the service's current timer text, so the label reflects a timer
            // set before this view existed.
            timerText.setText(musicService.getTimerText());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs only when the connection is lost unexpectedly; the progress loop then idles
            // until a reconnect.
            musicService = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_surah_player, container, false);
        playPauseButton = (ImageButton) view.findViewById(R.id.play_pause_btn);
        shuffleButton = (ImageButton) view.findViewById(R.id.shuffle_btn);
        repeatButton = (ImageButton) view.findViewById(R.id.repeat_btn);
        seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        positionText = (TextView) view.findViewById(R.id.position_text);
        durationText = (TextView) view.findViewById(R.id.duration_text);
        timerText = (TextView) view.findViewById(R.id.timer_text);
        Button timerButton = (Button) view.findViewById(R.id.timer_btn);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        view.findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicService.next();
            }
        });
        view.findViewById(R.id.previous_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicService.previous();
            }
        });
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicService.toggleShuffle();
            }
        });
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicService.toggleRepeat();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for programmatic changes as well as drags, so the label follows both the
                // progress loop and the user's finger; progress is in milliseconds, e.g. 75500
                // becomes 75 seconds, shown as 01:15.
                positionText.setText(DateUtils.formatElapsedTime(progress / 1000));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks once, when the drag ends, rather than on every intermediate change.
                musicService.seek(seekBar.getProgress());
            }
        });
        timerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTimer();
            }
        });

        // The same intent both starts and binds the service; because it is started, the service
        // keeps running after this fragment unbinds.
        Intent intent = new Intent(getActivity(), MusicService.class);
        String playlist = getArguments().getString("playlist");
        // Set before the service starts: a null "playlist" argument turns playlist mode off, and
        // any other value turns it on and is passed along.
        PlayerUtils.setPlaylistMode(playlist != null);
        if (playlist != null) intent.putExtra("playlist", playlist);
        getActivity().startService(intent);
        getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        EventBus.getDefault().register(this);
        handler.post(progressUpdater);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loop stops first, so no update runs against views being torn down; unbinding comes
        // last, after the service's callback link is cleared.
        handler.removeCallbacks(progressUpdater);
        EventBus.getDefault().unregister(this);
        if (musicService != null) musicService.setPlayerView(null);
        getActivity().unbindService(connection);
    }

    /**
     * The sliding bar's play/pause button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagModel(TagModel tagModel) {
        togglePlayback();
    }

    /**
     * The choice follows the service's isPlaying, not the icon. Four things are kept in step: the
     * service, its notification, this button, and the small play/pause drawable sent to other
     * subscribers in an IndexHolder event.
     */
    void togglePlayback() {
        if (musicService.isPlaying()) {
            musicService.pause();
            musicService.updateNotification(PlaybackState.PAUSED);
            setPlayPauseIcon(R.drawable.ic_play_circle_filled);
            EventBus.getDefault().post(new IndexHolder(R.drawable.ic_play_arrow_black));
        } else {
            musicService.play();
            musicService.updateNotification(PlaybackState.PLAYING);
            setPlayPauseIcon(R.drawable.ic_pause_circle_filled);
            EventBus.getDefault().post(new IndexHolder(R.drawable.ic_pause_arrow_black));
        }
    }

    /**
     * With no timer set, asks for a time and sets the timer to its next occurrence; with one set,
     * cancels it.
     */
    void pickTimer() {
        // This reads the static flag on the class, not the bound instance.
        if (MusicService.timerSet) {
            musicService.setTimer(false, null);
            timerText.setText(musicService.getTimerText());
            return;
        }
        Calendar now = Calendar.getInstance();
        // The dialog opens at the current hour and minute, in 24-hour mode.
        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                time.set(Calendar.MINUTE, minute);
                time.set(Calendar.SECOND, 0);
                // A time already past today moves to tomorrow: at 22:30, picking 07:00 sets the
                // timer for 07:00 the next day.
                if (time.before(Calendar.getInstance())) time.add(Calendar.DAY_OF_MONTH, 1);
                musicService.setTimer(true, time.getTime());
                timerText.setText(musicService.getTimerText());
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
    }

    @Override
    public void setPlayPauseIcon(int drawable) {
        playPauseButton.setImageResource(drawable);
    }

    @Override
    public void setShuffleIcon(int drawable) {
        shuffleButton.setImageResource(drawable);
    }

    @Override
    public void setRepeatIcon(int drawable) {
        repeatButton.setImageResource(drawable);
    }

    @Override
    public void onTrackLoading() {
        // Sets the bar to 0, and through the change listener the position label resets as well.
        updateProgress(0);
    }

    @Override
    public void onTrackPrepared() {
        // The bar's range is the duration in milliseconds, the same unit updateProgress receives;
        // only the label divides by 1000 to get seconds.
        seekBar.setMax(musicService.getDuration());
        durationText.setText(DateUtils.formatElapsedTime(musicService.getDuration() / 1000));
    }

    @Override
    public void updateProgress(int position) {
        // Only the bar is set here; the position label follows through onProgressChanged.
        seekBar.setProgress(position);
    }
}
