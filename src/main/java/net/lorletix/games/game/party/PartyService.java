package net.lorletix.games.game.party;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.game.MatchManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Party system: a group of players with a leader; can join games together. */
public final class PartyService {

    /** A party; the first member is its leader. */
    public static final class Party {
        /**
         * Order matters: index 0 is always the leader, so removing the leader makes the next
         * member leader, and promote moves a member to the front.
         */
        private final List<UUID> members = new ArrayList<>();
        /**
         * Invitee uuid mapped to the epoch-millis instant the invite expires.
         */
        private final Map<UUID, Long> invites = new ConcurrentHashMap<>();

        Party(UUID leader) { this.members.add(leader); }

        /** @return the leader UUID. */
        public UUID leader() { return members.get(0); }

        /** @return live member list. */
        public List<UUID> members() { return members; }

        /** @return party size. */
        public int size() { return members.size(); }

        /** @param uuid candidate. @return true if a member. */
        public boolean contains(UUID uuid) { return members.contains(uuid); }
    }

    private final GamesCore core;
    /**
     * Every member uuid maps to the same Party instance, so a player is in at most one party and
     * every membership change has to update both this map and the party's list.
     */
    private final Map<UUID, Party> byMember = new ConcurrentHashMap<>();
    private int maxSize = 8;
    private long inviteTimeout = 60_000L;

    /** @param core plugin entry point. */
    public PartyService(GamesCore core) { this.core = core; }

    /** Caches config values. */
    public void start() {
        ConfigFile cfg = core.configs().main();
        if (cfg != null) {
            // Default 8, with 2 and 64 passed as bounds.
            maxSize = cfg.getInt("party.max-size", 8, 2, 64);
            // Stored in millis because invite expiry is computed as now plus this value.
            inviteTimeout = cfg.getDuration("party.invite-timeout", Duration.ofSeconds(60)).toMillis();
        }
    }

    /** @param uuid potential party member. @return their party, or null. */
    public Party of(UUID uuid) { return byMember.get(uuid); }

    /**
     * Returns the party leader's UUID as a string id, or null when in no party.
     *
     * @param uuid player uuid
     * @return party id, or null
     */
    public String partyIdOf(UUID uuid) {
        Party p = of(uuid);
        // The id is the current leader's uuid, so it changes after a promote or after the leader
        // leaves.
        return p == null ? null : p.leader().toString();
    }

    /**
     * List of member UUIDs (empty when not in a party).
     *
     * @param uuid player uuid
     * @return copy of the member uuid list
     */
    public List<UUID> membersOf(UUID uuid) {
        Party p = byMember.get(uuid);
        // A copy, so callers cannot alter the live member list.
        return p == null ? List.of() : new ArrayList<>(p.members());
    }

    /** @param uuid potential leader. @return true if they lead a party. */
    public boolean isLeader(UUID uuid) {
        Party p = byMember.get(uuid);
        return p != null && p.leader().equals(uuid);
    }

    /** @param leader the player who leads the party. @return the created (or existing) party. */
    public Party create(Player leader) {
        Party p = byMember.get(leader.getUniqueId());
        if (p != null) return p;
        p = new Party(leader.getUniqueId());
        byMember.put(leader.getUniqueId(), p);
        core.messages().send(leader, "party.created");
        return p;
    }

    /** @param leader the leader. @param target the player being invited. */
    public void invite(Player leader, Player target) {
        // Inviting without a party creates one with the caller as leader, without the
        // "party.created" message that create() sends.
        Party p = byMember.computeIfAbsent(leader.getUniqueId(), Party::new);
        if (!p.leader().equals(leader.getUniqueId())) {
            core.messages().send(leader, "party.not-leader");
            return;
        }
        // Only members count toward the limit, not pending invites, so accept checks the size
        // again.
        if (p.size() >= maxSizeFor(leader)) {
            core.messages().send(leader, "party.full", "max", maxSizeFor(leader));
            return;
        }
        if (byMember.containsKey(target.getUniqueId())) {
            core.messages().send(leader, "party.already-in-party", "player", target.getName());
            return;
        }
        // Inviting again overwrites the earlier expiry.
        p.invites.put(target.getUniqueId(), System.currentTimeMillis() + inviteTimeout);
        core.messages().send(leader, "party.invite-sent", "player", target.getName());
        core.messages().send(target, "party.invite-received", "player", leader.getName());
    }

