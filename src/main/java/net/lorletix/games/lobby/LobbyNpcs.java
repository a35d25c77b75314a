/*
 * Places clickable lobby ArmorStands that send players into a minigame. NPC records live in
 * data/npcs.yml and are loaded into an insertion-ordered map. Each stand carries a persistent tag
 * holding "game" or "game:arena", and handleClick reads that tag back to join the player. Stands
 * are found again by that tag and by their exact position, so respawnAll can remove each stand and
 * spawn it anew with a fresh name line showing live player and match counts.
 */
package net.lorletix.games.lobby;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.config.ConfigFile;
import net.lorletix.games.core.util.Text;
import net.lorletix.games.game.GameMode;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** Minigame-NPCs: ArmorStands wearing the game's icon. Click -> join (stored in data/npcs.yml). */
public final class LobbyNpcs {

    private record Npc(String id, Location at, String game, String arena, String label) { }

    private final GamesCore core;
    private final Map<String, Npc> npcs = new LinkedHashMap<>();
    /**
     * The tag marks entities as this class's stands. despawn uses it to find them and handleClick
     * uses it to recognise them.
     */
    private final NamespacedKey key;

    public LobbyNpcs(GamesCore core) {
        this.core = core;
        this.key = new NamespacedKey(core.plugin(), "sg_npc");
    }

    public void start() {
        load();
        core.scheduler().later(100L, this::respawnAll); // 5s
    }

    private void load() {
        npcs.clear();
        ConfigFile file = core.configs().open("data/npcs.yml");
        for (Object raw : file.getMapList("npcs")) {
            if (!(raw instanceof Map<?, ?> map)) continue;
            Location at = parse(String.valueOf(map.get("at")));
            if (at == null) continue;
            String id = String.valueOf(map.get("id"));
            // Arena and label are optional and stay null when absent, rather than becoming the
            // text "null" through String.valueOf.
            Object arena = map.get("arena");
            Object label = map.get("label");
            npcs.put(id, new Npc(id, at, String.valueOf(map.get("game")),
                    arena == null ? null : String.valueOf(arena),
                    label == null ? null : String.valueOf(label)));
        }
    }

    private void save() {
        ConfigFile file = core.configs().open("data/npcs.yml");
        List<Map<String, Object>> out = new ArrayList<>();
        for (Npc npc : npcs.values()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", npc.id());
            entry.put("at", LobbyService.formatLocation(npc.at()));
            entry.put("game", npc.game());
            // Null fields are left out so that load reads them back as null.
            if (npc.arena() != null) entry.put("arena", npc.arena());
            if (npc.label() != null) entry.put("label", npc.label());
            out.add(entry);
        }
        file.set("npcs", out);
        file.save();
    }

