/*
 * Spawns entities from "namespace:id" strings, either through reflective spawners for installed
 * mob plugins or as a vanilla EntityType, and tags each one it spawns. The tag is an ownership
 * byte plus the id string, stored in the entity's persistent data container. start must run first:
 * it creates both keys and fills the namespace map, and until then tag does nothing, isOurs
 * answers false and idOf answers null. clear uses the ownership byte to remove every tagged entity
 * in a world, and prepare sets the name, glow, despawn and drop behaviour of an entity.
 */
package net.lorletix.games.integration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.util.Text;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.persistence.PersistentDataType;

public final class MobBridge {

    private final GamesCore core;

    public MobBridge(GamesCore core) {
        this.core = core;
    }

    /**
     * Keeps the plugin display name beside its spawner for log messages and the deduplicated
     * start-up line.
     */
    private record Source(String plugin, Spawner spawner) {}

    /**
     * Relies on the suite bridge having started, since register asks isPresent. If the feature
     * check fails, the keys stay null, so vanilla spawns still work but are never tagged.
     */
    public void start() {
        if (!core.license().feature("Custom content from other plugins (items, enchants, mobs and bosses)",
                core.license().limits().customContent())) return;

        sources.clear();
        ownedKey = new NamespacedKey(core.plugin(), "sg_mob");
        idKey = new NamespacedKey(core.plugin(), "sg_mob_id");

        register("mythicmobs", "MythicMobs", (id, at, level) -> {
            Class<?> bukkit = Class.forName("io.lumine.mythic.bukkit.MythicBukkit");
            Object instance = bukkit.getMethod("inst").invoke(null);
            Object helper = instance.getClass().getMethod("getAPIHelper").invoke(instance);
            Object spawned = helper.getClass().getMethod("spawnMythicMob", String.class, Location.class)
                    .invoke(helper, id, at);
            return spawned instanceof Entity e ? e : null;
        });
        // Short "mm:" alias for MythicMobs ids
        if (sources.containsKey("mythicmobs")) {
            // The alias shares the same Source object, so count() and available() include both
            // "mythicmobs" and "mm".
            sources.put("mm", sources.get("mythicmobs"));
        }

        register("elitemobs", "EliteMobs", (id, at, level) -> {
            Class<?> boss = Class.forName("com.magmaguy.elitemobs.mobconstructor.custombosses.CustomBossEntity");
            Object entity = boss.getMethod("createCustomBossEntity", String.class).invoke(null, id);
            if (entity == null) return null;
            // The living entity is read only after spawnAtLocation has run on the boss object.
            entity.getClass().getMethod("spawnAtLocation", Location.class).invoke(entity, at);
            Object living = entity.getClass().getMethod("getLivingEntity").invoke(entity);
            return living instanceof Entity e ? e : null;
        });

        if (!sources.isEmpty()) {
            List<String> names = new ArrayList<>();
            // Deduplicates by plugin name because the alias would otherwise list one plugin twice.
            // For example, the keys mythicmobs, mm and elitemobs produce two names.
            for (Source source : sources.values()) {
                if (!names.contains(source.plugin())) names.add(source.plugin());
            }
            core.log().info("Mob custom: " + String.join(", ", names) + ".");
        }
    }

    private void register(String namespace, String plugin, Spawner spawner) {
        if (!core.suite().isPresent(plugin)) return;
        sources.put(namespace, new Source(plugin, spawner));
    }

    public int count() {
        return sources.size();
    }

    public List<String> available() {
        return new ArrayList<>(sources.keySet());
    }

    /**
     * Returns null for a blank id, a missing location or a location without a world. Only a
     * successful spawn is tagged, and it is tagged with the id exactly as given, such as
     * "mm:Boss".
     */
    public Entity spawn(String id, Location at, int level) {
        if (id == null || id.isBlank() || at == null || at.getWorld() == null) return null;
        Entity spawned = spawnRaw(id, at, level);
        if (spawned == null) return null;
        tag(spawned, id);
        return spawned;
    }

    public Entity spawn(String id, Location at) {
        return spawn(id, at, 1);
    }

