/*
 * Declares a copyable store of Parameter values addressed by integer bind index.
 */
package net.lorletix.games.lib.mariadb.client.util;

public interface Parameters {
  Parameter get(int bindIndex);

  boolean containsKey(int bindIndex);

  void set(int bindIndex, Parameter value);

  int size();

  Parameters clone();
}
