/*
 * Returns ids counting up from 1; the atomic counter keeps concurrent callers from getting the
 * same value.
 */
package com.fensanex.saad_lamjarred;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that differ within the app's run, such as request codes of PendingIntents.
 */
public final class IdGenerator {
  private static final AtomicInteger nextId = new AtomicInteger(1);

  private IdGenerator() {
  }

  public static int nextId() {
    return nextId.getAndIncrement();
  }
}
