/*
 * Shows the audio player screen: the current track's title, place name, elapsed and total time, a
 * seek bar, a voiceover toggle and the playlist, all read from a bound playback service. The
 * service is started and bound in onResume and unbound in onPause, and the event-bus receivers are
 * registered for the same span. Once the connection delivers the service, setPlayingNowInfo fills
 * the views. A 500 ms self-reposting runnable then polls the position while playback runs.
 * Playback events from the bus switch the shared play/pause button image, start or stop that
 * polling, and reset the views when a track finishes.
 */
package me.guide4.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import me.guide4.app.R;
import me.guide4.app.model.AudioTrack;
import me.guide4.app.persist.PrefsManager;
import me.guide4.app.player.AudioPlaybackService;
import me.guide4.app.player.IAudioPlaybackService;
import me.guide4.app.ui.adapter.AudioTracksAdapter;
import me.guide4.app.ui.widget.TypefaceTextView;
import me.guide4.app.util.StringUtils;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectParentActivity;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;
import org.droidparts.fragment.support.v4.Fragment;

/**
 * The parent activity must implement Listener, since it is injected as one, and setPlayButton must
 * be called before playback info arrives, because btnPlayPause is dereferenced without a null
 * check.
 */
public class AudioPlayerFragment extends Fragment
		implements View.OnTouchListener,
			AdapterView.OnItemClickListener,
			CompoundButton.OnCheckedChangeListener,
			SeekBar.OnSeekBarChangeListener,
			AudioPlaybackService.PlaybackServiceConnection.PlaybackServiceConnectionListener {
	/**
	 * Lets the host activity show its play button only while the service playlist has at least one
	 * track.
	 */
	public interface Listener {
		void showPlayButton();
		void hidePlayButton();
	}
	
	@InjectView(id = R.id.af_view_track) private TypefaceTextView trackView;
	@InjectView(id = R.id.af_view_current) private TypefaceTextView currentView;
	@InjectView(id = R.id.af_view_total) private TypefaceTextView totalView;
	
	@InjectView(id = R.id.af_view_seek) private SeekBar seekBar;
	@InjectView(id = R.id.af_view_poi) private TypefaceTextView poiView;
	
	@InjectView(id = R.id.af_view_voiceover) private ToggleButton toggleButton;
	@InjectView(id = R.id.af_list) private ListView listView;
	
	@InjectParentActivity private Activity activity;
	@InjectParentActivity private Listener listener;

	@InjectDependency private PrefsManager prefsManager;

	private ImageView btnPlayPause;

	/**
	 * Stays null until the connection calls setPlaybackService, so every service call below is
	 * guarded by a null check and becomes a no-op before binding.
	 */
	private IAudioPlaybackService playbackService;

	private AudioTracksAdapter adapter;

	private Handler handler = new Handler();

	/**
	 * Passes this fragment as the connection listener, so the connection calls back into
	 * setPlaybackService and onPlaybackServiceReady.
	 */
	private AudioPlaybackService.PlaybackServiceConnection mPlaybackServiceConnection = new AudioPlaybackService.PlaybackServiceConnection(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(Bundle state, LayoutInflater inflater, ViewGroup root) {
        return inflater.inflate(R.layout.fragment_player, null);
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);

		// resetUI runs before the adapter exists, which works only because playbackService is
		// still null here, so its updatePlaylist call does nothing.
		resetUI();
        adapter = new AudioTracksAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
		// The saved voiceover preference is applied before the listener is attached, so this
		// initial setChecked does not write it straight back.
		toggleButton.setChecked(prefsManager.getVoiceover());
		toggleButton.setOnCheckedChangeListener(this);
		
		seekBar.setOnSeekBarChangeListener(this);
		// The touch listener stops a scrolling parent from stealing seek-bar drags (see onTouch).
		seekBar.setOnTouchListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		EventBus.registerAnnotatedReceiver(this);

		Intent intent = AudioPlaybackService.getIntent(activity);
		// Starting the service as well as binding to it lets it keep running after onPause
		// unbinds.
		activity.startService(intent);
		activity.bindService(intent, mPlaybackServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Resetting here also removes the polling runnable, so no updates run while the fragment
		// is paused.
		resetUI();
		activity.unbindService(mPlaybackServiceConnection);

		EventBus.unregisterAnnotatedReceiver(this);
	}

	@Override
	public void setPlaybackService(IAudioPlaybackService service) {
		playbackService = service;
	}

	@Override
	public void onPlaybackServiceReady() {
		setPlayingNowInfo();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		prefsManager.setVoiceover(checked);
	}

	/**
	 * Each update makes remote calls. If any of them throws, the rest are skipped, but the
	 * play-button visibility is still refreshed afterwards.
	 */
	private void setPlayingNowInfo() {
		if (playbackService != null) {
			try {
				updateCurrentTrack();
				updatePlaylist();
				updateSeekBar();
				if (playbackService.isPlaying()) {
					// Starts the 500 ms polling loop only if the service reports playback already
					// in progress when the screen binds.
					handler.postDelayed(updateSeekBarRunnable, 500);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		setPlayButtonVisibility();
	}
	
	private void resetUI() {
		handler.removeCallbacks(updateSeekBarRunnable);
		seekBar.setProgress(0);
		
		currentView.setText("00:00");
		totalView.setText("00:00");
		trackView.setText(R.string.audioplayer_track_default);
		poiView.setText("");
		
		updatePlaylist();
	}
	
	/**
	 * Reposts itself every 500 ms until removed through handler.removeCallbacks, which pause,
	 * finish and resetUI do.
	 */
	private Runnable updateSeekBarRunnable = new Runnable() {
		@Override
		public void run() {
			updateSeekBar();
			handler.postDelayed(updateSeekBarRunnable, 500);
		}
	};

	/**
	 * The adapter's content is replaced with the service's current playlist, so list positions
	 * match playlist indices, as onItemClick relies on.
	 */
	private void updatePlaylist() {
		if (playbackService != null) {
			try {
				adapter.setContent(playbackService.getPlaylist());
				adapter.notifyDataSetChanged();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void updateCurrentTrack() {
		try {
			if (playbackService != null) {
				AudioTrack currentTrack = playbackService.getCurrentTrack();
				
				if (currentTrack != null) {
					trackView.setText(currentTrack.title);
					poiView.setText(currentTrack.poiName);					
					
					totalView.setText(StringUtils.formatAsDuration(currentTrack.duration));
				}
				// Only switches the button to pause. The play image is set by the playback events
				// instead.
				if (playbackService.isPlaying()) {
					btnPlayPause.setImageResource(R.drawable.btn_pause);
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Track duration is in seconds and position in milliseconds, so the bar's max is scaled by
	 * 1000. For example, a 95 s track gives a max of 95000, and a position of 42500 shows 42 s
	 * elapsed.
	 */
	private void updateSeekBar() {
		try {
			if (playbackService != null) {
				AudioTrack currentTrack = playbackService.getCurrentTrack();
				if (currentTrack != null) {
					// The max is only reset when it differs, so polling every 500 ms does not call
					// setMax again for the same track.
					if (seekBar.getMax() != (currentTrack.duration * 1000)) {
						seekBar.setMax(currentTrack.duration * 1000);
					}
					currentView.setText(StringUtils.formatAsDuration(playbackService.getCurrentPosition() / 1000));
				}
				// Runs even when there is no current track. Progress changes made here have
				// fromUser false, so they are not sent back as seeks.
				seekBar.setProgress(playbackService.getCurrentPosition());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void enqueueAndPlayTrack(int gid, String poiId, String mediaId) {
		if (playbackService != null) {
			try {
				playbackService.enqueueAndPlayTrack(gid, poiId, mediaId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void enqueueTrack(int gid, String poiId, String mediaId) {
		if (playbackService != null) {
			try {
				playbackService.enqueueTrack(gid, poiId, mediaId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@ReceiveEvents(name = "event_playlist_changed")
	public void onPlaylistEvent(String event) {
		updateCurrentTrack();
		updatePlaylist();
	}

	@ReceiveEvents(name = {"event_playback_started",
			"event_playback_paused",
			"event_playback_finished"})
	public void onPlaybackChanged(String event) {
		// Started posts the polling runnable at once. Paused only stops polling. Finished clears
		// the views and may hide the host's play button if the playlist is now empty.
		if (event.equals("event_playback_started")) {
			btnPlayPause.setImageResource(R.drawable.btn_pause);
			handler.post(updateSeekBarRunnable);
			setPlayButtonVisibility();
		} else if (event.equals("event_playback_paused")) {
			btnPlayPause.setImageResource(R.drawable.btn_play);
			handler.removeCallbacks(updateSeekBarRunnable);
		} else if (event.equals("event_playback_finished")) {
			btnPlayPause.setImageResource(R.drawable.btn_play);
			resetUI();
			setPlayButtonVisibility();
		}
	}

	/**
	 * The host's play button is shown when the playlist is non-null and non-empty, and hidden
	 * otherwise. Nothing changes while the service is unbound.
	 */
	private void setPlayButtonVisibility() {
		if (playbackService != null) {
			try {
				if (playbackService.getPlaylist() != null && playbackService.getPlaylist().size() > 0) {
					listener.showPlayButton();
				} else {
					listener.hidePlayButton();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags are forwarded as seeks. Programmatic setProgress calls from polling
		// would otherwise feed back into the service.
		if (playbackService != null && fromUser) {
			try {
				playbackService.seekTo(progress);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Playback is paused for the whole drag and resumed in onStopTrackingTouch, so positions are
	 * not polled mid-drag.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (playbackService != null) {
			try {
				playbackService.pause();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (playbackService != null) {
			try {
				playbackService.play();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: // Disallow the parent to intercept touch events.
				if (v.getParent() != null) {
					v.getParent().requestDisallowInterceptTouchEvent(true);					
				}
				break;
			case MotionEvent.ACTION_UP:
				if (v.getParent() != null) {
					v.getParent().requestDisallowInterceptTouchEvent(false); // Allow the parent to intercept touch events.					
				}
				break;
		}
		v.onTouchEvent(event);

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (playbackService != null) {
			try {
				playbackService.playFromPlaylist(position);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void setPlayButton(ImageView btn) {
		this.btnPlayPause = btn;
	}

	public void togglePlayback() {
		if (playbackService != null) {
			try {
				playbackService.togglePlayback();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void clearPlaylist() {
		if (playbackService != null) {
			try {
				playbackService.stopAndClear();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
