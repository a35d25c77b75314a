/*
 * Declares the contract for a prepared statement held by a client: an integer statement id,
 * decoders for its parameters and result columns, and release through a Client.
 */
package net.lorletix.games.lib.mariadb.export;

import java.sql.SQLException;

import net.lorletix.games.lib.mariadb.BasePreparedStatement;
import net.lorletix.games.lib.mariadb.client.Client;
import net.lorletix.games.lib.mariadb.client.ColumnDecoder;

public interface Prepare {
  void close(Client client) throws SQLException;

  void decrementUse(Client client, BasePreparedStatement preparedStatement) throws SQLException;

  int getStatementId();

  ColumnDecoder[] getParameters();

  ColumnDecoder[] getColumns();

  void setColumns(ColumnDecoder[] columns);
}
