/*
 * Declares a GSSAPI authentication exchange run over a socket writer and reader with a user and
 * password.
 */
package net.lorletix.games.lib.mariadb.plugin.authentication.addon.gssapi;

import java.io.IOException;
import java.sql.SQLException;

import net.lorletix.games.lib.mariadb.client.socket.Reader;
import net.lorletix.games.lib.mariadb.client.socket.Writer;

public interface GssapiAuth {

  void authenticate(Writer out, Reader in, String user, String password)
      throws IOException, SQLException;
}
