/*
 * Declares an empty marker type; implementers share no methods through it.
 */
package net.lorletix.games.lib.mariadb.message;

public interface ServerMessage {
}
