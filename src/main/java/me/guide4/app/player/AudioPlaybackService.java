/*
 * Plays a queue of audio tracks from purchased guides through one MediaPlayer in a background
 * service. Tracks arrive through start intents ("pause", "play", "enqueue") or through the binder,
 * and enqueueing into an empty queue starts playback at once. playCurrent, pauseCurrent and stop
 * keep four things in step: the player, audio focus, a partial wake lock and a foreground
 * notification. Each of them also posts bus events. onCompletion drops the finished track and
 * moves to the one after it, and the nested connection class hands the bound interface to a
 * listener.
 */
package me.guide4.app.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.guide4.app.R;
import me.guide4.app.model.AudioTrack;
import me.guide4.app.model.Meta;
import me.guide4.app.model.entity.Guide;
import me.guide4.app.model.entity.Poi;
import me.guide4.app.model.entity.PurchasedGuide;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.persist.file.GuideDownloadManager;
import me.guide4.app.persist.file.MediaManager;
import me.guide4.app.persist.sql.PurchasedGuideManager;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectSystemService;
import org.droidparts.bus.EventBus;
import org.droidparts.util.L;

/**
 * The service is its own prepared, completion and error listener for the player, and it receives
 * focus changes from AudioFocusHelper as a MusicFocusable.
 */
public class AudioPlaybackService extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MusicFocusable {
    /**
     * True only after pauseCurrent paused a playing player; playCurrent then resumes with start()
     * instead of loading the file again, while playSong and internalPlayFromPlaylist clear it.
     */
    private boolean isPaused = false;
    private MediaPlayer mediaPlayer;
    /**
     * New tracks go in at the end and playback advances to higher indexes. Example: enqueue A
     * (plays at once), then B and C, giving [A, B, C]. When A finishes, B follows, then C.
     */
    private ArrayList<AudioTrack> playlist;
    /**
     * Track being played or paused; it is null between tracks and after stopAndClear, and
     * playCurrent then falls back to playlist index 0.
     */
    private AudioTrack currentTrack;
    /**
     * Read only by onCompletion before it advances; onCreate and each playCurrent that gets
     * playback going set it true.
     */
    private boolean playNextOnStop;
    /**
     * Built on the first updateNotification that runs and reused afterwards, with its content view
     * changed in place.
     */
    private Notification notification;

    @InjectDependency
    private GuideDownloadManager guideDownloadManager;
    @InjectDependency
    private PurchasedGuideManager purchasedGuideManager;
    @InjectDependency
    private MediaManager mediaManager;
    @InjectDependency
    private PrefsManager prefsManager;

    @InjectSystemService
    private NotificationManager notificationManager;
    @InjectSystemService
    private AudioManager audioManager;
    @InjectSystemService
    private PowerManager powerManager;

