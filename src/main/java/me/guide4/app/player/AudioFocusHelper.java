/*
 * Wraps AudioManager focus handling for the music stream: requestFocus and abandonFocus return
 * whether the system granted the request, and focus changes arrive through onAudioFocusChange,
 * which maps them onto the MusicFocusable callbacks. The same instance is the listener in both
 * calls, so abandonFocus releases the request made by this helper.
 */
package me.guide4.app.player;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up the music stream's audio focus, and tells the MusicFocusable when the
 * focus comes back or is lost.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final MusicFocusable focusable;

    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        this.audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.focusable = focusable;
    }

    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A helper built with no focusable can still request and abandon focus; changes are just
        // dropped.
        if (focusable == null) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // A temporary loss is reported the same as a permanent one, with false; only the
            // duckable loss passes true.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusable.onLostAudioFocus(true);
                break;
            // Other codes, such as the gain variants, are ignored.
            default:
                break;
        }
    }
}
