/*
 * Hosts an audio player fragment in an end-side drawer, with a toggle widget that both drives that
 * drawer and carries a play/pause button. onCreate wires the two sides together. Play/pause clicks
 * on the toggle come back through onButtonClick and toggle the fragment's playback. The fragment
 * calls back through showPlayButton and hidePlayButton, which forward to the toggle. The drawer
 * layout and fragment are injected before onCreate runs, so they are ready when the wiring
 * happens.
 */
package me.guide4.app.ui.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import me.guide4.app.R;
import me.guide4.app.ui.fragment.AudioPlayerFragment;
import me.guide4.app.ui.widget.AudioPlayerToggle;

import org.droidparts.annotation.inject.InjectFragment;
import org.droidparts.annotation.inject.InjectView;

public class AbstractAudioPlayerActivity extends AbstractBlurActivity implements AudioPlayerFragment.Listener, AudioPlayerToggle.OnPlayPauseClickListener {

	@InjectView(id = R.id.drawer_layout)
	private DrawerLayout drawerLayout;

	@InjectFragment(id = R.id.audio_player)
	protected AudioPlayerFragment audioPlayerFragment;

	private AudioPlayerToggle drawerToggle;

	@Override
	protected int getMainLayoutResourceId() {
		return R.layout.abstract_audio_player;
	}

	@Override
	protected int getLayoutResourceId() {
		// Returning 0 makes AbstractBlurActivity.onPreInject skip inflating a child layout into
		// the container, so only abstract_audio_player is shown.
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		drawerToggle = new AudioPlayerToggle(this, drawerLayout, R.layout.audio_button) {
		};
		drawerToggle.setVerticalTopOffset(80);
		drawerToggle.setOnPlayPauseClickListener(this);
		// Hands the toggle's play button view to the fragment, so this must come after the toggle
		// is constructed.
		audioPlayerFragment.setPlayButton(drawerToggle.getPlayButton());
		drawerLayout.setDrawerListener(drawerToggle);
		// A transparent scrim leaves the content behind the open player drawer undimmed.
		drawerLayout.setScrimColor(Color.TRANSPARENT);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// The up arrow is hidden, but the home button stays clickable.
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}


	public void showPlayer() {
		// Opens the player drawer on the end edge, the same edge the toggle listens to as the
		// drawer listener.
		drawerLayout.openDrawer(Gravity.END);
	}

	public void clearPlaylist() {
		audioPlayerFragment.clearPlaylist();
	}

	@Override
	public void onButtonClick() {
		audioPlayerFragment.togglePlayback();
	}

	@Override
	public void showPlayButton() {
		drawerToggle.showPlayButton();
	}

	@Override
	public void hidePlayButton() {
		drawerToggle.hidePlayButton();
	}
}
