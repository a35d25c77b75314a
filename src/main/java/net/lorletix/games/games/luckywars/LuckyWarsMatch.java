/*
 * Runs a LuckyWars match. onPrepare reads the luckywars config into a lucky block material, an
 * island loot table and a list of weighted outcomes, then fills chests at loot markers. When a
 * living participant breaks the lucky block, onBlockBreak clears it, counts the break and calls
 * roll. roll picks one outcome with probability proportional to its weight, and apply performs it
 * at the block centre, handing TRAP kinds to trap. The outcome list and totalWeight are filled
 * once in onPrepare and must be in place before any block is broken.
 */
package net.lorletix.games.games.luckywars;

import java.time.Duration;
import java.util.ArrayList;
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
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.Ids;
import net.lorletix.games.core.util.ItemSpec;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.core.util.Vec3i;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.loot.LootTable;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * LuckyWars — every lucky block opens a random weighted outcome.
 * The lucky block, the island loot and every outcome's shape come from the
 * {@code luckywars} game config.
 */
public final class LuckyWarsMatch extends Match {

    /**
     * Holds one config entry: weight is at least 1, type is upper-cased, and options is the raw
     * entry map from which each case reads its own keys.
     */
    private record Outcome(int weight, String type, Map<?, ?> options) {}

    /**
     * Shared by loot filling, outcome rolls, teleport offsets and structure rotation.
     */
    private final Random random = new Random();
    private final List<Outcome> outcomes = new ArrayList<>();
    private Material luckyBlock = Material.YELLOW_TERRACOTTA;
    private LootTable islandLoot;
    /**
     * Holds the sum of all outcome weights; roll draws below it, so it must stay in step with the
     * outcomes list.
     */
    private int totalWeight;

