/*
 * Sends start commands to SoundboardService as intents would. It checks the service's playing,
 * paused and stopped states, position, duration, notification text and its reaction to the
 * noisy-audio broadcast. Media lengths are registered with ShadowMediaPlayer before the service is
 * created, and the main looper is idled after every command so its effects show.
 */
package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
  private static final String BELL = "file:///sounds/bell.ogg";
  private static final String HORN = "file:///sounds/horn.ogg";

  private final Application app = RuntimeEnvironment.getApplication();
  private SoundboardService service;

  @Before
  public void setUp() {
    // 2000 ms for the bell and 3000 ms for the horn; the horn's 3000 comes back as the duration
    // once it plays.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(BELL)), new MediaInfo(2000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(HORN)), new MediaInfo(3000, 0));
    service = Robolectric.buildService(SoundboardService.class).create().get();
  }

  private void send(String action, String url, String title) {
    // The action name is the prefix plus the given suffix; URL and title extras are added only
    // when a URL is given, so a null URL acts on whatever is already set.
    Intent intent = new Intent("com.example.player.soundboard.action." + action, null, app, SoundboardService.class);
    if (url != null) {
      intent.putExtra("com.example.player.extra.URL", url);
      intent.putExtra("com.example.player.extra.TITLE", title);
    }
    // Called directly with start id 1, not through startService.
    service.onStartCommand(intent, 0, 1);
    idle(0);
  }

  private static void idle(long millis) {
    // Moves the paused looper's clock on, which advances the shadow player's position by the same
    // amount.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  @Test
  public void playPlaysTheSoundAndRestartsItWhilePlaying() {
    send("PLAY", BELL, "Bell");
    assertTrue(service.isPlaying());
    assertEquals("Bell (Playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
    // 700 ms of play gives position 700; a second PLAY of the same sound then goes back to 0.
    idle(700);
    assertEquals(700, service.getCurrentPosition());

    send("PLAY", BELL, "Bell");
    assertTrue(service.isPlaying());
    assertEquals(0, service.getCurrentPosition());
  }

  @Test
  public void pauseStopUrlAndTheConditionalActions() {
    send("PLAY", BELL, "Bell");
    send("PAUSE_IF_PLAYING", null, null);
    assertTrue(service.isPaused());
    send("PLAY_IF_PAUSED", null, null);
    assertTrue(service.isPlaying());
    idle(300);
    // A play would restart the sound playing.
    send("PLAY_IF_PAUSED", null, null);
    assertEquals(300, service.getCurrentPosition());
    send("PAUSE", null, null);
    assertTrue(service.isPaused());

    send("STOP", null, null);
    // After STOP, URL only sets the now-playing text; PLAY_IF_PAUSED leaves a stopped service
    // stopped, and a bare PLAY then plays the horn.
    send("URL", HORN, "Horn");
    assertEquals("Horn", service.getNowPlayingText());
    send("PLAY_IF_PAUSED", null, null);
    assertTrue(service.isStopped());
    send("PLAY", null, null);
    assertTrue(service.isPlaying());
    assertEquals(3000, service.getDuration());
  }

  @Test
  public void becomingNoisyPausesIt() {
    send("PLAY", BELL, "Bell");
    // The noisy broadcast is sent through the application and must pause a playing service.
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    idle(0);
    assertTrue(service.isPaused());
  }
}
