/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Answers %identifier_params% placeholders once registered with PlaceholderAPI. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregisterExpansion(this);
    }

    /** Value of the params for the player, or null to leave the placeholder as written. */
    public String onRequest(OfflinePlayer player, String params) {
        return player instanceof Player online ? onPlaceholderRequest(online, params) : null;
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
