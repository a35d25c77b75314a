/*
 * Runs one SkyWars match. onPrepare loads the island, middle and refill loot tables, fills each
 * loot chest marker and builds a glass shell around every team spawn. It records each cage block
 * it places, so onStart can clear exactly those blocks. CHEST_REFILL scheduled events refill
 * chests from the same tables. Chest clicks, allowed block placements and void kills with a killer
 * feed the per-player stats.
 */
package net.lorletix.games.games.skywars;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.loot.LootTable;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Chests are filled from loot tables chosen by the marker parameter they sit on; cages are
 * boxes around each spawn, made of {@code %team%_STAINED_GLASS} or a configured material,
 * and removed when the match starts. Chest refills come in as scheduled events.
 */
public final class SkyWarsMatch extends Match {

    /**
     * Unseeded, so each match rolls different loot.
     */
    private final Random random = new Random();
    /**
     * Keyed by lowercase names ("island", "middle", "refill"), the forms tableFor looks up.
     */
    private final Map<String, LootTable> tables = new LinkedHashMap<>();
    /**
     * Holds only blocks that cageAround turned from air into cage material, so removal never
     * touches map blocks.
     */
    private final List<Block> cageBlocks = new ArrayList<>();
    private int chestsFilled;

    public SkyWarsMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        // Tables must load before chests are filled; with no tables, fillChests skips every
        // marker.
        loadTables();
        fillChests();
        buildCages();
    }

    private void loadTables() {
        ConfigFile config = core.configs().game("skywars");
        // Without a skywars game config the map stays empty, so every lookup returns null and no
        // chest is filled.
        if (config == null) return;
        tables.put("island", LootTable.parse(config, "loot.island"));
        tables.put("middle", LootTable.parse(config, "loot.middle"));
        tables.put("refill", LootTable.parse(config, "loot.refill"));
    }

    private void fillChests() {
        chestsFilled = 0;
        for (Marker marker : world().markers().of(MarkerType.LOOT_CHEST)) {
            LootTable table = tableFor(marker.parameter());
            if (table == null || table.isEmpty()) continue;
            Block block = marker.position().toLocation(bukkitWorld()).getBlock();
            // Any other block at the marker becomes a plain chest; physics are off, so neighbors
            // are not updated. Trapped chests stay trapped.
            if (block.getType() != Material.CHEST && block.getType() != Material.TRAPPED_CHEST) {
                block.setType(Material.CHEST, false);
            }
            // Counts only fills that return true; placeholders show this number.
            if (table.fill(block, random)) chestsFilled++;
        }
    }

    private LootTable tableFor(String parameter) {
        // "MIDDLE" matches "middle". A null or unknown parameter falls back to the island table,
        // which can itself be null.
        LootTable table = parameter == null ? null : tables.get(parameter.toLowerCase(Locale.ROOT));
        return table != null ? table : tables.get("island");
    }

    private void buildCages() {
        if (!settingBool("cages.enabled", true)) return;
        String materialName = settingString("cages.material", "%team%_STAINED_GLASS");
        for (MatchTeam team : teams().values()) {
            for (Marker spawn : team.spawns()) {
                // The material is resolved per spawn; a cage cosmetic from a team member, if any,
                // overrides it.
                Material glass = resolveCageMaterial(materialName, team);
                // the first team member with a cage cosmetic decides the team's cage block
                for (MatchPlayer participant : team.members()) {
                    Material cosmetic = core.cosmetics().cageBlock(participant.player());
                    if (cosmetic != null) { glass = cosmetic; break; }
                }
                cageAround(spawn.position().toLocation(bukkitWorld()), glass);
            }
        }
    }

    private Material resolveCageMaterial(String pattern, MatchTeam team) {
        // Any pattern containing %team% gives the team's glass color from ColorPalette; the rest
        // of the pattern is not read.
        if (pattern.contains("%team%")) {
            return net.lorletix.games.core.util.ColorPalette.glass(team.color());
        }
        Material found = Effects.material(pattern);
        // An unrecognized material name gives plain glass.
        return found != null ? found : Material.GLASS;
    }

    private void cageAround(Location centre, Material material) {
        // a 3x3x4 shell around the spawn, floor and roof included
        for (int x = -1; x <= 1; x++) {
            for (int y = 0; y <= 3; y++) {
                for (int z = -1; z <= 1; z++) {
                    // Only the two middle cells of the center column are not shell, so each cage
                    // is up to 34 blocks. Its floor sits at feet level minus one and its roof two
                    // blocks above the feet.
                    boolean shell = Math.abs(x) == 1 || Math.abs(z) == 1 || y == 0 || y == 3;
                    if (!shell) continue;
                    // The spawn cell holds the player's feet, so the floor goes one block below.
                    Block block = centre.clone().add(x, y - 1, z).getBlock();
                    if (block.getType() != Material.AIR) continue; // never overwrite the map
                    block.setType(material, false);
                    // Kept so onStart can turn these exact blocks back into air.
                    cageBlocks.add(block);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        // When this setting is off, the cages stay and their block list is kept.
        if (settingBool("cages.remove-on-start", true)) {
            for (Block block : cageBlocks) block.setType(Material.AIR, false);
            cageBlocks.clear();
        }
    }

    @Override
    protected void onScheduledEvent(ScheduledEvent event) {
        if ("CHEST_REFILL".equals(event.type())) {
            // only-middle defaults to false, which refills every loot chest.
            refill(event.options().getBoolean("only-middle", false));
        }
    }

    private void refill(boolean onlyMiddle) {
        LootTable refillTable = tables.get("refill");
        int refilled = 0;
        for (Marker marker : world().markers().of(MarkerType.LOOT_CHEST)) {
            // Limits the refill to markers whose parameter is "middle".
            if (onlyMiddle && !marker.parameterIs("middle")) continue;
            // a dedicated refill table wins when present, otherwise the spot decides
            LootTable table = refillTable != null && !refillTable.isEmpty()
                    ? refillTable : tableFor(marker.parameter());
            if (table == null) continue;
            Block block = marker.position().toLocation(bukkitWorld()).getBlock();
            // Unlike the first fill, a refill never rebuilds a chest, so a broken chest's marker
            // is skipped.
            if (block.getType() != Material.CHEST && block.getType() != Material.TRAPPED_CHEST) continue;
            if (table.fill(block, random)) refilled++;
        }
        // The broadcast count is the number of fills that returned true.
        broadcast("game.skywars.refill", "count", refilled);
        playSound("entity.player.levelup", 0.6f, 1.4f);
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, org.bukkit.event.entity.EntityDamageEvent.DamageCause cause) {
        // Void deaths without a killer add no stat.
        if (cause == org.bukkit.event.entity.EntityDamageEvent.DamageCause.VOID && killer != null) {
            stat(killer, "void_kills", 1L);
        }
    }

    @Override
    protected boolean onInteract(MatchPlayer participant, PlayerInteractEvent event) {
        // Every branch returns true; clicks without a block just skip the chest check.
        if (event.getClickedBlock() == null) return true;
        Material type = event.getClickedBlock().getType();
        if (type == Material.CHEST || type == Material.TRAPPED_CHEST) {
            // The key holds the block coordinates, e.g. "opened:10:64:-3", so each player counts
            // each chest once, however often they reopen it.
            String key = "opened:" + event.getClickedBlock().getX() + ":"
                    + event.getClickedBlock().getY() + ":" + event.getClickedBlock().getZ();
            if (!participant.flag(key)) {
                participant.flag(key, true);
                stat(participant, "chests_opened", 1L);
            }
        }
        return true;
    }

    @Override
    protected boolean onBlockPlace(MatchPlayer participant, Block block) {
        // The base class decides whether placement is allowed; only allowed placements count
        // toward blocks_placed.
        boolean allowed = super.onBlockPlace(participant, block);
        if (allowed) stat(participant, "blocks_placed", 1L);
        return allowed;
    }

    @Override protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.ELIMINATE; }

    @Override
    public Map<String, String> placeholders(MatchPlayer participant) {
        Map<String, String> out = new LinkedHashMap<>();
        out.put("chests", String.valueOf(chestsFilled));
        // For an absent participant only the match-wide chest count is given.
        if (participant != null) out.put("chests_opened", String.valueOf(countOpened(participant)));
        return out;
    }

    private int countOpened(MatchPlayer p) {
        int count = 0;
        // Counts the data keys with the "opened:" prefix that onInteract uses for its per-chest
        // flags.
        for (String key : p.data().keySet()) if (key.startsWith("opened:")) count++;
        return count;
    }
}
