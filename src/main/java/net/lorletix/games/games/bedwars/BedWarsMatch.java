/*
 * Runs one BedWars session on top of Match: onPrepare builds the shop and upgrade helpers, places
 * each team's bed from the arena markers, creates generators from the bedwars game config and
 * spawns shop and upgrade villagers. A team's bed is tracked both in the beds map and in the
 * team's bed flag; breaking it clears both, and that flag decides whether a death respawns or
 * eliminates. Generators advance on every onTick, scheduled events can raise their tier, and
 * checkWin keeps the match going while more than one team stands. onEnd removes generator
 * holograms and villagers.
 */
package net.lorletix.games.games.bedwars;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.arena.marker.MarkerType;
import net.lorletix.games.arena.world.MatchWorld;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.generator.Generator;
import net.lorletix.games.game.shop.ShopMenu;
import net.lorletix.games.game.shop.UpgradeEffects;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Bed;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * The session of BedWars: bed, generators, shop, upgrades and the final-kill
 * rule.
 */
public final class BedWarsMatch extends Match {

    /**
     * Team and neutral generators alike; ticked each onTick, retiered by scheduled events and read
     * by placeholders.
     */
    private final List<Generator> generators = new ArrayList<>();
    /** team id -> position of the head of the bed */
    private final Map<String, Location> beds = new LinkedHashMap<>();
    /**
     * Kept so onEnd can remove every villager this match spawned.
     */
    private final List<Villager> merchants = new ArrayList<>();
    /**
     * Both helpers are null until onPrepare runs, so openMerchant and onRespawn rely on it having
     * run first.
     */
    private ShopMenu shop;
    private UpgradeEffects upgrades;

