/*
 * Repeats a task on the main thread every 500 ms from start until stop. The tick runnable runs the
 * task and then posts itself again, so each pause counts from the end of a run. Start posts the
 * tick at once, and stop drops any pending post.
 */
package com.fensanex.saad_lamjarred;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, for a blinking view.
 */
public class BlinkController {
  private static final long INTERVAL_MILLIS = 500L;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;
  private boolean running;
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      BlinkController.this.task.run();
      BlinkController.this.handler.postDelayed(this, INTERVAL_MILLIS);
    }
  };

  public BlinkController(Runnable task) {
    this.task = task;
  }

  /**
   * A second start while running keeps the one schedule.
   */
  public void start() {
    if (!this.running) {
      this.running = true;
      this.handler.post(this.tick);
    }
  }

  public void stop() {
    this.running = false;
    this.handler.removeCallbacks(this.tick);
  }
}
