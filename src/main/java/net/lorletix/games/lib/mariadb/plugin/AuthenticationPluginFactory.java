/*
 * Declares a factory that names an authentication type and builds a plugin from server data, a
 * seed, configuration and host.
 */
package net.lorletix.games.lib.mariadb.plugin;

import net.lorletix.games.lib.mariadb.Configuration;
import net.lorletix.games.lib.mariadb.HostAddress;

public interface AuthenticationPluginFactory {
  String type();

  AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress);

  default boolean requireSsl() {
    return false;
  }
}
