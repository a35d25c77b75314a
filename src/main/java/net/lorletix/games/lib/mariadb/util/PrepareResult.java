/*
 * Declares access to a statement's SQL text and its parameter count.
 */
package net.lorletix.games.lib.mariadb.util;

public interface PrepareResult {
  String getSql();

  int getParamCount();
}
