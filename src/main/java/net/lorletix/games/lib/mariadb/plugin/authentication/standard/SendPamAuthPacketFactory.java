/*
 * Maps the dialog type to a SendPamAuthPacket built from the authentication data and
 * configuration.
 */
package net.lorletix.games.lib.mariadb.plugin.authentication.standard;

import net.lorletix.games.lib.mariadb.Configuration;
import net.lorletix.games.lib.mariadb.HostAddress;
import net.lorletix.games.lib.mariadb.plugin.AuthenticationPlugin;
import net.lorletix.games.lib.mariadb.plugin.AuthenticationPluginFactory;

public class SendPamAuthPacketFactory implements AuthenticationPluginFactory {

  @Override
  public String type() {
    return "dialog";
  }

  @Override
  public AuthenticationPlugin initialize(
      String authenticationData, byte[] seed, Configuration conf, HostAddress hostAddress) {
    // The seed and host address are not used here; the plugin gets the authentication data and
    // configuration.
    return new SendPamAuthPacket(authenticationData, conf);
  }
}
