/*
 * Starts one screen through ScreenHost, as the tests do, and prints its title, laid-out rows,
 * now-playing line and the play-or-pause control. It then draws the window into a PNG under
 * target. The class name comes from the screen system property and is resolved in this package.
 */
package com.fensanex.saad_lamjarred;

import static com.fensanex.saad_lamjarred.ScreenHost.text;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the screen named by -Dscreen (Audio541375 or Audio541387) as the launcher
 * does, prints what it shows and writes target/SCREEN.png. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

  @Test
  public void start() throws Exception {
    String name = System.getProperty("screen", "Audio541375");
    // asSubclass throws ClassCastException if the named class is not an Activity, and a wrong name
    // throws ClassNotFoundException.
    Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
    Activity screen = new ScreenHost().launch(screenClass).get();

    System.out.println("Screen: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
    RecyclerView list = screen.findViewById(R.id.recycler);
    // Only rows laid out as children are printed, which may be fewer than the adapter's tracks.
    for (int i = 0; i < list.getChildCount(); i++) {
      System.out.println("  row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
    }
    System.out.println("Now: " + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
    // A shown play button means the player is not playing, so "play" is printed; otherwise "pause"
    // is printed.
    System.out.println("Controls: prev, " + (screen.findViewById(R.id.play).isShown() ? "play" : "pause") + ", next, shuffle, repeat, seek bar");

    View root = screen.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size from the Config qualifiers, and native
    // graphics mode makes the draw produce real pixels.
    Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    String file = "target/" + name + ".png";
    // The target directory must already exist, or the stream fails to open.
    try (FileOutputStream out = new FileOutputStream(file)) {
      // Quality 100 is ignored here, because PNG is lossless.
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Picture: " + file);
  }
}
