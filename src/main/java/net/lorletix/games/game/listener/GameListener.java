package net.lorletix.games.game.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.game.GameMode;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.MatchState;
import net.lorletix.games.game.kit.Ability;
import net.lorletix.games.lobby.LobbyService;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.persistence.PersistentDataType;

/**
 * The only gameplay listener: routes Bukkit events to the services and to the match of the
 * player involved. The rules live in those entry points; this class only finds who to call.
 */
public final class GameListener implements Listener {

    private static final String SIGN_PERMISSION = "shadowgames.admin.sign";
    /** Two sneaks at most this many ticks apart (half a second) are a double sneak. */
    private static final int DOUBLE_SNEAK_TICKS = 10;

    private final GamesCore core;
    /** Tag on BedWars/EggWars merchants: "shop" or "upgrades". */
    private final NamespacedKey roleKey;
    /** Cause of the last damage routed to each participant's match (see onDamage). */
    private final Map<UUID, EntityDamageEvent.DamageCause> lastCause = new HashMap<>();

    public GameListener(GamesCore core) {
        this.core = core;
        this.roleKey = new NamespacedKey(core.plugin(), "sg_role");
    }

    // --- join / quit ----------------------------------------------------------------

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        core.profiles().load(player);
        core.stats().loadCache(player.getUniqueId());
        core.kits().loadUnlocks(player);
        // Plugin messages need an online carrier, so the proxy name is asked with the first join.
        if (core.proxy().proxyName() == null) core.proxy().requestName(player);
        // SpectatorService.enter hides ADVENTURE spectators only from players online at that time.
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (other != player && other.getGameMode() == org.bukkit.GameMode.ADVENTURE
                    && core.spectators().isSpectator(other)) {
                player.hidePlayer(core.plugin(), other);
            }
        }
        Match match = core.matches().of(player);
        if (match == null) {
            if (core.lobby().isConfigured()) core.lobby().sendToLobby(player);
            core.network().claimTicket(player);
        } else if (!match.join(player, false)) {
            // The kept seat expired: leaving restores the snapshot and sends the player back.
            core.matches().unindex(player.getUniqueId());
            match.leave(player, Match.QuitReason.DISCONNECT);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The match goes first: leaving records stats and restores the player.
        core.matches().handleQuit(player);
        core.parties().handleQuit(player);
        core.parkour().quit(player, false);
        core.profiles().unload(player.getUniqueId());
        core.stats().unloadCache(player.getUniqueId());
        core.kits().unloadUnlocks(player.getUniqueId());
        core.music().silence(player);
        lastCause.remove(player.getUniqueId());
    }

    // --- blocks and signs -----------------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Match match = core.matches().of(event.getPlayer());
        if (match != null) {
            match.dispatchBlockBreak(event);
            return;
        }
        if (core.lobby().signAt(event.getBlock()) == null) return;
        if (event.getPlayer().hasPermission(SIGN_PERMISSION)) {
            core.lobby().removeSign(event.getBlock().getLocation());
        } else {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Match match = core.matches().of(event.getPlayer());
        if (match != null) match.dispatchBlockPlace(event);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        if (!event.getPlayer().hasPermission(SIGN_PERMISSION)) return;
        if (!Text.plain(event.line(0)).trim().equalsIgnoreCase("[sg]")) return;
        // Schematic marker signs start with [sg] too; their second line is a marker, not a game.
        GameMode game = core.games().getRaw(Text.plain(event.line(1)).trim());
        if (game == null) return;
        String arena = Text.plain(event.line(2)).trim();
        core.lobby().addSign(event.getBlock().getLocation(), game.id(), arena.isEmpty() ? null : arena);
    }

    // --- clicks ---------------------------------------------------------------------

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Main hand only: the off hand would run every click twice (PHYSICAL has no hand and passes).
        if (event.getHand() != EquipmentSlot.HAND && event.getAction() != Action.PHYSICAL) return;
        Player player = event.getPlayer();
        if (core.setup().handleInteract(event)) {
            event.setCancelled(true);
            return;
        }
        boolean right = event.getAction() == Action.RIGHT_CLICK_AIR
                || event.getAction() == Action.RIGHT_CLICK_BLOCK;
        Material held = event.getItem() == null ? null : event.getItem().getType();
        Match match = core.matches().of(player);
        MatchPlayer participant = match == null ? null : match.of(player);
        if (participant != null) {
            if (participant.isSpectating()) {
                if (right && held == Material.COMPASS) core.spectators().openTeleportMenu(player, match);
                else if (right && held == Material.RED_BED) core.matches().leave(player);
                event.setCancelled(true);
            } else if (participant.isWaiting()) {
                if (right) core.lobby().handleLobbyItem(match, player, held);
                event.setCancelled(true);
            } else if (participant.status() == MatchPlayer.Status.DEAD) {
                // Waiting to respawn: no mode hook runs for a dead player.
                event.setCancelled(true);
            } else {
                // Kit abilities bound to the held item (a pressure plate is no click).
                if (held != null && event.getAction() != Action.PHYSICAL) core.kits().useAbilities(match, participant,
                        right ? Ability.Trigger.RIGHT_CLICK_ITEM : Ability.Trigger.LEFT_CLICK_ITEM, held, null);
                match.dispatchInteract(event);
            }
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        LobbyService.JoinTarget target = core.lobby().signAt(event.getClickedBlock());
        if (target == null) return;
        event.setCancelled(true);
        // Same join as a lobby NPC click: the player hears back only on failure.
        core.matches().join(player, target.game(), target.arena()).thenAccept(result -> {
            if (!result.ok()) core.messages().send(player, result.reasonKey(), result.placeholders());
        });
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        Match match = core.matches().of(event.getPlayer());
        MatchPlayer participant = match == null ? null : match.of(event.getPlayer());
        if (participant == null || !event.isSneaking()) return;
        // A second sneak within DOUBLE_SNEAK_TICKS of the first makes a double sneak; a pair is used once.
        boolean second = match.ticks() - participant.number("sneak-at", -DOUBLE_SNEAK_TICKS - 1) <= DOUBLE_SNEAK_TICKS;
        participant.setNumber("sneak-at", second ? -DOUBLE_SNEAK_TICKS - 1 : match.ticks());
        if (second) core.kits().useAbilities(match, participant, Ability.Trigger.SNEAK_DOUBLE, null, null);
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        String role = event.getRightClicked().getPersistentDataContainer().get(roleKey, PersistentDataType.STRING);
        if (role != null) {
            // Never the vanilla trade screen; only living participants shop.
            event.setCancelled(true);
            Match match = core.matches().of(player);
            MatchPlayer participant = match == null ? null : match.of(player);
            if (participant != null && participant.isAlive()) match.openMerchant(player, role);
            return;
        }
        if (core.npcs().handleClick(player, event.getRightClicked())) event.setCancelled(true);
    }

    // --- damage and death -----------------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        Match match = core.matches().of(player);
        MatchPlayer victim = match == null ? null : match.of(player);
        if (victim == null) return;
        Player hitter = null;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            if (byEntity.getDamager() instanceof Player damager) hitter = damager;
            else if (byEntity.getDamager() instanceof Projectile projectile
                    && projectile.getShooter() instanceof Player shooter) hitter = shooter;
        }
        MatchPlayer attacker = hitter == null ? null : match.of(hitter);
        // The match does not check who is out: spectators (ADVENTURE ones can be hit), players
        // waiting to respawn and waiting players neither take nor deal damage.
        if (!victim.isAlive() || (attacker != null && !attacker.isAlive())) {
            event.setCancelled(true);
            return;
        }
        // Modes that kill inside onDamage (setHealth(0), then false) cancel the hit, so neither
        // the server nor dispatchDamage records it: the cause and the attacker are kept first
        // (the attacker only for hits the match's grace and team rules let through), so
        // handleDeath can name the cause and credit the kill.
        lastCause.put(player.getUniqueId(), event.getCause());
        if (attacker != null && attacker != victim && match.state() == MatchState.RUNNING
                && !match.isGraceActive()
                && (attacker.team() == null || attacker.team() != victim.team())) {
            victim.hitBy(attacker.uuid());
        }
        match.dispatchDamage(victim, attacker, event.getFinalDamage(), event);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getPlayer();
        Match match = core.matches().of(player);
        MatchPlayer victim = match == null ? null : match.of(player);
        if (victim == null) return;
        // The match runs its own death (messages, respawn, elimination, drops): the player stays
        // alive, with no vanilla screen, drops or message.
        event.setCancelled(true);
        event.getDrops().clear();
        event.deathMessage(null);
        player.setHealth(player.getAttribute(Attribute.MAX_HEALTH).getValue());
        Player killer = player.getKiller();
        match.handleDeath(victim, killer == null ? null : match.of(killer),
                lastCause.remove(player.getUniqueId()));
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // PlayerDeathEvent shares this handler list.
        if (event.getEntity() instanceof Player) return;
        Match match = matchIn(event.getEntity().getWorld());
        if (match != null) match.mobs().onKilled(event.getEntity(), event.getEntity().getKiller());
    }

    // --- movement and projectiles ---------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Turning the head only.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) return;
        Match match = core.matches().of(event.getPlayer());
        if (match != null) match.dispatchMove(match.of(event.getPlayer()), from, to);
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        if (event.getHitBlock() == null) return;
        Match match = matchIn(event.getEntity().getWorld());
        if (match != null) match.handleProjectile(event.getEntity(), event.getHitBlock());
    }

    @EventHandler(ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        if (!(event.getEntity().getShooter() instanceof Player shooter)) return;
        Match match = core.matches().of(shooter);
        if (match != null) core.cosmetics().onProjectileLaunch(match, shooter, event.getEntity());
    }

    /** The match played in this world, or null. */
    private Match matchIn(World world) {
        if (world == null) return null;
        for (Match match : core.matches().all()) {
            if (world.equals(match.bukkitWorld())) return match;
        }
        return null;
    }
}