    /**
     * Creates the match.
     *
     * @param core  the framework
     * @param mode  the mode
     * @param arena the map
     * @param world the private world
     * @param id    the match id
     */
    public BedWarsMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        shop = new ShopMenu(core, this);
        upgrades = new UpgradeEffects(core, this);
        placeBeds();
        createGenerators();
        spawnMerchants();
    }

    // --- Beds ----------------------------------------------------------------

    /** Places the beds of every team and registers their position. */
    private void placeBeds() {
        // A parameter names the owning team; without one, or when it matches no team, the team
        // with the closest spawn owns the bed, and a marker with no team at all is skipped.
        for (Marker marker : world().markers().of(net.lorletix.games.arena.marker.MarkerType.BED)) {
            MatchTeam team = marker.hasParameter() ? team(marker.parameter()) : null;
            if (team == null) team = nearestTeam(marker);
            if (team == null) continue;

            // The marker is the head; the foot goes one block opposite the facing, so a yaw of 0
            // faces SOUTH and puts the foot to the north.
            Location head = marker.position().toLocation(bukkitWorld());
            BlockFace facing = faceFromYaw(marker.yaw());
            Block headBlock = head.getBlock();
            Block footBlock = headBlock.getRelative(facing.getOppositeFace());
            Material bedType = ColorPalette.bed(team.color());

            // Physics is off on every set so neighbouring updates do not react to a half-built
            // bed; each half then gets its part and facing.
            headBlock.setType(bedType, false);
            footBlock.setType(bedType, false);
            if (headBlock.getBlockData() instanceof Bed data) {
                data.setPart(Bed.Part.HEAD);
                data.setFacing(facing);
                headBlock.setBlockData(data, false);
            }
            if (footBlock.getBlockData() instanceof Bed data) {
                data.setPart(Bed.Part.FOOT);
                data.setFacing(facing);
                footBlock.setBlockData(data, false);
            }
            // Registering the head and setting the flag is what lets teamOfBed, deathPolicy and
            // checkWin treat the bed as standing.
            beds.put(team.id(), head);
            team.flag("bed", true);
        }
    }

    /** Turns a yaw into a horizontal block face. */
    private BlockFace faceFromYaw(float yaw) {
        // Normalises any yaw, negatives included, into 0..360: -90 becomes 270 and gives EAST, 100
        // gives WEST, 180 gives NORTH.
        float y = ((yaw % 360) + 360) % 360;
        if (y < 45 || y >= 315) return BlockFace.SOUTH;
        if (y < 135) return BlockFace.WEST;
        if (y < 225) return BlockFace.NORTH;
        return BlockFace.EAST;
    }

    /** The team closest to a marker. */
    private MatchTeam nearestTeam(Marker marker) {
        // Compares squared distances to every spawn of every team; ties keep the first team found,
        // and no teams or spawns gives null.
        MatchTeam best = null;
        double nearest = Double.MAX_VALUE;
        for (MatchTeam team : teams().values()) {
            for (Marker spawn : team.spawns()) {
                double d = spawn.position().distanceSquared(marker.position());
                if (d < nearest) {
                    nearest = d;
                    best = team;
                }
            }
        }
        return best;
    }

    // --- Generators ----------------------------------------------------------

    /** Creates the generators from the arena and the config. */
    private void createGenerators() {
        // Without the bedwars config no generators are created at all.
        ConfigFile config = core.configs().game("bedwars");
        if (config == null) return;

        for (Marker marker : world().markers().of(net.lorletix.games.arena.marker.MarkerType.GENERATOR)) {
            // A generator marker without a parameter is a team generator; lowercasing makes the
            // kind match config keys.
            String kind = marker.hasParameter() ? marker.parameter().toLowerCase(Locale.ROOT) : "team";
            Location position = marker.position().toLocation(bukkitWorld());

            if (kind.equals("team")) {
                // Team generators belong to the nearest spawn's team, and each key under
                // generators.team becomes its own generator at the same block, so two keys give
                // two generators on one spot.
                MatchTeam team = nearestTeam(marker);
                if (team == null) continue;
                ConfigurationSection section = config.section("generators.team");
                if (section == null) continue;
                for (String key : section.getKeys(false)) {
                    Generator generator = Generator.parse(
                            core.messages(), section.getConfigurationSection(key), position, key, team);
                    if (generator == null) continue;
                    generators.add(generator);
                    attachToTeam(team, generator);
                }
            } else {
                // Neutral generators read generators.neutral.<kind> and carry no team; only they
                // get a hologram here, and placeholders lists only them.
                ConfigurationSection section = config.section("generators.neutral." + kind);
                if (section == null) continue;
                Generator generator = Generator.parse(core.messages(), section, position, kind, null);
                if (generator == null) continue;
                generator.createHologram();
                generators.add(generator);
            }
        }
    }

    private void attachToTeam(MatchTeam team, Generator generator) {
        // The list lives in the team's key/value store and is created on first use, so later team
        // generators append to the same list.
        List<Generator> list = team.get("generators", null);
        if (list == null) {
            list = new ArrayList<>();
            team.set("generators", list);
        }
        list.add(generator);
    }

    // --- Merchants -----------------------------------------------------------

    /** Spawns the villagers of the shop and the upgrades. */
    private void spawnMerchants() {
        spawnMerchantsAt(net.lorletix.games.arena.marker.MarkerType.SHOP_NPC, "shop");
        spawnMerchantsAt(net.lorletix.games.arena.marker.MarkerType.UPGRADE_NPC, "upgrades");
    }

    private void spawnMerchantsAt(net.lorletix.games.arena.marker.MarkerType type, String role) {
        for (Marker marker : world().markers().of(type)) {
            // Villagers are stationary, invulnerable, silent and not persisted; the sg_role tag
            // carries shop or upgrades, the same strings openMerchant tells apart.
            Location at = marker.toStandLocation(bukkitWorld());
            Villager villager = bukkitWorld().spawn(at, Villager.class, entity -> {
                entity.setAI(false);
                entity.setInvulnerable(true);
                entity.setCollidable(false);
                entity.setSilent(true);
                entity.setPersistent(false);
                entity.setCustomNameVisible(true);
                entity.customName(Text.of(role.equals("shop") ? t("hud.shop") : t("hud.upgrades")));
                entity.getPersistentDataContainer().set(new NamespacedKey(core.plugin(), "sg_role"),
                        PersistentDataType.STRING, role);
            });
            merchants.add(villager);
        }
    }

    // --- Tick ----------------------------------------------------------------

    @Override
    protected void onTick(int second) {
        for (Generator generator : generators) generator.tick();
    }

    /** Opens the merchant of the right kind. */
    @Override
    public void openMerchant(Player player, String role) {
        // Any role other than upgrades, null included, opens the normal shop.
        if ("upgrades".equals(role)) shop.openUpgrades(player);
        else shop.open(player);
    }

    // --- Beds ----------------------------------------------------------------

    @Override
    protected boolean onBlockBreak(MatchPlayer participant, Block block) {
        // Absent or dead participants break nothing; beds are recognised by material name, so
        // every colour counts, and other blocks follow the default rule.
        if (participant == null || !participant.isAlive()) return false;
        if (isBed(block.getType())) {
            return breakBed(participant, block);
        }
        return super.onBlockBreak(participant, block);
    }

    private boolean isBed(Material material) {
        return material.name().endsWith("_BED");
    }

    /** Breaks a team's bed. */
    private boolean breakBed(MatchPlayer breaker, Block block) {
        // A bed in no registered position is refused, and so is the breaker's own bed while
        // beds.own-bed-protected is true, its default.
        MatchTeam owner = teamOfBed(block);
        if (owner == null) return false;
        if (owner == breaker.team() && settingBool("beds.own-bed-protected", true)) {
            Player player = breaker.player();
            if (player != null) core.messages().send(player, "game.bedwars.own-bed");
            return false;
        }

        // Clearing the flag is what turns the owners' later deaths into eliminations.
        owner.flag("bed", false);
        removeBed(block);
        beds.remove(owner.id());

        // The beds counter feeds the sidebar, the stat feeds beds_broken, and every owning member
        // also gets beds_lost.
        breaker.increment("beds");
        stat(breaker, "beds_broken", 1L);
        for (MatchPlayer owned : owner.members()) stat(owned, "beds_lost", 1L);
        core.rewards().grant(this, breaker, "bed-broken");

        broadcast("game.bedwars.bed-broken", "team", owner.coloredName(),
                "player", breaker.team() == null ? breaker.name()
                        : breaker.team().chatTag() + breaker.name());
        for (MatchPlayer member : owner.members()) {
            Player player = member.player();
            if (player != null) core.messages().send(player, "game.bedwars.bed-lost");
        }
        playSound("entity.ender_dragon.growl", 1.0F, 1.0F);
        // Only flags the win check, since a team without its bed still stands while a member
        // lives.
        markWinCheckDirty();
        return true;
    }

    /** The team a bed belongs to. */
    private MatchTeam teamOfBed(Block block) {
        // Matches the head block or one of its horizontal neighbours, so the foot is found
        // whatever the facing.
        for (Map.Entry<String, Location> entry : beds.entrySet()) {
            Location head = entry.getValue();
            if (head.getBlock().equals(block)) return team(entry.getKey());
            for (BlockFace face : BlockFace.values()) {
                // Cartesian faces with no Y change leave only NORTH, EAST, SOUTH and WEST.
                if (!face.isCartesian() || face.getModY() != 0) continue;
                if (head.getBlock().getRelative(face).equals(block)) return team(entry.getKey());
            }
        }
        return null;
    }

    /** Removes both halves of a bed. */
    private void removeBed(Block block) {
        if (block.getBlockData() instanceof Bed data) {
            // The other half comes from the broken block's own part and facing: from the head it
            // lies opposite the facing, from the foot along it.
            Block other = data.getPart() == Bed.Part.HEAD
                    ? block.getRelative(data.getFacing().getOppositeFace())
                    : block.getRelative(data.getFacing());
            other.setType(Material.AIR, false);
        }
        block.setType(Material.AIR, false);
    }

    // --- Death ---------------------------------------------------------------

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // A victim without a team, or whose bed is gone, dies a final death; only then does the
        // killer get final_kills and the final-kill reward, otherwise the plain kill reward.
        boolean bedAlive = victim.team() != null && victim.team().flag("bed");

        if (!bedAlive) {
            stat(victim, "final_deaths", 1L);
            if (killer != null) {
                stat(killer, "final_kills", 1L);
                core.rewards().grant(this, killer, "final-kill");
                Player player = killer.player();
                if (player != null) core.messages().send(player, "game.bedwars.final-kill");
            }
        } else if (killer != null) {
            core.rewards().grant(this, killer, "kill");
        }

        Player player = victim.player();
        // The inventory is cleared on every death; onRespawn gives back upgrades and permanent
        // items.
        if (player != null) player.getInventory().clear();
    }

    @Override
    protected Match.DeathPolicy deathPolicy(MatchPlayer victim) {
        // Same bed test as onDeath, so every final death is an ELIMINATE.
        boolean bedAlive = victim.team() != null && victim.team().flag("bed");
        return bedAlive ? Match.DeathPolicy.RESPAWN : Match.DeathPolicy.ELIMINATE;
    }

    @Override
    protected void onRespawn(MatchPlayer participant) {
        // Runs after the cleared inventory, reapplying team upgrades and then permanent equipment.
        upgrades.reapply(participant);
        restorePermanent(participant);
    }

    /** Restores the equipment that must not be lost. */
    private void restorePermanent(MatchPlayer participant) {
        Player player = participant.player();
        if (player == null) return;

        // armour holds a material prefix, so a value of IRON yields IRON_LEGGINGS and IRON_BOOTS;
        // names that resolve to no material are skipped.
        String armour = participant.get("armour", null);
        if (armour != null) {
            Material leggings = Effects.material(armour + "_LEGGINGS");
            Material boots = Effects.material(armour + "_BOOTS");
            if (leggings != null) player.getInventory().setLeggings(new ItemStack(leggings));
            if (boots != null) player.getInventory().setBoots(new ItemStack(boots));
        }

        // Each stored name adds a single item; unknown names are skipped and a missing list adds
        // nothing.
        List<String> kept = participant.get("permanent", new ArrayList<>());
        for (String name : kept) {
            Material material = Effects.material(name);
            if (material != null) player.getInventory().addItem(new ItemStack(material));
        }
    }

    // --- Events scheduled ----------------------------------------------------

    @Override
    protected void onScheduledEvent(Match.ScheduledEvent event) {
        if ("GENERATOR_UPGRADE".equals(event.type())) {
            // Defaults are kind diamond and tier 2; kinds compare ignoring case, so every matching
            // generator, team or neutral, moves to that tier.
            String kind = event.options().getString("kind", "diamond");
            int tier = event.options().getInt("tier", 2);
            for (Generator generator : generators) {
                if (generator.kind().equalsIgnoreCase(kind)) generator.level(tier);
            }
            broadcast("game.bedwars.generator-upgrade", "kind", kind, "tier", tier);
        }
    }

    // --- End -----------------------------------------------------------------

    @Override
    protected MatchResult checkWin() {
        // A team stands while it has a living member, or still has its bed and at least one
        // member; one standing team wins, none is a draw, and null means play on.
        List<MatchTeam> standing = new ArrayList<>();
        for (MatchTeam team : teams().values()) {
            if (team.hasAlive() || (team.flag("bed") && !team.isEmpty())) {
                standing.add(team);
            }
        }
        if (standing.size() == 1) return MatchResult.teamWin(standing.get(0));
        if (standing.isEmpty()) return MatchResult.draw("no team left");
        return null;
    }

    @Override
    protected void onEnd(MatchResult outcome) {
        for (Generator generator : generators) generator.removeHologram();
        for (Villager villager : merchants) {
            // Skips villagers that are no longer valid.
            if (villager.isValid()) villager.remove();
        }
    }

    // --- Sidebar -------------------------------------------------------------

    @Override
    public List<String> scoreboardLines(MatchPlayer participant) {
        // Lines use & colour codes; the blank entries space out the sections.
        List<String> lines = new ArrayList<>();
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(elapsed()));
        lines.add("");
        for (MatchTeam team : teams().values()) {
            String bed;
            // A check while the bed stands, the alive count once it is gone, a cross when nobody
            // is left; the viewer's own team is tagged (tu).
            if (team.flag("bed")) bed = "&a✔";
            else if (team.hasAlive()) bed = "&a" + team.aliveCount();
            else bed = "&c✘";
            String you = participant != null && participant.team() == team ? " &7(tu)" : "";
            // The first character of the team id serves as a short letter before the name, e.g. id
            // red gives r.
            lines.add(team.chatTag() + team.id().charAt(0) + " &f" + team.displayName() + ": " + bed + you);
        }
        lines.add("");
        if (participant != null) {
            lines.add(t("hud.kills") + participant.kills());
            // Reads the counter breakBed increments, 0 if the player broke none.
            lines.add(t("hud.beds") + participant.number("beds", 0));
        }
        lines.add("");
        return lines;
    }

    @Override
    public Map<String, String> placeholders(MatchPlayer participant) {
        // Only neutral generators are listed, keyed by kind, e.g. gen_diamond_tier and
        // gen_diamond_time; several generators of one kind share keys, so the last in order wins.
        Map<String, String> out = new LinkedHashMap<>();
        for (Generator generator : generators) {
            if (generator.team() != null) continue;
            out.put("gen_" + generator.kind() + "_tier", String.valueOf(generator.level()));
            out.put("gen_" + generator.kind() + "_time", String.valueOf(generator.secondsLeft()));
        }
        return out;
    }
}
