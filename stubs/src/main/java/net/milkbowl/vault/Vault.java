/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package net.milkbowl.vault;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.MemoryEconomy;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** The Vault plug-in: when enabled it registers the in-memory Economy in the services manager. */
public final class Vault extends JavaPlugin {

    private final MemoryEconomy economy = new MemoryEconomy();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }

    @Override
    public void onDisable() {
        getServer().getServicesManager().unregisterAll(this);
    }

    public MemoryEconomy economy() {
        return economy;
    }
}