    /**
     * Acquired in playCurrent and released on pause, stop, completion, error and destroy, so the
     * CPU stays awake only while audio should be playing.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Created in onCreate with this service as the focus callback; both focus methods check it for
     * null.
     */
    AudioFocusHelper mAudioFocusHelper = null;
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume
        // ("ducking")
        Focused           // we have full audio focus
    }

    /**
     * Lets tryToGetAudioFocus and giveUpAudioFocus skip the helper call when the state already
     * matches, so repeated calls do nothing.
     */
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    /**
     * Explicit intent for this service; callers set the action and, for "enqueue", the gid, poi
     * and media extras.
     */
    public static Intent getIntent(Context ctx) {
        return new Intent(ctx, AudioPlaybackService.class);
    }

    @Override
    public void onGainedAudioFocus() {
        // When ducked, only the volume needs restoring. After a full loss, playback resumes only
        // if it is still paused. Every case ends in Focused.
        switch (mAudioFocus) {
            case NoFocusCanDuck:
                // return the volume to normal
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case NoFocusNoDuck:
                // resume playback
                if (isPaused) {
                    playCurrent();
                }
                break;
            default:
                break;
        }
        mAudioFocus = AudioFocus.Focused;
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        if (canDuck) {
            // Plays at a tenth of full volume while ducked; onGainedAudioFocus sets it back to
            // 1.0.
            mediaPlayer.setVolume(0.1f, 0.1f);
            mAudioFocus = AudioFocus.NoFocusCanDuck;
        } else {
            // set first, so pauseCurrent keeps the focus request and its gain resumes playback
            mAudioFocus = AudioFocus.NoFocusNoDuck;
            pauseCurrent();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fills the injected managers and system services; it must run before powerManager is used
        // for the wake lock below.
        Injector.inject(this, this);

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);

        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AudioPlaybackService.class.getName());

        playlist = new ArrayList<AudioTrack>();

        playNextOnStop = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY means the system may restart the service with a null intent, so a null
        // intent or action is ignored, as is any unknown action. A missing gid extra reads as 0.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("pause")) {
                pauseCurrent();
            } else if (intent.getAction().equals("play")) {
                playCurrent();
            } else if (intent.getAction().equals("enqueue")) {
                int gid = intent.getIntExtra("gid", 0);
                String poiId = intent.getStringExtra("poi");
                String mediaId = intent.getStringExtra("media");
                // Same rule as the binder's enqueueTrack: the first track plays at once, and later
                // ones only join the queue.
                if (playlist.size() == 0) {
                    internalEnqueueAndPlayTrack(gid, poiId, mediaId);
                } else {
                    internalEnqueueTrack(gid, poiId, mediaId);
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Reached after prepareAsync in playSong completes, so sound starts here and not when
        // playCurrent returns.
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The next track is looked up before the current one is removed, because afterwards its
        // position is gone. Example: in [A, B, C], A finishes, so next is B, the list becomes [B,
        // C] and B plays. If C is last, next is null, the list is empty and the notification is
        // dropped.
        EventBus.postEvent("event_playback_finished");
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        AudioTrack nextTrack = getTrackAfter(currentTrack);
        removeTrackFromPlaylist(currentTrack);
        currentTrack = null;
        EventBus.postEvent("event_playlist_changed");
        updateNotification();
        if (playNextOnStop && nextTrack != null) {
            currentTrack = nextTrack;
            playCurrent();
        }
    }

    @Override
    public void onDestroy() {
        // Focus and wake lock are released before the player, which cannot be used after
        // release().
        giveUpAudioFocus();
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        mWakeLock = null;
        mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion next, so a failed track is removed
        // and playback moves on as if it had finished.
        giveUpAudioFocus();
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        return false;
    }

    /**
     * Try to get the system audio focus.
     */
    void tryToGetAudioFocus() {
        // Focus is requested only when not already held; if the helper refuses, the state stays as
        // it was.
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus()) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Give up the audio focus.
     */
    void giveUpAudioFocus() {
        // Abandons only when Focused. After a full loss the state is already NoFocusNoDuck, so the
        // request stays registered and a later gain can resume playback.
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    /**
     * Starts or resumes playback of the current track, falling back to the
     * first playlist entry when no track is selected. Stops the player if the
     * playlist is empty or the track's file can't be read.
     */
    void playCurrent() {
        if (playlist.size() == 0) {
            stop();
        } else {
            // The focus result is not checked; playback goes ahead whether or not focus was
            // granted.
            tryToGetAudioFocus();
            if (currentTrack == null) {
                currentTrack = getTrackAtPosition(0);
            }
            // A paused track resumes where it stopped. Otherwise the file is loaded again from the
            // start and plays once preparation ends, which can come after event_playback_started
            // is posted.
            if (isPaused) {
                mediaPlayer.start();
                isPaused = false;
            } else if (!playSong(currentTrack.filePath)) {
                stop();
                return;
            }
            playNextOnStop = true;
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
            updateNotification();

            EventBus.postEvent("event_playback_started");
        }
    }

    /**
     * Returns the player to Idle so the next playSong can set a source; the playlist and
     * currentTrack are left as they are.
     */
    void stop() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();

        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        updateNotification();
        giveUpAudioFocus();
    }

    /**
     * setDataSource is only valid in the Idle state, hence stop and reset first. On IOException
     * the trace is printed, the track stays current, nothing plays and false is returned.
     */
    boolean playSong(String path) {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();

            isPaused = false;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing unless the player is actually playing, so a call while preparing, stopped or
     * already paused changes no state and posts no events.
     */
    void pauseCurrent() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();

            isPaused = true;
            giveUpAudioFocus();
            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            updateNotification();

            EventBus.postEvent("event_playback_paused");
            EventBus.postEvent("event_playlist_changed");
        }
    }

    /**
     * Duplicates are judged by trackId, which is the media id alone. Example: enqueueing media
     * "m1" twice, even from two guides, leaves one entry.
     */
    private void addTrackToPlaylist(AudioTrack track) {
        if (!isTrackInPlaylist(track)) {
            playlist.add(track);
        }
    }

    private boolean isTrackInPlaylist(AudioTrack track) {
        return getPositionOfTrack(track) >= 0;
    }

    /**
     * Linear scan returning the first index whose trackId equals the given one, or -1.
     */
    private int getPositionOfTrack(AudioTrack track) {
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.get(i).trackId.equals(track.trackId)) {
                return i;
            }
        }
        return -1;
    }

    private void removeTrackFromPlaylist(AudioTrack track) {
        int position = getPositionOfTrack(track);
        if (position >= 0) {
            playlist.remove(position);
        }
    }

    /**
     * Returns null for an empty list or a position at or past the end, for example position 3 in
     * [A, B, C].
     */
    private AudioTrack getTrackAtPosition(int position) {
        return playlist.size() > 0 && position < playlist.size() ? playlist.get(position) : null;
    }

    /**
     * Null when the track is absent or last. Example: in [A, B, C], after B comes C, and after C
     * comes null.
     */
    private AudioTrack getTrackAfter(AudioTrack track) {
        int position = getPositionOfTrack(track);
        return position >= 0 && position + 1 < playlist.size() ? getTrackAtPosition(position + 1) : null;
    }

    /**
     * Each call starts its own thread. A null current track, or a notification without a content
     * view, takes the service out of the foreground. Otherwise the shared notification gets the
     * title, place name, image and a play or pause button, and is posted through startForeground.
     */
    private void updateNotification() {
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                // read once: the field may be cleared while this thread runs
                AudioTrack currentTrack = AudioPlaybackService.this.currentTrack;
                RemoteViews contentView;
                if (notification == null) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(AudioPlaybackService.this);
                    contentView = new RemoteViews(getPackageName(), R.layout.playback_notification);

                    builder.setContent(contentView);

                    builder.setSmallIcon(R.drawable.noimg);

                    notification = builder.build();
                    // FLAG_NO_CLEAR keeps the user from clearing the notification while it is
                    // shown.
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                } else {
                    contentView = notification.contentView;
                }

                if (contentView == null || currentTrack == null) {
                    stopForeground(true);
                } else {
                    contentView.setTextViewText(R.id.title, currentTrack.title);
                    contentView.setTextViewText(R.id.poiTitle, currentTrack.poiName);

                    try {
                        // A POI without an image leaves trackImage null, so Uri.parse throws and
                        // the catch shows the noimg placeholder instead.
                        contentView.setImageViewUri(R.id.image, Uri.parse(currentTrack.trackImage));
                    } catch (Exception e) {
                        e.printStackTrace();
                        contentView.setImageViewResource(R.id.image, R.drawable.noimg);
                    }

                    // The pause button shows whenever the track isn't paused, including while it
                    // is still preparing. After pauseCurrent the player isn't playing and isPaused
                    // is true, so the button becomes play and sends the "play" action to
                    // onStartCommand.
                    if (mediaPlayer.isPlaying() || !isPaused) {
                        contentView.setImageViewResource(R.id.playPause, R.drawable.ic_pause);
                        Intent intent = new Intent("pause", null, AudioPlaybackService.this, AudioPlaybackService.class);
                        PendingIntent pendingIntent = PendingIntent.getService(AudioPlaybackService.this, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setOnClickPendingIntent(R.id.playPause, pendingIntent);

                        // Below Honeycomb the custom view is swapped for a standard title and text
                        // view, and tapping the whole notification sends the same action.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            notification.contentView = new NotificationCompat.Builder(AudioPlaybackService.this).setContentTitle(currentTrack.title)
                                    .setContentText(currentTrack.poiName).build().contentView;
                            notification.contentIntent = pendingIntent;
                        }
                    } else {
                        contentView.setImageViewResource(R.id.playPause, R.drawable.ic_play);
                        Intent intent = new Intent("play", null, AudioPlaybackService.this, AudioPlaybackService.class);
                        PendingIntent pendingIntent = PendingIntent.getService(AudioPlaybackService.this, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        contentView.setOnClickPendingIntent(R.id.playPause, pendingIntent);

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            notification.contentView = new NotificationCompat.Builder(AudioPlaybackService.this).setContentTitle(currentTrack.title)
                                    .setContentText(currentTrack.poiName).build().contentView;
                            notification.contentIntent = pendingIntent;
                        }
                    }
                    startForeground(-1, notification);
                }
            }
        }).start();
    }

    /**
     * Builds a track from the purchase, the guide's POI and media tables and the media file
     * location, then queues it. It returns null and logs when no matching purchase exists or the
     * media id is unknown. An unknown POI only gives an empty place name. The new track is
     * returned even if an entry with the same id was already queued and so not added.
     */
    private AudioTrack internalEnqueueTrack(int gid, String poiId, String mediaId) {
        AudioTrack track = null;
        PurchasedGuide purchasedGuide = purchasedGuideManager.selectPurchasedGuide(gid);
        // The gid comparison also rejects a purchase row returned for a different guide.
        if (purchasedGuide == null || purchasedGuide.gid != gid) {
            L.e("Couldn't find purchase by gid=" + gid);
        } else {
            Guide guide = guideDownloadManager.getPurchasedGuide(gid);
            String poiName = "";
            Poi poi = guide.pois.get(poiId);
            if (poi != null) {
                poiName = poi.name;
            }
            Meta media = guide.media.get(mediaId);
            if (media == null) {
                L.e("Couldn't find media = " + mediaId);
            } else {
                File filePath = mediaManager.getMediaForGuide(gid, mediaId);

                track = new AudioTrack();
                track.trackId = mediaId;
                track.title = media.name;
                track.duration = media.duration;
                track.filePath = filePath.getAbsolutePath();
                track.poiId = poiId;
                track.poiName = poiName;

                File image = mediaManager.getImageForPoi(gid, poiId);
                if (image != null) {
                    track.trackImage = image.getAbsolutePath();
                }

                addTrackToPlaylist(track);
                EventBus.postEvent("event_playlist_changed");
            }
        }
        return track;
    }

    /**
     * The track's position is normally the last. For a duplicate it is the existing entry's
     * position, and that entry is played.
     */
    private void internalEnqueueAndPlayTrack(int gid, String poiId, String mediaId) {
        AudioTrack track = internalEnqueueTrack(gid, poiId, mediaId);
        if (track != null) {
            int position = getPositionOfTrack(track);
            internalPlayFromPlaylist(position);
        }
        EventBus.postEvent("event_playlist_changed");
    }

    /**
     * Pausing first stops the old track and releases focus and the wake lock. Clearing isPaused
     * then forces playCurrent to load the new file instead of resuming the old one.
     */
    private void internalPlayFromPlaylist(int position) {
        if (playlist.size() == 0 || getTrackAtPosition(position) == null) {
            L.e("Couldn't find track at playlist");
        } else {
            pauseCurrent();
            isPaused = false;
            currentTrack = getTrackAtPosition(position);
            playCurrent();
            EventBus.postEvent("event_playlist_changed");
        }
    }

    /**
     * Returned by onBind. PlaybackServiceConnection casts the IBinder straight to this interface,
     * which relies on receiving this Stub itself, as happens for a client in the same process.
     */
    private final IAudioPlaybackService.Stub binder = new IAudioPlaybackService.Stub() {
        @Override
        public void enqueueTrack(final int gid, final String poiId, final String mediaId) throws RemoteException {
            // Same first-track rule as the "enqueue" start action.
            if (playlist.size() == 0) {
                internalEnqueueAndPlayTrack(gid, poiId, mediaId);
            } else {
                internalEnqueueTrack(gid, poiId, mediaId);
            }
        }

        @Override
        public void enqueueAndPlayTrack(final int gid, final String poiId, final String mediaId) throws RemoteException {
            internalEnqueueAndPlayTrack(gid, poiId, mediaId);
        }

        @Override
        public void playFromPlaylist(int position) throws RemoteException {
            internalPlayFromPlaylist(position);
        }

        @Override
        public void togglePlayback() throws RemoteException {
            // isPaused is false when stopped as well as when playing, so on an idle player this
            // goes to pauseCurrent, which does nothing.
            if (isPaused) {
                playCurrent();
            } else {
                pauseCurrent();
            }
        }

        @Override
        public List<AudioTrack> getPlaylist() throws RemoteException {
            // Called in process, this hands out the service's own list, so the caller sees later
            // changes to it.
            return playlist;
        }

        @Override
        public AudioTrack getCurrentTrack() throws RemoteException {
            return currentTrack;
        }

        @Override
        public int getCurrentPosition() throws RemoteException {
            // A stopped or preparing player reports 0; only a playing or paused track gives its
            // real position in milliseconds.
            return mediaPlayer.isPlaying() || isPaused ? mediaPlayer.getCurrentPosition() : 0;
        }

        @Override
        public boolean isPlaying() {
            return mediaPlayer.isPlaying();
        }

        @Override
        public void seekTo(int progress) {
            // Seeks only a playing or paused track; in any other state the request is dropped.
            if (mediaPlayer.isPlaying() || isPaused) {
                mediaPlayer.seekTo(progress);
            }
        }

        @Override
        public void pause() {
            pauseCurrent();
        }

        @Override
        public void play() {
            // Unlike togglePlayback, this never pauses; it only resumes a paused track.
            if (isPaused) {
                playCurrent();
            }
        }

        @Override
        public void stopAndClear() {
            EventBus.postEvent("event_playback_finished");
            EventBus.postEvent("event_playlist_changed");

            // currentTrack is cleared before updateNotification so the notification thread sees
            // null and leaves the foreground.
            playlist.clear();
            currentTrack = null;
            updateNotification();
            stop();
        }
    };

    /**
     * Forwards binding results to a listener: on connect it passes the interface first and only
     * then signals ready, and on disconnect it passes null without a ready call.
     */
    public static class PlaybackServiceConnection implements ServiceConnection {
        public interface PlaybackServiceConnectionListener {
            void setPlaybackService(IAudioPlaybackService audioPlaybackService);

            void onPlaybackServiceReady();
        }

        private PlaybackServiceConnectionListener mPlaybackServiceConnectionListener;

        public PlaybackServiceConnection(PlaybackServiceConnectionListener playbackServiceConnectedListener) {
            mPlaybackServiceConnectionListener = playbackServiceConnectedListener;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            IAudioPlaybackService binder = (IAudioPlaybackService) service;
            mPlaybackServiceConnectionListener.setPlaybackService(binder);
            mPlaybackServiceConnectionListener.onPlaybackServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mPlaybackServiceConnectionListener.setPlaybackService(null);
        }
    }
}
