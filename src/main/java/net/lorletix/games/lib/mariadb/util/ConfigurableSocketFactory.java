/*
 * Declares a socket factory that can be given the connection configuration and target host.
 */
package net.lorletix.games.lib.mariadb.util;

import javax.net.SocketFactory;

import net.lorletix.games.lib.mariadb.Configuration;

public abstract class ConfigurableSocketFactory extends SocketFactory {

  public abstract void setConfiguration(Configuration conf, String host);
}
