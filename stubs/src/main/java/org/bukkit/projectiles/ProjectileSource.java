/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.projectiles;

/** What shot a projectile (a living entity here). */
public interface ProjectileSource {
}
