/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** Vault's economy service (the plug-in reaches these methods by reflection). */
public interface Economy {

    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