    /** @param player the invitee. @param leader the inviter. */
    public void accept(Player player, Player leader) {
        Party p = byMember.get(leader.getUniqueId());
        if (p == null) {
            core.messages().send(player, "party.no-invite");
            return;
        }
        // The invite is consumed even when it is expired or the party is full, so each invite can
        // be tried once.
        Long invite = p.invites.remove(player.getUniqueId());
        // Null means never invited or already used; both get the same message.
        if (invite == null || invite < System.currentTimeMillis()) {
            core.messages().send(player, "party.invite-expired");
            return;
        }
        if (byMember.containsKey(player.getUniqueId())) {
            core.messages().send(player, "party.already-in-party", "player", player.getName());
            return;
        }
        // The limit comes from the leader's perk, not the joiner's.
        if (p.size() >= maxSizeFor(leader)) {
            core.messages().send(player, "party.full", "max", maxSizeFor(leader));
            return;
        }
        p.members.add(player.getUniqueId());
        byMember.put(player.getUniqueId(), p);
        announce(p, "party.player-joined", "player", player.getName());
    }

    /** @param player the leaver. */
    public void leave(Player player) {
        // The leaver is removed before the announcement, so they do not receive it.
        Party p = byMember.remove(player.getUniqueId());
        if (p == null) return;
        p.members.remove(player.getUniqueId());
        announce(p, "party.player-left", "player", player.getName());
        // An empty list means the leaver was alone; nothing else refers to the party.
        if (p.members.isEmpty()) {
            return;
        }
        // Disbanding also clears the last member's entry in the map.
        if (p.members.size() == 1) {
            // Down to a lone member — disband (no party).
            disband(p);
        } else {
            // This is announced whether or not the leaver was the leader; the name shown is
            // whoever is now at index 0.
            announce(p, "party.new-leader", "player", nameOf(p.leader()));
        }
    }

    /** @param leader the leader. @param target the member to kick out. */
    public void kick(Player leader, Player target) {
        Party p = byMember.get(leader.getUniqueId());
        if (p == null || !p.leader().equals(leader.getUniqueId())) {
            core.messages().send(leader, "party.not-leader");
            return;
        }
        // Non-members are ignored silently.
        if (!p.members.remove(target.getUniqueId())) return;
        byMember.remove(target.getUniqueId());
        // The target is already out of the list, so they get only this message and not the
        // announcement.
        core.messages().send(target, "party.kicked");
        announce(p, "party.player-kicked", "player", target.getName());
    }

    /** @param leader the leader. @param target the member to promote to leader. */
    public void promote(Player leader, Player target) {
        Party p = byMember.get(leader.getUniqueId());
        if (p == null || !p.leader().equals(leader.getUniqueId())) return;
        if (!p.members.contains(target.getUniqueId())) return;
        p.members.remove(target.getUniqueId());
        // The old leader shifts to index 1.
        p.members.add(0, target.getUniqueId());
        announce(p, "party.new-leader", "player", target.getName());
    }

    /** @param party the closed party. */
    public void disband(Party party) {
        if (party == null) return;
        // Announced before the list is cleared so members still receive it.
        announce(party, "party.disbanded");
        // Iterates a copy of the member list.
        for (UUID uuid : new ArrayList<>(party.members)) byMember.remove(uuid);
        party.members.clear();
    }

    /** @param leader the leader. */
    public void disband(Player leader) {
        Party p = byMember.get(leader.getUniqueId());
        if (p != null && p.leader().equals(leader.getUniqueId())) disband(p);
    }

