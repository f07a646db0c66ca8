/*
 * Builds one host per test in its constructor, and the order matters: the local broadcast manager
 * is reset first, then the cache directory becomes java.io.tmpdir, then the audio and cache
 * services are created. After that, every track of both screens is taught to the shadow media
 * player and both service binds are registered. launch() starts a screen from the manifest's
 * launcher entry and then calls run(), which idles the main looper and feeds each queued service
 * intent to its service until the queue is empty. Tests call run() after each step that can start
 * services, and after() closes the screens before destroying the services.
 */
package com.fensanex.saad_lamjarred;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host's part for the screens: binds their services, hands each started service its
 * intent, and launches a screen from the manifest's launcher intent. As a test's rule it closes
 * what it started. It also holds the few looks at a screen that the screen tests share.
 */
final class ScreenHost extends ExternalResource {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Created here, not by Android. Screens get its binder and run() hands it their start intents,
   * so tests can read its state directly.
   */
  final AudioService audio;
  final AudioCacheService cache;

  /**
   * The exact bind intents, so run() can tell a recorded bind from a real start.
   */
  private final List<Intent> bindIntents = new ArrayList<>();
  /**
   * Every launched screen, closed in after().
   */
  private final List<ActivityController<?>> screens = new ArrayList<>();

  ScreenHost() {
    // Must come first, before the services or any screen register a receiver on the shared
    // instance.
    forgetBroadcastReceivers();
    // Android points java.io.tmpdir, where the audio cache lives, at the app's cache directory.
    System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
    // Created before the binds below, which hand out their onBind binders.
    audio = Robolectric.buildService(AudioService.class).create().get();
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    // Asset sources are known by their offset in the package, as AudioPlayer hands them over.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // Covers both screens, so whichever screen plays, the shadow player has media info for its
    // tracks.
    feed("Audio541375/playlist_1", R.array.Audio541375_track_files, R.array.Audio541375_track_types);
    feed("Audio541387/playlist_3", R.array.Audio541387_track_files, R.array.Audio541387_track_types);
    // run() later skips any started intent that filterEquals this one.
    bind(new Intent("com.fensanex.saad_lamjarred.audio.action.START", null, app, AudioService.class), audio.onBind(null));
    bind(new Intent("com.fensanex.saad_lamjarred.AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
  }

  /**
   * A fresh device has no receivers: the local broadcast manager is a static that outlives
   * Robolectric's reset, and screens of earlier tests would hear this test's broadcasts.
   */
  private static void forgetBroadcastReceivers() {
    try {
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      // A static field, so the target object is null; the next getInstance builds a manager with
      // no receivers.
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      // If the field cannot be reached, every screen test would share receivers, so setup fails
      // outright.
      throw new AssertionError(e);
    }
  }

  /** The host's media player knows every track of a screen: 3 s a file, a live stream without end. */
  private void feed(String folder, int filesRes, int typesRes) {
    String[] files = app.getResources().getStringArray(filesRes);
    String[] types = app.getResources().getStringArray(typesRes);
    for (int i = 0; i < files.length; i++) {
      // Files and types are parallel arrays, so entry i of each is one track; streams get -1 as
      // their duration.
      MediaInfo info = new MediaInfo(types[i].equals("stream") ? -1 : 3000, 0);
      if (types[i].equals("stream")) {
        info.scheduleInfoAtOffset(600000, 0, 0);
      }
      ShadowMediaPlayer.addMediaInfo(source(folder, files[i]), info);
    }
  }

  DataSource source(String folder, String file) {
    // Remote tracks are keyed by their URI, so tests must use the same string when they add media
    // info or tags.
    if (file.contains("://")) {
      return DataSource.toDataSource(app, Uri.parse(file));
    }
    // Assets are keyed through the transform as asset@ plus their offset, so separate opens of one
    // asset match. The descriptor can close once the source is made.
    try (AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + file)) {
      return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  private void bind(Intent intent, IBinder binder) {
    bindIntents.add(intent);
    // bindService with this intent then connects straight to the given binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
  }

  /** Starts the screen as the launcher does and hands on the services it starts. */
  <T extends Activity> ActivityController<T> launch(Class<T> screen) {
    ActivityController<T> controller = start(screen);
    // Screens can start services while starting up; run() handles them before the test looks.
    run();
    return controller;
  }

  /** Starts the screen as the launcher does: the manifest must list it under MAIN / LAUNCHER. */
  <T extends Activity> ActivityController<T> start(Class<T> screen) {
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    // Resolves against the manifest, so a screen not listed under MAIN / LAUNCHER falls through to
    // the AssertionError.
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
      if (info.activityInfo.name.equals(screen.getName())) {
        Intent launch = new Intent(main).setComponent(new ComponentName(app, screen)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() drives create, start, post-create, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        screens.add(controller);
        return controller;
      }
    }
    throw new AssertionError(screen.getName() + " is not a launcher activity");
  }

  /** Closes the screens this host started and its services, so later tests do not hear from them. */
  @Override
  protected void after() {
    for (ActivityController<?> screen : screens) {
      // Screens are closed before the services are destroyed.
      screen.close();
    }
    audio.onDestroy();
    cache.onDestroy();
  }

  /**
   * Hands every started service its intent, as Android does, until none is left. Robolectric
   * records bindService intents among the started ones: a bind starts nothing.
   */
  void run() {
    // Posted work runs first, since it may be what starts the services.
    idle(0);
    // Idling after each intent runs the work that intent posted, which may queue more intents; the
    // loop ends when none is left.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
      String name = intent.getComponent().getClassName();
      if (isBind(intent)) {
        continue;
      } else if (name.equals(AudioService.class.getName())) {
        // Every intent goes in with flags 0 and start id 1.
        audio.onStartCommand(intent, 0, 1);
      } else if (name.equals(AudioCacheService.class.getName())) {
        cache.onStartCommand(intent, 0, 1);
      } else {
        // Any other started service is built as an IntentService and handles its intent here, on
        // this thread; a class that is no IntentService makes asSubclass throw.
        handle(intent, name);
      }
    }
  }

  private boolean isBind(Intent intent) {
    for (Intent bind : bindIntents) {
      if (bind.filterEquals(intent)) {
        return true;
      }
    }
    return false;
  }

  private void handle(Intent intent, String name) {
    try {
      Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent).create().handleIntent();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** The names of these local broadcasts (action prefix + name), in the order they arrive. */
  List<String> hear(String prefix, String... names) {
    List<String> heard = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String name : names) {
      // Each action is prefix plus name, such as P + "SetRingtoneService.RINGTONE_SET".
      filter.addAction(prefix + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Keeps what follows the last dot, so ...SetRingtoneService.RINGTONE_SET is heard as
        // RINGTONE_SET. The list fills as broadcasts are delivered on the main looper, so callers
        // idle or run before reading it.
        heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
    return heard;
  }

  static void idle(long millis) {
    // With 0, only tasks already due run; a positive value also moves the looper's clock forward.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** The screen's list, laid out on a 1080 x 1920 area so that its rows are there. */
  static RecyclerView rows(Activity screen) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    // measure(0, 0) passes UNSPECIFIED specs; the layout call then fixes the bounds so the rows
    // get attached.
    list.measure(0, 0);
    list.layout(0, 0, 1080, 1920);
    return list;
  }

  static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** The text of the plain-text SEND the screen started last. */
  static String shared(Activity screen) {
    // Takes the started intent off the queue, so each call sees the next one.
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }
}
