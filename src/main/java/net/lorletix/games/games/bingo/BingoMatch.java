/*
 * Runs one bingo match. At preparation it reads the board settings, draws a size×size card of
 * materials from the configured easy, medium and hard pools, and gives each team an empty set of
 * found cell indices. Once a second the tick handler scans each alive player's inventory, marks
 * newly held card items as found for their team and flags a win check. checkWin then tests each
 * team's set against the configured condition and ends on the first team that qualifies. Holding
 * the map and interacting opens a live view of the card, and the scoreboard reports each team's
 * found count.
 */
package net.lorletix.games.games.bingo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;

public final class BingoMatch extends Match {

    private final Random random = new Random();
    /**
     * Card cells in row-major order: index i is at row i / size and column i % size, so a built
     * board holds size*size entries.
     */
    private final List<Material> board = new ArrayList<>();
    /**
     * Maps a team id to the indices of the cells that team has found; insertion order fixes the
     * order in which checkWin tests teams.
     */
    private final Map<String, Set<Integer>> completed = new LinkedHashMap<>();
    private int size = 5;
    private String winCondition = "LINE";
    /**
     * Set by the first item found by any player, so first_item is awarded once per match.
     */
    private boolean firstFound;

    public BingoMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        size = settingInt("board.size", 5);
        winCondition = settingString("board.win-condition", "LINE").toUpperCase(Locale.ROOT);
        // A seed of 0 leaves the Random unseeded; any other value makes the shuffles, and so the
        // card, repeat for the same config.
        long seed = settingInt("board.seed", 0);
        if (seed != 0) random.setSeed(seed);
        buildBoard();
        for (MatchTeam team : teams().values()) completed.put(team.id(), new LinkedHashSet<>());
    }

    /** Fills the card from the configured easy, medium and hard item pools. */
    private void buildBoard() {
        ConfigFile cfg = core.configs().game("bingo");
        // With no bingo config the board stays empty, so check finds nothing and the menu shows
        // only filler.
        if (cfg == null) return;
        List<Material> pool = new ArrayList<>();
        pool.addAll(draw(cfg.getStringList("items.easy"), settingInt("difficulty.easy", 10)));
        pool.addAll(draw(cfg.getStringList("items.medium"), settingInt("difficulty.medium", 10)));
        pool.addAll(draw(cfg.getStringList("items.hard"), settingInt("difficulty.hard", 5)));
        // Shuffling the combined pool mixes the difficulties across the card instead of grouping
        // them.
        Collections.shuffle(pool, random);
        for (int i = 0; i < size * size; i++) {
            // When the pool is smaller than the card, i % pool.size() wraps and repeats items; for
            // example, 25 cells from a 20-item pool reuse pool entries 0–4. An empty pool makes
            // every cell stone.
            board.add(pool.isEmpty() ? Material.STONE : pool.get(i % pool.size()));
        }
    }

    /**
     * Resolves names with Effects.material, drops those that give null, shuffles the rest and
     * keeps at most count of them. A count larger than the list keeps everything. The result is a
     * subList view, which buildBoard copies into its pool at once.
     */
    private List<Material> draw(List<String> keys, int count) {
        List<Material> out = new ArrayList<>();
        for (String k : keys) {
            Material m = Effects.material(k);
            if (m != null) out.add(m);
        }
        Collections.shuffle(out, random);
        return out.subList(0, Math.min(count, out.size()));
    }

    @Override
    protected void onStart() {
        for (MatchPlayer mp : playing()) {
            Player p = mp.player();
            if (p == null) continue;
            // Slot 8 is the last hotbar slot, and the map placed there is the item onInteract
            // reacts to.
            p.getInventory().setItem(8, ItemBuilder.of(Material.MAP)
                    .name(t("hud.card")).lore(List.of(t("hud.right-click-open"))).build());
        }
    }

    @Override
    protected void onTick(int tick) {
        // Scans only every 20th tick, which is once a second at the server's nominal 20 ticks per
        // second.
        if (tick % 20 != 0) return;
        for (MatchPlayer mp : alive()) check(mp);
    }

    /** Checks a player's inventory for newly-obtained card items. */
    private void check(MatchPlayer mp) {
        Player p = mp.player();
        if (p == null || mp.team() == null) return;
        // computeIfAbsent covers a team that got no entry during onPrepare.
        Set<Integer> found = completed.computeIfAbsent(mp.team().id(), k -> new LinkedHashSet<>());
        for (int i = 0; i < board.size(); i++) {
            if (found.contains(i)) continue;
            // True when any stack of that material is held. A found index is never removed, even
            // if the item is dropped later. A material that repeats on the card marks all of its
            // cells in the same scan.
            if (p.getInventory().contains(board.get(i))) {
                found.add(i);
                stat(mp, "items_found", 1L);
                if (!firstFound) {
                    firstFound = true;
                    stat(mp, "first_item", 1L);
                }
                broadcast("game.bingo.found", "player", mp.name(),
                        "item", board.get(i).name().toLowerCase(Locale.ROOT).replace('_', ' '),
                        "team", mp.team().coloredName());
                markWinCheckDirty();
            }
        }
    }

    @Override
    protected boolean onInteract(MatchPlayer mp, PlayerInteractEvent event) {
        if (event.getItem() == null || event.getItem().getType() != Material.MAP) return true;
        Player p = mp.player();
        if (p != null) openBoard(p, mp);
        return false;
    }

    private void openBoard(Player p, MatchPlayer mp) {
        Menu menu = new Menu("bingo", core.messages().string(p, "game.bingo.title"), 6);
        // The set captured here is the live set stored in completed, so the refresh every 20 ticks
        // also shows cells found after the menu opened.
        Set<Integer> done = mp.team() == null ? Set.of()
                : completed.getOrDefault(mp.team().id(), Set.of());
        menu.refreshEvery(20, mm -> {
            mm.filler(Material.GRAY_STAINED_GLASS_PANE);
            for (int i = 0; i < board.size(); i++) {
                int r = i / size, c = i % size;
                // Card row r goes to menu row r + 1 and column c goes to column c + 2; for
                // example, cell 7 (r = 1, c = 2) lands in slot 2*9 + 2 + 2 = 22.
                int slot = (r + 1) * 9 + c + 2; // centred in a 5×5 square of a 6-row menu
                // A 6-row menu has slots 0–53, so cells whose slot would be 54 or higher are not
                // shown.
                if (slot >= 54) continue;
                boolean got = done.contains(i);
                Material m = board.get(i);
                mm.display(slot, ItemBuilder.of(m)
                        .name((got ? "&a" : "&f") + m.name().toLowerCase(Locale.ROOT).replace('_', ' '))
                        .lore(List.of(got ? t("hud.found") : t("hud.to-find")))
                        .glow(got).build());
            }
        });
        core.menus().open(p, menu);
    }

    @Override
    protected boolean onDamage(MatchPlayer victim, MatchPlayer attacker, double damage) {
        // True when rules.pvp is enabled or when the damage has no attacking player.
        return settingBool("rules.pvp", false) || attacker == null;
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) {
        return DeathPolicy.RESPAWN;
    }

    @Override
    protected MatchResult checkWin() {
        for (Map.Entry<String, Set<Integer>> e : completed.entrySet()) {
            if (!hasWon(e.getValue())) continue;
            MatchTeam team = team(e.getKey());
            if (team == null) continue;
            // Every member of the winning team gets one bingo win and one lines_completed,
            // whatever condition was met.
            for (MatchPlayer m : team.members()) {
                stat(m, "bingo_wins", 1L);
                stat(m, "lines_completed", 1L);
            }
            return MatchResult.teamWin(team);
        }
        return null;
    }

    /** True when the completed cells satisfy the configured win condition. */
    private boolean hasWon(Set<Integer> done) {
        // FULL needs every cell found. MOST never counts as a win through checkWin.
        if ("FULL".equals(winCondition)) return done.size() >= board.size();
        if ("MOST".equals(winCondition)) return false;
        // Any other condition, including the LINE default, wins on a complete row, column or
        // diagonal. With size 5 the anti-diagonal checked below is cells 4, 8, 12, 16 and 20.
        for (int r = 0; r < size; r++) {
            boolean row = true;
            for (int c = 0; c < size; c++) if (!done.contains(r * size + c)) { row = false; break; }
            if (row) return true;
        }
        for (int c = 0; c < size; c++) {
            boolean col = true;
            for (int r = 0; r < size; r++) if (!done.contains(r * size + c)) { col = false; break; }
            if (col) return true;
        }
        boolean d1 = true, d2 = true;
        for (int i = 0; i < size; i++) {
            if (!done.contains(i * size + i)) d1 = false;
            if (!done.contains(i * size + (size - 1 - i))) d2 = false;
        }
        return d1 || d2;
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(remaining()));
        lines.add("");
        for (MatchTeam team : teams().values()) {
            int n = completed.getOrDefault(team.id(), Set.of()).size();
            // Each team line reads as the team name, then found/total, for example 7/25 on a 5×5
            // card.
            lines.add(team.chatTag() + team.displayName() + "&7: &f" + n + "&7/&f" + board.size());
        }
        lines.add("");
        return lines;
    }

    @Override
    public Map<String, String> placeholders(MatchPlayer viewer) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("total", String.valueOf(board.size()));
        if (viewer != null && viewer.team() != null) {
            // The completed count is added only for a viewer who has a team; total is always
            // present.
            m.put("completed", String.valueOf(completed.getOrDefault(viewer.team().id(), Set.of()).size()));
        }
        return m;
    }
}