    /** @param sender originating player. @param text message content. */
    public void chat(Player sender, String text) {
        Party p = byMember.get(sender.getUniqueId());
        if (p == null) {
            core.messages().send(sender, "party.not-in-party");
            return;
        }
        String prefix = core.configs().main() == null
            ? "&d[PARTY] " : core.configs().main().getString("party.chat-prefix", "&d[PARTY] ");
        for (UUID uuid : p.members) {
            Player target = Bukkit.getPlayer(uuid);
            if (target != null) {
                target.sendMessage(Text.of(prefix + "&f" + sender.getName() + "&7: &f" + text));
            }
        }
    }

    /**
     * Leader joins a game, followed by the online party members.
     *
     * @param leader caller (must be party leader)
     * @param gameId game id
     * @param arenaId arena id
     */
    public void joinGame(Player leader, String gameId, String arenaId) {
        Party p = byMember.get(leader.getUniqueId());
        if (p == null) {
            core.matches().join(leader, gameId, arenaId).thenAccept(r -> {
                // No place free right now: the player waits in the game's queue, which retries.
                boolean full = "play.server-busy".equals(r.reasonKey())
                        || "play.no-usable-arenas".equals(r.reasonKey());
                if (full) core.queues().add(leader, gameId, arenaId);
                else report(leader, r);
            });
            return;
        }
        if (!p.leader().equals(leader.getUniqueId())) {
            core.messages().send(leader, "party.not-leader");
            return;
        }
        // Members follow only after the leader's join succeeds, and go into the arena the leader
        // was placed in, even when arenaId was not given. The callback reads the live member list
        // at the time it runs.
        core.matches().join(leader, gameId, arenaId).thenAccept(r -> {
            report(leader, r);
            if (!r.ok()) return;
            for (UUID uuid : p.members) {
                if (uuid.equals(leader.getUniqueId())) continue;
                Player member = Bukkit.getPlayer(uuid);
                if (member == null) continue;
                core.matches().join(member, gameId, r.match().arena().id())
                    .thenAccept(res -> report(member, res));
            }
        });
    }

    private void report(Player player, MatchManager.JoinResult result) {
        if (result.ok()) {
            core.messages().send(player, "play.joined",
                "game", result.match().mode().displayName(),
                "arena", result.match().arena().displayName());
        } else if (result.reasonKey() != null) {
            // A failure with no reason key produces no message.
            core.messages().send(player, result.reasonKey(), result.placeholders());
        }
    }

    private int maxSizeFor(Player player) {
        // The perk falls back to the configured size, and the max keeps the result from dropping
        // below it.
        int perk = (int) core.suite().vipValue(player.getUniqueId(), "games.party-size", maxSize);
        return Math.max(maxSize, perk);
    }

    private void announce(Party party, String key, Object... ph) {
        for (UUID uuid : party.members) {
            Player target = Bukkit.getPlayer(uuid);
            if (target != null) core.messages().send(target, key, ph);
        }
    }

    private String nameOf(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        return player == null ? "?" : player.getName();
    }

    /** @param player quitter. */
    public void handleQuit(Player player) {
        Party p = byMember.get(player.getUniqueId());
        if (p == null) return;
        // 120000 ms, two minutes, when no main config is loaded.
        long grace = core.configs().main() == null ? 120_000L
            : core.configs().main().getDuration("party.offline-grace", Duration.ofMinutes(2)).toMillis();
        // Converts millis to server ticks at 50 ms per tick, e.g. 120000 / 50 = 2400 ticks.
        core.scheduler().later(grace / 50L, () -> {
            Player back = Bukkit.getPlayer(player.getUniqueId());
            // A player who is back online when the grace period ends keeps their membership.
            if (back != null) return;
            Party still = byMember.get(player.getUniqueId());
            if (still == null) return;
            still.members.remove(player.getUniqueId());
            byMember.remove(player.getUniqueId());
            // Unlike leave(), nothing is announced; a party left with one or no members is
            // disbanded.
            if (still.members.size() <= 1) disband(still);
        });
    }

    /** @return defensive copy of the party map (by member uuid). */
    public Map<UUID, Party> all() { return new LinkedHashMap<>(byMember); }
}
