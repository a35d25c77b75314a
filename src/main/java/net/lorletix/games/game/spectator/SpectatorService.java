/*
 * Puts a match player into a spectator state and partly reverses it later, tracking spectator
 * UUIDs in a set that isSpectator, enter, leave and clear share. enter clears the inventory and
 * resets health, food and fire. It then picks vanilla spectator mode or a hidden, flying adventure
 * mode from the main config, optionally adds night vision, teleports the player to the match's
 * spectator spawn and hands out two named items. openTeleportMenu builds a six-row menu that
 * redraws alive players' heads every 20 ticks, and clicking a head teleports the viewer to that
 * player. leave drops the UUID, restores collision, removes night vision and shows the player to
 * everyone online.
 */
package net.lorletix.games.game.spectator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class SpectatorService {
    private final GamesCore core;
    /**
     * Holds the UUIDs of players passed through enter; entries leave the set only through leave or
     * clear.
     */
    private final Set<UUID> spectators = new HashSet<>();

    public SpectatorService(GamesCore core) { this.core = core; }

    public boolean isSpectator(Player player) { return player != null && spectators.contains(player.getUniqueId()); }

    public void enter(Match match, MatchPlayer player) {
        Player real = player.player();
        if (real == null) return;
        spectators.add(real.getUniqueId());
        ConfigFile cfg = core.configs().main();
        // Vanilla spectator mode is used with no main config, or when spectator.gamemode is unset
        // or equals SPECTATOR ignoring case; any other value, such as ADVENTURE, selects the
        // flying adventure branch.
        boolean trueSpec = cfg == null || "SPECTATOR".equalsIgnoreCase(cfg.getString("spectator.gamemode", "SPECTATOR"));

        real.getInventory().clear();
        real.setHealth(20);
        real.setFoodLevel(20);
        real.setFireTicks(0);

        if (trueSpec) {
            real.setGameMode(GameMode.SPECTATOR);
        } else {
            real.setGameMode(GameMode.ADVENTURE);
            real.setAllowFlight(true);
            real.setFlying(true);
            real.setCollidable(false);
            // In this branch the player stays in adventure mode, so hiding them from every online
            // player is what keeps them unseen; leave undoes it with showPlayer.
            for (Player online : Bukkit.getOnlinePlayers()) online.hidePlayer(core.plugin(), real);
        }
        if (cfg == null || cfg.getBool("spectator.night-vision", true)) {
            // A duration of Integer.MAX_VALUE ticks keeps the effect on until leave removes it;
            // the two false flags turn off ambient display and particles.
            real.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, Integer.MAX_VALUE, 0, false, false));
        }
        Location spawn = match.spectatorSpawn();
        if (spawn != null) real.teleport(spawn);
        giveItems(match, real);
        core.messages().send(real, "spectator.entered");
    }

    public void leave(Player player) {
        if (player == null) return;
        spectators.remove(player.getUniqueId());
        player.setCollidable(true);
        player.removePotionEffect(PotionEffectType.NIGHT_VISION);
        for (Player online : Bukkit.getOnlinePlayers()) online.showPlayer(core.plugin(), player);
    }

    private void giveItems(Match match, Player player) {
        // Slot 0 is the first hotbar slot and slot 8 the last; both item names are resolved in
        // this player's own locale.
        player.getInventory().setItem(0, ItemBuilder.of(Material.COMPASS).name(core.messages().string(player, "spectator.item.teleport")).build());
        player.getInventory().setItem(8, ItemBuilder.of(Material.RED_BED).name(core.messages().string(player, "spectator.item.leave")).build());
    }

    public void openTeleportMenu(Player viewer, Match match) {
        Menu menu = new Menu("spectate", core.messages().string(viewer, "spectator.menu.title"), 6);
        // This builder runs again every 20 ticks, and each pass rebuilds the list from
        // match.alive(), so health and kills on the heads stay current.
        menu.refreshEvery(20, m -> {
            m.filler(Material.GRAY_STAINED_GLASS_PANE);
            List<MatchPlayer> alive = match.alive();
            List<Integer> slots = Menu.innerSlots(6);
            // Only as many players as there are inner slots get a head; any further alive players
            // are not shown.
            for (int i = 0; i < alive.size() && i < slots.size(); i++) {
                MatchPlayer candidate = alive.get(i);
                Player cp = candidate.player();
                // An offline candidate's slot is skipped rather than reused, so each later head
                // keeps its own slot index i.
                if (cp == null) continue;
                String team = candidate.team() == null ? "" : candidate.team().coloredName();
                m.set(slots.get(i), ItemBuilder.of(Material.PLAYER_HEAD).headOf(candidate.uuid())
                                .name("&f" + candidate.name())
                                .lore(java.util.List.of(
                                        team.isEmpty() ? core.messages().string(viewer, "gui.spectator.no-team")
                                                : core.messages().string(viewer, "gui.spectator.team", "team", team),
                                        core.messages().string(viewer, "gui.spectator.health", "health", String.format("%.1f", cp.getHealth())),
                                        core.messages().string(viewer, "gui.spectator.kills", "kills", candidate.kills()),
                                        "",
                                        core.messages().string(viewer, "gui.spectator.click-tp")))
                                .build(),
                        click -> {
                            // The target is looked up again at click time, because the candidate
                            // may have gone offline since this pass drew the menu.
                            Player target = candidate.player();
                            if (target != null) click.player().teleport(target.getLocation());
                            click.player().closeInventory();
                        });
            }
            // In a six-row, nine-column menu, slot 49 (5 * 9 + 4) is the middle of the bottom row.
            m.set(49, ItemBuilder.of(Material.BARRIER).name(core.messages().string(viewer, "gui.close")).build(),
                    click -> click.player().closeInventory());
        });
        core.menus().open(viewer, menu);
    }

    public void clear() { spectators.clear(); }
}
