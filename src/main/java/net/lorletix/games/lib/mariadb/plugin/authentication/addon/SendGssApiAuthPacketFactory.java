/*
 * Maps the auth_gssapi_client type to a SendGssApiAuthPacket built from the seed and
 * configuration.
 */
package net.lorletix.games.lib.mariadb.plugin.authentication.addon;

import net.lorletix.games.lib.mariadb.Configuration;
import net.lorletix.games.lib.mariadb.HostAddress;
import net.lorletix.games.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.games.lib.mariadb.plugin.AuthenticationPluginFactory;

public class SendGssApiAuthPacketFactory implements AuthenticationPluginFactory {
  @Override
  public String type() {
    return "auth_gssapi_client";
  }

  @Override
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {
    // The authentication data and host address are not passed on; only the seed and configuration
    // reach the plugin.
    return new SendGssApiAuthPacket(seed, conf);
  }
}
