/*
 * Runs a free-for-all match in which each player's "level" number picks their current rung on a
 * weapon ladder. onPrepare fills the ladder once, from the gungame config or from the built-in
 * list, and onStart sets every player to level 1. give re-equips a player from their level at
 * start, on each promotion and on every respawn. onDeath raises the killer's level, and a kill
 * made on the last rung pushes the level one past the ladder size, which is the only case checkWin
 * treats as a win. The scoreboard and placeholders read the same level numbers.
 */
package net.lorletix.games.games.gungame;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.ItemSpec;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/** GunGame rules: each kill promotes your ladder rung; finish the ladder to win. */
public final class GunGameMatch extends Match {

    /**
     * One ladder step: item goes to hotbar slot 0, the optional extra goes to slot 8, and name is
     * what messages, the scoreboard and placeholders show.
     */
    private record Rung(ItemSpec item, ItemSpec extra, String name) { }

    /**
     * Level N maps to index N-1, and a level of size()+1 means the player has finished the ladder.
     */
    private final List<Rung> ladder = new ArrayList<>();

    public GunGameMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long matchId) {
        super(core, mode, arena, world, matchId);
    }

    @Override
    protected void onPrepare() {
        ConfigFile cfg = core.configs().game("gungame");
        if (cfg == null) {
            buildDefaultLadder();
            return;
        }
        for (Object o : cfg.getMapList("ladder")) {
            // Skipped entries leave no gap, because rung order follows only the valid entries and
            // later rungs shift down one level for each dropped entry.
            if (!(o instanceof Map<?, ?> m)) continue;
            ItemSpec item = ItemSpec.parse(m.get("item"));
            if (item == null) continue;
            ladder.add(new Rung(item, m.get("extra") == null ? null : ItemSpec.parse(m.get("extra")),
                    m.get("name") == null ? "?" : String.valueOf(m.get("name"))));
        }
        // The built-in ladder is used when no config exists or it gives no usable rung.
        if (ladder.isEmpty()) buildDefaultLadder();
    }

    /** Built-in ladder when the config lists none. */
    private void buildDefaultLadder() {
        ladder.add(new Rung(ItemSpec.fromString("WOODEN_SWORD"), null, "Spada di legno"));
        ladder.add(new Rung(ItemSpec.fromString("STONE_SWORD"), null, "Spada di pietra"));
        ladder.add(new Rung(ItemSpec.fromString("IRON_SWORD"), null, "Spada di ferro"));
        ladder.add(new Rung(ItemSpec.fromString("DIAMOND_SWORD"), null, "Spada di diamante"));
        ladder.add(new Rung(ItemSpec.fromString("BOW"), ItemSpec.fromString("ARROW:8"), "Arco"));
        ladder.add(new Rung(ItemSpec.fromString("TRIDENT"), null, "Tridente"));
        ladder.add(new Rung(ItemSpec.fromString("EGG:16"), null, "Uova"));
        // AIR stays a rung, but give places no weapon for it, so this last rung is fought
        // bare-handed; with these eight rungs a player needs eight kills from level 1 to win.
        ladder.add(new Rung(ItemSpec.fromString("AIR"), null, "Pugni"));
    }

    @Override
    protected void onStart() {
        for (MatchPlayer mp : playing()) {
            mp.setNumber("level", 1);
            give(mp);
        }
    }

    private void give(MatchPlayer mp) {
        Player p = mp.player();
        if (p == null || ladder.isEmpty()) return;
        // The level is clamped into 1..size so the index is always valid; for example, level 9 on
        // an 8-rung ladder re-equips rung 8.
        int level = Math.max(1, Math.min(ladder.size(), mp.number("level", 1)));
        Rung rung = ladder.get(level - 1);
        // Clearing first keeps the previous rung's weapon and extra from staying alongside the new
        // one, and the food in slot 1 is added again each time.
        p.getInventory().clear();
        ItemStack weapon = rung.item().build();
        if (weapon.getType() != Material.AIR) p.getInventory().setItem(0, weapon);
        if (rung.extra() != null) p.getInventory().setItem(8, rung.extra().build());
        p.getInventory().setItem(1, new ItemStack(Material.COOKED_BEEF, 4));
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // Demotion runs before the killer check, so deaths with no killer also cost a level, never
        // going below 1; the victim's lower weapon arrives through onRespawn.
        if (settingBool("rules.demote-on-death", false)) {
            victim.setNumber("level", Math.max(1, victim.number("level", 1) - 1));
        }
        if (killer == null) return;
        int newLevel = killer.number("level", 1) + 1;
        killer.setNumber("level", newLevel);
        stat(killer, "levels_reached", 1L);
        // This is a kill made while on the last rung: for example, level 8 on an 8-rung ladder
        // becomes 9, no weapon is given, and checkWin will return this player as the winner.
        if (newLevel > ladder.size()) {
            stat(killer, "final_level_kills", 1L);
            markWinCheckDirty(); // top of the ladder = win
            return;
        }
        give(killer);
        Player kp = killer.player();
        if (kp != null) {
            if (settingBool("rules.heal-on-level-up", true)) {
                kp.setHealth(20.0);
                kp.setFoodLevel(20);
            }
            core.messages().send(kp, "game.gungame.level-up",
                    "level", newLevel, "name", ladder.get(Math.min(ladder.size(), newLevel) - 1).name());
        }
        // The announcement fires only when the killer has just reached the final rung, one kill
        // away from winning.
        if (settingBool("rules.announce-level-up", true) && newLevel == ladder.size()) {
            broadcast("game.gungame.last-level", "player", killer.name());
        }
    }

    @Override protected DeathPolicy deathPolicy(MatchPlayer v) { return DeathPolicy.RESPAWN; }
    @Override protected void onRespawn(MatchPlayer mp) { give(mp); }

    @Override
    protected MatchResult checkWin() {
        for (MatchPlayer mp : playing()) {
            if (mp.number("level", 1) > ladder.size()) return MatchResult.playerWin(mp);
        }
        return null;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<MatchPlayer> players = new ArrayList<>(playing());
        // Highest level comes first, and only the top three are listed below.
        players.sort(Comparator.comparingInt((MatchPlayer p) -> p.number("level", 1)).reversed());
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(remaining()));
        lines.add("");
        if (viewer != null) {
            int level = viewer.number("level", 1);
            lines.add(t("hud.level") + level + "&7/&a" + ladder.size());
            // This line is skipped once the viewer's level is past the ladder, which happens
            // between the final kill and the end of the match.
            if (level <= ladder.size()) lines.add(t("hud.weapon") + ladder.get(level - 1).name());
        }
        lines.add("");
        lines.add(t("hud.leader"));
        for (int i = 0; i < Math.min(3, players.size()); i++) {
            MatchPlayer p = players.get(i);
            lines.add("&7 " + p.name() + " &8- &a" + p.number("level", 1));
        }
        lines.add("");
        return lines;
    }

    @Override
    public Map<String, String> placeholders(MatchPlayer viewer) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("levels_total", String.valueOf(ladder.size()));
        if (viewer != null) {
            int level = viewer.number("level", 1);
            out.put("level", String.valueOf(level));
            out.put("level_name", level <= ladder.size() ? ladder.get(level - 1).name() : "-");
        }
        return out;
    }
}