    private Location parse(String raw) {
        if (raw == null) return null;
        String[] parts = raw.split(",");
        if (parts.length < 4) return null;
        World world = Bukkit.getWorld(parts[0].trim());
        if (world == null) return null;
        try {
            Location at = new Location(world, Double.parseDouble(parts[1].trim()),
                    Double.parseDouble(parts[2].trim()), Double.parseDouble(parts[3].trim()));
            // Yaw and pitch are read only when six parts are present. With four or five parts the
            // location keeps its default facing.
            if (parts.length >= 6) {
                at.setYaw(Float.parseFloat(parts[4].trim()));
                at.setPitch(Float.parseFloat(parts[5].trim()));
            }
            return at;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String create(Location at, String game, String arena) {
        // The id is built from the lower-case game and the NPC count plus one, so "SkyWars" with 2
        // NPCs gives "skywars_3". After a removal that id may already exist, in which case "x" is
        // appended until the id is free, giving "skywars_3x".
        String id = game.toLowerCase(Locale.ROOT) + "_" + (npcs.size() + 1);
        while (npcs.containsKey(id)) id += "x";
        GameMode mode = core.games().getRaw(game);
        Npc npc = new Npc(id, at.clone(), game.toLowerCase(Locale.ROOT), arena,
                mode == null ? game : core.games().displayName(mode));
        npcs.put(id, npc);
        save();
        spawn(npc);
        return id;
    }

    public boolean remove(String id) {
        Npc npc = npcs.remove(id);
        if (npc == null) return false;
        despawn(npc);
        save();
        return true;
    }

    public List<String> list() {
        List<String> out = new ArrayList<>();
        for (Npc npc : npcs.values()) {
            out.add(npc.id() + " - " + npc.game() + (npc.arena() == null ? "" : "/" + npc.arena())
                    + " @ " + npc.at().getWorld().getName() + " " + npc.at().getBlockX() + "," + npc.at().getBlockY() + "," + npc.at().getBlockZ());
        }
        return out;
    }

    public int count() {
        return npcs.size();
    }

    private void respawnAll() {
        for (Npc npc : npcs.values()) {
            despawn(npc);
            spawn(npc);
        }
    }

    private void spawn(Npc npc) {
        // NPCs whose world is not loaded are skipped without spawning anything.
        if (npc.at().getWorld() == null) return;
        GameMode mode = core.games().getRaw(npc.game());
        // The count of open matches is added to the name only when it is above zero.
        int open = core.matches().of(npc.game()).size();
        String line = "&b&l" + (npc.label() == null ? npc.game() : npc.label())
                + " &8| &f" + core.matches().playerCount(npc.game())
                + core.messages().string("hologram.npc.playing")
                + (open == 0 ? "" : " &8(&f" + open + core.messages().string("hologram.npc.matches") + "&8)");
        // Setup runs inside the spawn callback, so the stand is already configured and tagged when
        // it enters the world.
        ArmorStand stand = npc.at().getWorld().spawn(npc.at(), ArmorStand.class, e -> {
            e.setInvulnerable(true);
            e.setGravity(false);
            e.setSilent(true);
            e.setBasePlate(false);
            e.setArms(true);
            e.setPersistent(true);
            e.setCustomNameVisible(true);
            e.customName(Text.of(line));
            // handleClick splits this value at its first colon.
            e.getPersistentDataContainer().set(key, PersistentDataType.STRING,
                    npc.game() + (npc.arena() == null ? "" : ":" + npc.arena()));
        });
        // The helmet shows the mode's icon only when the game is registered.
        if (mode != null && stand.getEquipment() != null) {
            stand.getEquipment().setHelmet(new ItemStack(mode.icon()));
        }
    }

    private void despawn(Npc npc) {
        if (npc.at().getWorld() == null) return;
        // Removes tagged entities in this box that stand at this NPC's own location, so a
        // neighbouring NPC's stand is kept.
        for (Entity entity : npc.at().getWorld().getNearbyEntities(npc.at(), 1.5, 2.5, 1.5)) {
            // Positions are compared exactly as vectors, so yaw and pitch do not matter but even a
            // small drift in position leaves the stand in place.
            if (entity.getPersistentDataContainer().has(key, PersistentDataType.STRING)
                    && entity.getLocation().toVector().equals(npc.at().toVector())) entity.remove();
        }
    }

    /** True if the entity is one of our NPCs; then joins the player to its game (and arena, if set). */
    public boolean handleClick(Player player, Entity entity) {
        String target = entity.getPersistentDataContainer().get(key, PersistentDataType.STRING);
        // Untagged entities return false so the caller can treat the click as an ordinary one.
        if (target == null) return false;
        // The value splits at the first colon, so "skywars:arena2" gives game "skywars" and arena
        // "arena2".
        int colon = target.indexOf(':');
        String game = colon < 0 ? target : target.substring(0, colon);
        String arena = colon < 0 ? null : target.substring(colon + 1);
        // Joining completes asynchronously and only a failure is messaged. The method returns true
        // before the join result is known.
        core.matches().join(player, game, arena).thenAccept(result -> {
            if (!result.ok()) {
                core.messages().send(player, result.reasonKey(), result.placeholders());
            }
        });
        return true;
    }

    public void refresh() {
        // Rebuilding every stand is how the player and match counts in the names get updated.
        respawnAll();
    }

    /**
     * Only the entities are removed. The NPC records stay in memory and in the file.
     */
    public void stop() {
        for (Npc npc : npcs.values()) {
            despawn(npc);
        }
    }
}
