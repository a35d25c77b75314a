/*
 * Declares scalar operations on byte arrays: a reduction and a combined multiply-add.
 */
package net.lorletix.games.lib.mariadb.plugin.authentication.standard.ed25519.math;

public interface ScalarOps {
  byte[] reduce(byte[] s);

  byte[] multiplyAndAdd(byte[] a, byte[] b, byte[] c);
}
