/*
 * Soundboard variant of AudioService. onStartCommand maps soundboard action strings to the base
 * class's play, pause, skip, stop, rewind and URL operations, and the action getters return those
 * same strings. Playing a clip that is already playing seeks back to the start first. Audio focus
 * is requested as transient and duckable, with focusState tracking whether it is held. From API 26
 * the request uses a cached AudioFocusRequest; before that it passes a plain focus type. While the
 * service exists, a receiver on the application context pauses playback when audio becomes noisy.
 * The playback callbacks here do nothing.
 */
package com.fensanex.saad_lamjarred;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	final int getServiceType() {
		return 1;
	}

	@Override
	protected final void onUrlSet(String url) {

	}

	@Override
	protected final void onTimeUpdate(String url, long timeElapsed) {

	}

	@Override
	protected final void onPlaybackStart() {

	}

	@Override
	protected final void onPlaybackStop() {

	}

	@Override
	protected final void onPlaybackPause() {

	}

	@Override
	protected final void onPlaybackComplete() {

	}

	@Override
	final int getServiceMode() {
		return 2;
	}

	@Override
	final void play(Intent intent) {
		// Restart from the beginning when already playing
		if (playbackState == State.Playing && player != null && player.supports(AudioPlayer.Capability.SEEK_TO)) {
			// Without seek support, super.play runs with no rewind.
			player.seekTo(0);
		}
		super.play(intent);
	}

	@Override
	final public String getPlayAction() {
		return "com.example.player.soundboard.action.PLAY";
	}

	@Override
	final public String getPauseAction() {
		return "com.example.player.soundboard.action.PAUSE";
	}

	@Override
	final public String getStopAction() {
		return "com.example.player.soundboard.action.STOP";
	}

	@Override
	final public String getSkipAction() {
		return "com.example.player.soundboard.action.SKIP";
	}

	@Override
	final public String getRewindAction() {
		return "com.example.player.soundboard.action.REWIND";
	}

	protected AudioFocusRequest audioFocusRequest = null;

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built once and cached, so the same request object goes to both requestFocus and
		// abandonFocus. AudioFocusRequest exists only from API 26, and this method is called only
		// under the O checks below. Because it will pause when ducked, the system does not lower
		// the volume itself; the focus listener is told about ducking instead.
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}

		return audioFocusRequest;
	}

	@Override
	final void requestAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// No request is made while focus is already held, and focusState changes only when the
			// request succeeds.
			if (focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(getAudioFocusRequest())) {
				focusState = FocusState.FOCUSED;
			}
		} else {
			if (focusState != FocusState.FOCUSED
					&& focusListener != null
					&& focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
				focusState = FocusState.FOCUSED;
			}
		}
	}

	@Override
	final void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Gives up focus only when it is held, passing the same cached request that was used
			// to obtain it.
			if (focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(getAudioFocusRequest())) {
				focusState = FocusState.UNFOCUSED;
			}
		} else {
			if (focusState == FocusState.FOCUSED
					&& focusListener != null
					&& focusListener.abandonFocus()) {
				focusState = FocusState.UNFOCUSED;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			// Registered on the application context for the service's lifetime; any failure is
			// swallowed so that creation still completes.
			getApplicationContext().registerReceiver(becomingNoisyReceiver,
					new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
			// Do nothing
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, for instance after a failed registration, and that is swallowed too.
			getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
		} catch (Exception e) {
			// Do nothing
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// Marks the state Playing and puts the title with the localized playing label into the
		// notification. Only then does it move the service to the foreground.
		setState(State.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startForegroundNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or an action that matches none of the branches, does nothing.
		if (intent != null) {
			String action = intent.getAction();

			if ("com.example.player.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.example.player.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.example.player.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.example.player.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.example.player.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.example.player.soundboard.action.URL".equals(action)) {
				setUrlFromIntent(intent);
			} else if ("com.example.player.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.example.player.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// START_NOT_STICKY means that if the system kills the service, it is not recreated just to
		// deliver a null intent.
		return Service.START_NOT_STICKY;
	}

	private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// pause audio on ACTION_AUDIO_BECOMING_NOISY
				Intent pauseIntent = new Intent("com.example.player.soundboard.action.PAUSE", null, context, AudioService.class);
				pauseIntent.putExtra("com.example.player.extra.IGNORE_PAUSE_IF_STOPPED", true);
				// Calls onStartCommand directly on this instance rather than through startService,
				// so the PAUSE branch runs pause(true) at once.
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

}
