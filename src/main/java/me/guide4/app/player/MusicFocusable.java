/*
 * Callbacks for gaining and losing audio focus, with whether ducking is allowed.
 */
package me.guide4.app.player;

public interface MusicFocusable {
    public void onGainedAudioFocus();

    public void onLostAudioFocus(boolean canDuck);
}
