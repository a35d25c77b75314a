/*
 * Declares a handler created per timeout value whose close() throws no checked exception.
 */
package net.lorletix.games.lib.mariadb.util.timeout;

public interface QueryTimeoutHandler extends AutoCloseable {

  QueryTimeoutHandler create(int timeout);

  @Override
  void close();
}
