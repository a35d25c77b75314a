/*
 * Declares read-only connection counts and a request counter exposed for pool monitoring.
 */
package net.lorletix.games.lib.mariadb.pool;

public interface PoolMBean {
  long getActiveConnections();

  long getTotalConnections();

  long getIdleConnections();

  long getConnectionRequests();
}
