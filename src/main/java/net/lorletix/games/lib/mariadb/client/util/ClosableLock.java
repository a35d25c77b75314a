/*
 * Wraps a reentrant lock so that try-with-resources on closeableLock() acquires it and the
 * automatic close() releases it.
 */
package net.lorletix.games.lib.mariadb.client.util;

import java.util.concurrent.locks.ReentrantLock;

public final class ClosableLock extends ReentrantLock implements AutoCloseable {
  private static final long serialVersionUID = -8041187539350329669L;

  public ClosableLock closeableLock() {
    lock();
    return this;
  }

  @Override
  public void close() {
    unlock();
  }
}