    /**
     * Examples: "minecraft:zombie" is reduced to "zombie" and spawned as vanilla; "zombie" has no
     * colon and goes straight to vanilla. ":zombie" has its colon at index 0, so valueOf receives
     * ":ZOMBIE", fails, and a warning is logged.
     */
    private Entity spawnRaw(String id, Location at, int level) {
        int colon = id.indexOf(':');
        if (colon > 0) {
            String namespace = id.substring(0, colon).toLowerCase(Locale.ROOT);
            String name = id.substring(colon + 1);
            if (namespace.equals("minecraft")) {
                // Because id is reassigned here, the vanilla warning shows the name without its
                // "minecraft:" prefix.
                id = name;
            } else {
                Source source = sources.get(namespace);
                if (source == null) {
                    core.log().warning("Mob '" + id + "': no installed plugin handles '" + namespace + "'.");
                    return null;
                }
                try {
                    Entity entity = source.spawner().spawn(name, at, level);
                    // A null from the spawner means the plugin does not know the id. It is logged,
                    // and null is returned.
                    if (entity == null) core.log().warning("Mob '" + id + "' not found in " + source.plugin() + ".");
                    return entity;
                } catch (Throwable failure) {
                    core.log().warning("Mob '" + id + "' not spawned by " + source.plugin() + ": "
                            + failure.getClass().getSimpleName());
                    return null;
                }
            }
        }
        try {
            // valueOf needs the exact enum constant, so trimming and uppercasing turn " zombie"
            // into "ZOMBIE".
            EntityType type = EntityType.valueOf(id.trim().toUpperCase(Locale.ROOT));
            return at.getWorld().spawnEntity(at, type);
        } catch (IllegalArgumentException e) {
            core.log().warning("Mob '" + id + "' is not a known entity.");
            return null;
        }
    }

    /**
     * Public so that entities spawned by other means can be marked too. The byte marks ownership,
     * and the id string is written only when one is given.
     */
    public void tag(Entity entity, String id) {
        if (entity == null || ownedKey == null) return;
        entity.getPersistentDataContainer().set(ownedKey, PersistentDataType.BYTE, (byte) 1);
        if (id != null) {
            entity.getPersistentDataContainer().set(idKey, PersistentDataType.STRING, id);
        }
    }

    /**
     * Tests only the byte key, so an entity tagged with a null id still counts as ours.
     */
    public boolean isOurs(Entity entity) {
        return entity != null && ownedKey != null
                && entity.getPersistentDataContainer().has(ownedKey, PersistentDataType.BYTE);
    }

    /**
     * Null when the entity was never tagged or was tagged without an id.
     */
    public String idOf(Entity entity) {
        if (entity == null || idKey == null) return null;
        return entity.getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
    }

    /**
     * Returns how many entities were removed. For example, three tagged mobs among forty entities
     * gives 3.
     */
    public int clear(World world) {
        if (world == null) return 0;
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (!isOurs(entity)) continue;
            entity.remove();
            removed++;
        }
        return removed;
    }

    /**
     * setPersistent(false) keeps the entity out of chunk saves, and setRemoveWhenFarAway(false)
     * stops despawning while it stays loaded. Drop chances of 0 keep equipment from dropping on
     * death. Glowing is always set, even to false, while a null or blank name leaves any existing
     * name untouched.
     */
    public void prepare(Entity entity, String displayName, boolean glowing) {
        if (entity == null) return;
        entity.setPersistent(false);
        if (displayName != null && !displayName.isBlank()) {
            entity.customName(Text.of(displayName));
            entity.setCustomNameVisible(true);
        }
        entity.setGlowing(glowing);
        if (entity instanceof LivingEntity living) {
            living.setRemoveWhenFarAway(false);
            if (living.getEquipment() != null) {
                living.getEquipment().setItemInMainHandDropChance(0f);
                living.getEquipment().setItemInOffHandDropChance(0f);
                living.getEquipment().setHelmetDropChance(0f);
                living.getEquipment().setChestplateDropChance(0f);
                living.getEquipment().setLeggingsDropChance(0f);
                living.getEquipment().setBootsDropChance(0f);
            }
        }
    }

    @FunctionalInterface
    private interface Spawner {
        Entity spawn(String id, Location at, int level) throws Throwable;
    }

    /**
     * Keyed by lowercase namespace, alias included.
     */
    private final Map<String, Source> sources = new LinkedHashMap<>();
    /**
     * Null until start passes the feature check; tag, isOurs and idOf test for that.
     */
    private NamespacedKey ownedKey;
    private NamespacedKey idKey;
}
