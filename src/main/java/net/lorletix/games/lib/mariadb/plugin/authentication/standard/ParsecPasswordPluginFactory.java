/*
 * Maps the parsec type to a ParsecPasswordPlugin built from the server's authentication data and
 * seed.
 */
package net.lorletix.games.lib.mariadb.plugin.authentication.standard;

import net.lorletix.games.lib.mariadb.Configuration;
import net.lorletix.games.lib.mariadb.HostAddress;
import net.lorletix.games.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.games.lib.mariadb.plugin.AuthenticationPluginFactory;

public class ParsecPasswordPluginFactory implements AuthenticationPluginFactory {

  @Override
  public String type() {
    return "parsec";
  }

  @Override
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {
    // Configuration and host address are ignored here; only the authentication data and seed reach
    // the plugin.
    return new ParsecPasswordPlugin(authenticationData, seed);
  }
}
