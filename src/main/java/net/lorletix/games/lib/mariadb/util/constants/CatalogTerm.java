/*
 * Two constants selecting between UseCatalog and UseSchema behaviour.
 */
package net.lorletix.games.lib.mariadb.util.constants;

public enum CatalogTerm {
  UseCatalog,
  UseSchema
}
