/*
 * Runs one EggWars match. onPrepare places a dragon egg block for each EGG marker and records it
 * by team id. It then builds generators from the eggwars config, tying each to its nearest team,
 * and spawns frozen shop villagers. Every tick advances all generators, and right-clicking a
 * generator pays for its next level. Breaking another team's egg clears that team's "egg" flag,
 * the shared state that decides whether deaths respawn or eliminate and whether checkWin still
 * counts the team. onEnd removes holograms and villagers.
 */
package net.lorletix.games.games.eggwars;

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
import net.lorletix.games.core.util.Effects;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.core.util.TimeUtil;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchResult;
import net.lorletix.games.game.generator.Generator;
import net.lorletix.games.game.shop.ShopMenu;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class EggWarsMatch extends Match {

    /**
     * Every generator built in onPrepare, owned or not; ticked each tick and searched on
     * right-click.
     */
    private final List<Generator> generators = new ArrayList<>();
    /**
     * Team id to egg block location; an entry is dropped when that egg breaks, so a broken egg's
     * block no longer matches.
     */
    private final Map<String, Location> eggs = new LinkedHashMap<>();
    private final List<Villager> merchants = new ArrayList<>();
    /**
     * Created in onPrepare and used by openMerchant.
     */
    private ShopMenu shop;

    public EggWarsMatch(GamesCore core, GameMode mode, Arena arena, MatchWorld world, long id) {
        super(core, mode, arena, world, id);
    }

    @Override
    protected void onPrepare() {
        this.shop = new ShopMenu(core, this);
        placeEggs();
        createGenerators();
        spawnMerchants();
    }

    /** Each team's egg is placed as a real block. */
    private void placeEggs() {
        // A parameterised EGG marker names its team directly, otherwise the nearest team owns it;
        // unmatched markers are skipped. A second egg for the same team overwrites the stored
        // location while both blocks stay placed.
        for (Marker marker : world().markers().of(MarkerType.EGG)) {
            MatchTeam team = marker.hasParameter() ? team(marker.parameter()) : nearestTeam(marker);
            if (team == null) continue;
            Location location = marker.position().toLocation(bukkitWorld());
            // Placed with physics off, so neighbouring blocks are not updated at placement.
            location.getBlock().setType(Material.DRAGON_EGG, false);
            eggs.put(team.id(), location);
            // This flag is what deathPolicy, onDeath, checkWin and the scoreboard read.
            team.flag("egg", true);
        }
    }

    /**
     * Compares squared distances to every spawn of every team, avoiding square roots. Ties keep
     * the earlier team, and null comes back only when no team has a spawn. For example, spawns at
     * squared distances 25 and 9 pick the team at 9.
     */
    private MatchTeam nearestTeam(Marker marker) {
        MatchTeam best = null;
        double bestDistance = Double.MAX_VALUE;
        for (MatchTeam team : teams().values()) {
            for (Marker respawn : team.spawns()) {
                double distance = respawn.position().distanceSquared(marker.position());
                if (distance < bestDistance) { bestDistance = distance; best = team; }
            }
        }
        return best;
    }

    private void createGenerators() {
        // Without the eggwars config, no generators are created.
        ConfigFile config = core.configs().game("eggwars");
        if (config == null) return;
        for (Marker marker : world().markers().of(MarkerType.GENERATOR)) {
            // The kind defaults to iron. Settings are read from generators.tiers.<kind>, falling
            // back to generators.<kind>. A marker with neither section is skipped.
            String kind = marker.hasParameter() ? marker.parameter().toLowerCase(Locale.ROOT) : "iron";
            ConfigurationSection data = config.section("generators.tiers." + kind);
            if (data == null) data = config.section("generators." + kind);
            if (data == null) continue;
            // Every generator gets the nearest team as owner, even central ones, unless no team
            // has spawns; ownership limits who may upgrade it.
            MatchTeam team = nearestTeam(marker);
            Generator generator = Generator.parse(core.messages(), data,
                    marker.position().toLocation(bukkitWorld()), kind, team);
            // A null from parse skips the marker.
            if (generator == null) continue;
            generator.createHologram();
            generators.add(generator);
            if (team != null) attach(team, generator);
        }
    }

    /**
     * Keeps a per-team generator list under "generators", created on first use; the annotation
     * covers the generic read from team storage.
     */
    @SuppressWarnings("unchecked")
    private void attach(MatchTeam team, Generator generator) {
        List<Generator> list = team.get("generators", null);
        if (list == null) {
            list = new ArrayList<>();
            team.set("generators", list);
        }
        list.add(generator);
    }

    private void spawnMerchants() {
        for (Marker marker : world().markers().of(MarkerType.SHOP_NPC)) {
            // Configured in the spawn callback, so the villager enters the world already frozen,
            // invulnerable and tagged.
            Villager villager = bukkitWorld().spawn(marker.toStandLocation(bukkitWorld()), Villager.class,
                    entity -> {
                        entity.setAI(false);
                        entity.setInvulnerable(true);
                        entity.setCollidable(false);
                        entity.setSilent(true);
                        entity.setPersistent(false);
                        entity.setCustomNameVisible(true);
                        entity.customName(Text.of(t("hud.shop")));
                        // The sg_role tag with value "shop" marks the entity as a shop villager.
                        entity.getPersistentDataContainer().set(
                                new NamespacedKey(core.plugin(), "sg_role"),
                                PersistentDataType.STRING, "shop");
                    });
            merchants.add(villager);
        }
    }

    @Override
    public void openMerchant(Player player, String role) {
        shop.open(player);
    }

    @Override
    protected void onTick(int tick) {
        for (Generator generator : generators) generator.tick();
    }

    @Override
    protected boolean onInteract(MatchPlayer player, PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null) return true;
        // Generators are upgraded by right-clicking them.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return true;
        for (Generator generator : generators) {
            if (!generator.location().getBlock().equals(block)) continue;
            // Unowned generators can be upgraded by anyone; owned ones only by members of the
            // owning team.
            if (generator.team() != null && generator.team() != player.team()) {
                Player bukkitPlayer = player.player();
                if (bukkitPlayer != null) core.messages().send(bukkitPlayer, "game.eggwars.not-your-generator");
                return false;
            }
            upgradeGenerator(player, generator);
            return false;
        }
        return true;
    }

    private void upgradeGenerator(MatchPlayer player, Generator generator) {
        Player bukkitPlayer = player.player();
        if (bukkitPlayer == null) return;
        ConfigFile config = core.configs().game("eggwars");
        if (config == null) return;
        // Reads the next level's section; an iron generator at level 1 reads
        // generators.upgrades.iron.2. A missing section means the generator is at max level.
        ConfigurationSection next = config.section("generators.upgrades."
                + generator.kind() + "." + (generator.level() + 1));
        if (next == null) {
            core.messages().send(bukkitPlayer, "game.eggwars.generator-max");
            return;
        }
        // The cost section maps material names to amounts; it is charged
        // only if the player holds all of it.
        Map<Material, Integer> cost = new LinkedHashMap<>();
        ConfigurationSection costSection = next.getConfigurationSection("cost");
        if (costSection != null) {
            // Unknown material names are dropped, and a key without an integer value costs 1. An
            // empty or missing cost makes the upgrade free.
            for (String material : costSection.getKeys(false)) {
                Material mat = Effects.material(material);
                if (mat != null) cost.put(mat, costSection.getInt(material, 1));
            }
        }
        // Every price is checked before anything is removed, so a player who is short loses
        // nothing.
        for (Map.Entry<Material, Integer> entry : cost.entrySet()) {
            if (count(bukkitPlayer, entry.getKey()) < entry.getValue()) {
                core.messages().send(bukkitPlayer, "shop.not-enough");
                return;
            }
        }
        for (Map.Entry<Material, Integer> entry : cost.entrySet()) {
            bukkitPlayer.getInventory().removeItem(new ItemStack(entry.getKey(), entry.getValue()));
        }
        generator.upgrade();
        stat(player, "generators_upgraded", 1L);
        // The level is read after upgrade(), so the broadcast shows the new level.
        broadcast("game.eggwars.generator-upgraded", "kind", generator.kind(),
                "level", generator.level(), "team", player.team() == null ? "-" : player.team().coloredName());
    }

    /**
     * Sums stack amounts of one material across the inventory contents, skipping empty slots;
     * stacks of 64 and 10 iron give 74.
     */
    private int count(Player player, Material material) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getContents()) {
            if (stack != null && stack.getType() == material) total += stack.getAmount();
        }
        return total;
    }

    @Override
    protected boolean onBlockBreak(MatchPlayer player, Block block) {
        // Any dragon egg block goes through breakEgg; other blocks follow the base rule.
        if (block.getType() == Material.DRAGON_EGG) return breakEgg(player, block);
        return super.onBlockBreak(player, block);
    }

    private boolean breakEgg(MatchPlayer player, Block block) {
        MatchTeam owner = null;
        for (Map.Entry<String, Location> entry : eggs.entrySet()) {
            if (entry.getValue().getBlock().equals(block)) {
                owner = team(entry.getKey());
                break;
            }
        }
        // A dragon egg not recorded in eggs cannot be broken.
        if (owner == null) return false;
        // Protection defaults to on; with it off, a team may break its own egg.
        if (owner == player.team() && settingBool("eggs.own-egg-protected", true)) {
            Player bukkitPlayer = player.player();
            if (bukkitPlayer != null) core.messages().send(bukkitPlayer, "game.eggwars.own-egg");
            return false;
        }
        // Once the flag clears, the next death of any owner member eliminates them.
        owner.flag("egg", false);
        eggs.remove(owner.id());
        // The egg is removed without dropping an item.
        block.setType(Material.AIR, false);

        stat(player, "eggs_broken", 1L);
        for (MatchPlayer member : owner.members()) stat(member, "eggs_lost", 1L);
        core.rewards().grant(this, player, "egg-broken");
        broadcast("game.eggwars.egg-broken", "team", owner.coloredName(), "player", player.name());
        playSound("entity.ender_dragon.growl", 1.0f, 1.0f);
        // The win is not decided here; the check is marked for the next pass of checkWin.
        markWinCheckDirty();
        return true;
    }

    @Override
    protected void onDeath(MatchPlayer victim, MatchPlayer killer, EntityDamageEvent.DamageCause cause) {
        // A final kill needs a killer and no intact egg; a teamless victim counts as having no
        // egg.
        boolean eggAlive = victim.team() != null && victim.team().flag("egg");
        // A death with an intact egg is a normal respawn; with a dead egg it's
        // elimination-by-final-kill, which is what the stat tracks.
        if (!eggAlive && killer != null) {
            stat(killer, "final_kills", 1L);
            core.rewards().grant(this, killer, "final-kill");
        }
        // The victim's inventory is cleared on every death.
        Player bukkitPlayer = victim.player();
        if (bukkitPlayer != null) bukkitPlayer.getInventory().clear();
    }

    @Override
    protected DeathPolicy deathPolicy(MatchPlayer victim) {
        // An intact egg means a respawn; without one the death eliminates.
        boolean eggAlive = victim.team() != null && victim.team().flag("egg");
        // Teamless players are always eliminated.
        return eggAlive ? DeathPolicy.RESPAWN : DeathPolicy.ELIMINATE;
    }

    @Override
    protected MatchResult checkWin() {
        // In the test below, && binds tighter than ||, so empty teams with an egg are not counted.
        // One remaining team wins, none is a draw, and null keeps the match going. For example,
        // red with its egg but all players dead, plus blue alive, makes two teams and no winner.
        List<MatchTeam> alive = new ArrayList<>();
        for (MatchTeam team : teams().values()) {
            // A team is in the game while it has a living player OR an intact
            // egg (its players may be dead at this instant).
            if (team.hasAlive() || team.flag("egg") && !team.isEmpty()) alive.add(team);
        }
        if (alive.size() == 1) return MatchResult.teamWin(alive.get(0));
        if (alive.isEmpty()) return MatchResult.draw("no team left");
        return null;
    }

    @Override
    protected void onEnd(MatchResult result) {
        // Villagers that are already gone are skipped.
        for (Generator generator : generators) generator.removeHologram();
        for (Villager villager : merchants) if (villager.isValid()) villager.remove();
    }

    @Override
    public List<String> scoreboardLines(MatchPlayer viewer) {
        List<String> lines = new ArrayList<>();
        // Blank entries separate the scoreboard sections.
        lines.add("");
        lines.add(t("hud.time") + TimeUtil.clock(elapsed()));
        lines.add("");
        for (MatchTeam team : teams().values()) {
            // Egg status per team: intact, players left, or out.
            String egg = team.flag("egg") ? "&a✔" : (team.hasAlive() ? "&e" + team.aliveCount() : "&c✘");
            lines.add(team.chatTag() + team.displayName() + "&7: " + egg);
        }
        lines.add("");
        if (viewer != null) lines.add(t("hud.kills") + viewer.kills());
        lines.add("");
        return lines;
    }
}