    public LuckyWarsMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        // Without this config the match keeps the default block and has no outcomes and no island
        // loot. Breaking a lucky block then only clears it and counts the break.
        ConfigFile config = core.configs().game("luckywars");
        if (config != null) {
            Material material = Effects.material(config.getString("lucky.block", "YELLOW_TERRACOTTA"));
            // A null lookup keeps YELLOW_TERRACOTTA as the lucky block.
            if (material != null) this.luckyBlock = material;
            this.islandLoot = LootTable.parse(config, "loot.island");
            for (Object raw : config.getMapList("lucky.outcomes")) {
                // Entries that are not maps or have no type are skipped.
                if (!(raw instanceof Map<?, ?> map) || map.get("type") == null) continue;
                int weight = 1;
                Object w = map.get("weight");
                if (w != null) {
                    try {
                        // Parsing through double accepts "2.5", truncated to 2. Values below 1
                        // become 1, and an unparseable weight stays 1. Example: weights 3 and 1
                        // give totalWeight 4.
                        weight = Math.max(1, (int) Double.parseDouble(String.valueOf(w)));
                    } catch (NumberFormatException ignored) {
                    }
                }
                outcomes.add(new Outcome(weight, String.valueOf(map.get("type")).toUpperCase(Locale.ROOT), map));
                totalWeight += weight;
            }
        }
        // Only chests or trapped chests standing at LOOT_CHEST markers are filled; any other block
        // at a marker is left alone.
        if (islandLoot != null && !islandLoot.isEmpty()) {
            for (Marker marker : world().markers().of(MarkerType.LOOT_CHEST)) {
                Block block = marker.position().toLocation(bukkitWorld()).getBlock();
                if (block.getType() == Material.CHEST || block.getType() == Material.TRAPPED_CHEST) {
                    islandLoot.fill(block, random);
                }
            }
        }
    }

    @Override
    protected boolean onBlockBreak(MatchPlayer participant, Block block) {
        // Other blocks go to the base behaviour. For the lucky block every path returns false, and
        // a null or dead participant leaves the block in place with no outcome.
        if (block.getType() != luckyBlock) return super.onBlockBreak(participant, block);
        if (participant == null || !participant.isAlive()) return false;
        // The block centre is taken before clearing and is where every outcome happens.
        Location at = block.getLocation().add(0.5, 0.5, 0.5);
        // Cleared with physics off, so neighbouring blocks get no physics update.
        block.setType(Material.AIR, false);
        stat(participant, "lucky_broken", 1L);
        roll(participant, at);
        return false;
    }

    private void roll(MatchPlayer participant, Location at) {
        if (outcomes.isEmpty() || totalWeight <= 0) return;
        // Weighted pick: with weights 3 and 1, pick is 0 to 3. Values 0 to 2 go negative after the
        // first subtraction and choose the first outcome, while 3 reaches the second. Because pick
        // stays below the total, one outcome is always chosen.
        int pick = random.nextInt(totalWeight);
        for (Outcome outcome : outcomes) {
            pick -= outcome.weight();
            if (pick < 0) {
                apply(participant, at, outcome);
                return;
            }
        }
    }

    private void apply(MatchPlayer participant, Location at, Outcome outcome) {
        Player player = participant.player();
        // With no player there is no outcome, no stat and no particles.
        if (player == null) return;
        switch (outcome.type()) {
            // Drops each item spec that parses. Any list, even an empty one, counts as a jackpot,
            // while a missing list returns before the particles.
            case "ITEMS" -> {
                Object items = outcome.options().get("items");
                if (items instanceof List<?> list) {
                    for (Object raw : list) {
                        ItemSpec spec = ItemSpec.parse(raw);
                        if (spec != null) at.getWorld().dropItemNaturally(at, spec.build(null, random));
                    }
                    stat(participant, "lucky_jackpots", 1L);
                } else {
                    return;
                }
            }
            case "MOB" -> {
                EntityType type = Effects.entity(String.valueOf(outcome.options().get("mob")));
                if (type == null) return;
                // amount defaults to 1; zero or less spawns nothing, but the particles still play.
                int amount = intOf(outcome.options().get("amount"), 1);
                for (int i = 0; i < amount; i++) at.getWorld().spawnEntity(at, type);
            }
            case "EFFECT" -> {
                PotionEffectType type = Effects.effect(String.valueOf(outcome.options().get("effect")));
                if (type == null) return;
                // The duration defaults to 20 seconds and the amplifier to 0.
                int ticks = TimeUtil.ticksInt(TimeUtil.parseOr(String.valueOf(outcome.options().get("duration")), Duration.ofSeconds(20)));
                player.addPotionEffect(new PotionEffect(type, ticks, intOf(outcome.options().get("amplifier"), 0)));
            }
            case "TNT" -> {
                TNTPrimed tnt = at.getWorld().spawn(at, TNTPrimed.class);
                // The fuse defaults to two seconds.
                tnt.setFuseTicks(TimeUtil.ticksInt(TimeUtil.parseOr(String.valueOf(outcome.options().get("fuse")), Duration.ofSeconds(2))));
                stat(participant, "lucky_traps", 1L);
            }
            case "LIGHTNING" -> {
                at.getWorld().strikeLightning(at);
                stat(participant, "lucky_traps", 1L);
            }
            case "TELEPORT" -> {
                int range = intOf(outcome.options().get("range"), 20);
                // X and Z offsets fall in -range to range-1; with range 20 the player lands up to
                // 20 blocks away per axis. Y is then set to one above the highest block at that
                // spot.
                Location target = at.clone().add(random.nextInt(range * 2) - range, 0, random.nextInt(range * 2) - range);
                target.setY(at.getWorld().getHighestBlockYAt(target) + 1);
                player.teleport(target);
            }
            case "STRUCTURE" -> {
                String file = String.valueOf(outcome.options().get("schematic"));
                if (!core.schematics().exists(file)) return;
                // The corner sits two blocks toward negative X and Z from the broken block.
                // Rotation is a random value from 0 to 3, and air in the schematic is not pasted.
                Vec3i corner = new Vec3i(at.getBlockX() - 2, at.getBlockY(), at.getBlockZ() - 2);
                core.schematics().paste(file, at.getWorld(), corner, random.nextInt(4),
                        request -> request.ignoreAir(true));
            }
            case "TRAP" -> {
                // The trap stat is counted before the trap runs, whatever its kind.
                stat(participant, "lucky_traps", 1L);
                trap(player, at, String.valueOf(outcome.options().get("trap")));
            }
            // Runs as the console, with the player name passed through Ids.commandArgument before
            // it replaces %player%.
            case "COMMAND" -> Bukkit.dispatchCommand(
                    Bukkit.getConsoleSender(),
                    String.valueOf(outcome.options().get("command"))
                            .replace("%player%", Ids.commandArgument(player.getName())));
            default -> {
            }
        }
        // Reached by every outcome that did not return early, including unknown types.
        at.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 12, 0.4, 0.4, 0.4, 0.02);
    }

    private void trap(Player player, Location at, String kind) {
        // A missing trap option arrives as the string "null". It and any other unknown kind fall
        // to the default of 60 ticks (three seconds) of fire.
        switch (kind == null ? "" : kind.toUpperCase(Locale.ROOT)) {
            case "LAVA" -> at.getBlock().setType(Material.LAVA, false);
            case "VOID_HOLE" -> {
                // Clears a 5 by 5 area from the block's level down three layers, 100 blocks in
                // all.
                for (int x = -2; x <= 2; x++)
                    for (int z = -2; z <= 2; z++)
                        for (int y = -3; y <= 0; y++)
                            at.clone().add(x, y, z).getBlock().setType(Material.AIR, false);
            }
            case "CAGE" -> {
                for (int x = -1; x <= 1; x++)
                    for (int y = 0; y <= 3; y++)
                        for (int z = -1; z <= 1; z++) {
                            // Forms the shell of a 3 by 4 by 3 box: the eight outer columns, the
                            // floor and the roof. Only the middle cells at y 1 and 2 stay open,
                            // and since only air is replaced, existing blocks remain.
                            boolean shell = Math.abs(x) == 1 || Math.abs(z) == 1 || y == 0 || y == 3;
                            if (shell) {
                                Block block = at.clone().add(x, y, z).getBlock();
                                if (block.getType() == Material.AIR) block.setType(Material.OBSIDIAN, false);
                            }
                        }
            }
            default -> player.setFireTicks(60);
        }
    }

    /**
     * Truncates decimals, so "2.9" gives 2; null or unparseable input yields the fallback.
     */
    private int intOf(Object raw, int fallback) {
        if (raw == null) return fallback;
        try {
            return (int) Double.parseDouble(String.valueOf(raw));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Every death uses ELIMINATE, whoever the victim is.
     */
    @Override protected DeathPolicy deathPolicy(MatchPlayer victim) { return DeathPolicy.ELIMINATE; }
}
