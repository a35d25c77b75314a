/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A world kept in memory: blocks set by position (elsewhere the terrain: nothing in a world with a
 * generator, flat ground otherwise), sign text and container inventories by position, entities,
 * game rules, border, spawn, time and weather. save() writes the blocks and sign text to
 * {@value #SAVE_FILE} in the world folder; a world made on a folder that has one reads it back.
 */
public class World implements WorldInfo {
    public enum Environment { NORMAL, NETHER, THE_END, CUSTOM }

    /** What a position nothing was set at holds. */
    private enum Terrain { VOID, FLAT, NORMAL }

    private static final int MIN_HEIGHT = -64;
    private static final int MAX_HEIGHT = 320;
    private static final String SAVE_FILE = "blocks.sg";
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final Server server;
    private final String name;
    private final File folder;
    private final ChunkGenerator generator;
    private Terrain terrain;
    private final Map<Long, BlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Component[][]> signs = new ConcurrentHashMap<>();
    private final Map<Long, Inventory> inventories = new ConcurrentHashMap<>();
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new ConcurrentHashMap<>();
    private final WorldBorder border = new WorldBorder();
    private Location spawn;
    private long time;
    private boolean storm;
    private boolean thundering;
    private boolean pvp = true;
    private boolean autoSave = true;
    private boolean keepSpawnInMemory = true;
    private Difficulty difficulty = Difficulty.NORMAL;
    private int viewDistance = 10;
    private int simulationDistance = 10;

    World(Server server, WorldCreator creator, File folder) {
        this.server = server;
        this.name = creator.name();
        this.folder = folder;
        this.generator = creator.generator();
        // World itself asks the generator only for a fixed spawn, and such a world holds air
        // wherever no block was set, while Paper fills chunks from the generator.
        this.terrain = generator != null ? Terrain.VOID : creator.type() == WorldType.FLAT ? Terrain.FLAT : Terrain.NORMAL;
        folder.mkdirs();
        load();
        if (spawn == null && generator != null) {
            Location fixed = generator.getFixedSpawnLocation(this, new Random(creator.seed()));
            if (fixed != null) spawn = new Location(this, fixed.getX(), fixed.getY(), fixed.getZ(), fixed.getYaw(), fixed.getPitch());
        }
        if (spawn == null) spawn = new Location(this, 0.5, getHighestBlockYAt(0, 0) + 1, 0.5);
    }

    // ---- identity ----

    public String getName() {
        return name;
    }

    public File getWorldFolder() {
        return folder;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    // ---- blocks ----

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    private Material terrainAt(int y) {
        if (terrain == Terrain.VOID || y < MIN_HEIGHT) return Material.AIR;
        if (y == MIN_HEIGHT) return Material.BEDROCK;
        // A normal world here is level ground: bedrock at -64, stone up to 59, dirt from 60 to 62,
        // grass at 63 and air above, not generated terrain as in Paper.
        int top = terrain == Terrain.FLAT ? MIN_HEIGHT + 3 : 63;
        if (y > top) return Material.AIR;
        if (y == top) return Material.GRASS_BLOCK;
        return y >= top - 3 ? Material.DIRT : Material.STONE;
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = blocks.get(key(x, y, z));
        return data != null ? data : terrainAt(y).createBlockData();
    }

    /** Sets a position; sign text and inventory there go when the material changes. */
    public void setBlockData(int x, int y, int z, BlockData data) {
        long key = key(x, y, z);
        if (getBlockData(x, y, z).getMaterial() != data.getMaterial()) {
            signs.remove(key);
            inventories.remove(key);
        }
        if (data.equals(terrainAt(y).createBlockData())) blocks.remove(key);
        else blocks.put(key, data);
    }

    /** Stand-in: the stored text of the sign at a position, [side][line] (kept while it is a sign). */
    public Component[][] signText(int x, int y, int z) {
        return signs.computeIfAbsent(key(x, y, z), k -> {
            Component[][] text = new Component[2][4];
            for (Component[] side : text) java.util.Arrays.fill(side, Component.empty());
            return text;
        });
    }

    /** Stand-in: the inventory of the container at a position, made by create on first use. */
    public Inventory blockInventory(int x, int y, int z, Supplier<Inventory> create) {
        return inventories.computeIfAbsent(key(x, y, z), k -> create.get());
    }

    /** The y of the highest block in the column that is not air (below the world when there is none). */
    public int getHighestBlockYAt(int x, int z) {
        int top = MIN_HEIGHT - 1;
        for (Map.Entry<Long, BlockData> entry : blocks.entrySet()) {
            long key = entry.getKey();
            if ((int) (key >> 38) != x || (int) (key << 26 >> 38) != z) continue;
            if (!entry.getValue().getMaterial().isAir()) top = Math.max(top, (int) (key << 52 >> 52));
        }
        for (int y = Math.min(MAX_HEIGHT, 63); y > top && y >= MIN_HEIGHT; y--) {
            if (!getBlockData(x, y, z).getMaterial().isAir()) return y;
        }
        return top;
    }

    public int getHighestBlockYAt(Location location) {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    /** Every chunk of a stand-in world is in memory. */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return true;
    }

    // ---- entities ----

    /** Players in this world and the entities placed here that are still valid. */
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entities)
            if (entity.isValid() && entity.getWorld() == this) out.add(entity);
        out.addAll(getPlayers());
        return out;
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity entity : getEntities())
            if (type.isInstance(entity)) out.add(type.cast(entity));
        return out;
    }

    /** Entities whose position is within the given distances of the location on each axis. */
    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : getEntities()) {
            Location l = entity.getLocation();
            if (Math.abs(l.getX() - at.getX()) <= dx && Math.abs(l.getY() - at.getY()) <= dy
                    && Math.abs(l.getZ() - at.getZ()) <= dz) out.add(entity);
        }
        return out;
    }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player player : server.getOnlinePlayers())
            if (player.getWorld() == this) out.add(player);
        return out;
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) {
        return spawn(at, type, null);
    }

    /** Makes the entity of that class, places it, runs the function on it, then adds it to the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> function) {
        EntityType kind = null;
        for (EntityType candidate : EntityType.values()) {
            if (candidate.getEntityClass() != type) continue;
            if (kind != null) throw new IllegalArgumentException("Cannot spawn an entity of " + type.getSimpleName());
            kind = candidate;
        }
        if (kind == null) throw new IllegalArgumentException("Cannot spawn an entity of " + type.getSimpleName());
        T entity = type.cast(kind.create());
        entity.teleport(here(at));
        if (function != null) function.accept(entity);
        add(entity);
        return entity;
    }

    public Entity spawnEntity(Location at, EntityType type) {
        Entity entity = type.create();
        entity.teleport(here(at));
        add(entity);
        return entity;
    }

    public Item dropItem(Location at, ItemStack item) {
        return spawn(at, Item.class, entity -> entity.setItemStack(item.clone()));
    }

    /** Drops with a small random offset, as a block does when it breaks. */
    public Item dropItemNaturally(Location at, ItemStack item) {
        Random random = new Random();
        return dropItem(at.clone().add(random.nextDouble() * 0.5 - 0.25, random.nextDouble() * 0.5 - 0.25,
                random.nextDouble() * 0.5 - 0.25), item);
    }

    /** A bolt that deals 5 damage to living entities within 3 blocks. */
    public Entity strikeLightning(Location at) {
        Entity bolt = strikeLightningEffect(at);
        // Damage is the only effect of the strike here; on the server a strike also sets entities
        // and nearby blocks on fire.
        for (Entity entity : getNearbyEntities(at, 3, 3, 3))
            if (entity instanceof LivingEntity living) living.damage(5, bolt);
        return bolt;
    }

    /** A bolt that only shows (it is gone again at once). */
    public Entity strikeLightningEffect(Location at) {
        Entity bolt = spawnEntity(at, EntityType.LIGHTNING_BOLT);
        // On the server a bolt entity lasts a few ticks; here it is already invalid when it is
        // returned.
        bolt.remove();
        return bolt;
    }

    public boolean createExplosion(Location at, float power) {
        return createExplosion(at, power, false, true);
    }

    /**
     * Breaks the blocks within power blocks (not bedrock, obsidian, barrier, end portal frame) when
     * breakBlocks, and hurts living entities within twice the power, less with distance.
     */
    public boolean createExplosion(Location at, float power, boolean setFire, boolean breakBlocks) {
        // setFire is ignored here, blocks turn to air in a plain sphere with no drops and no blast
        // resistance, and the result is always true; Paper can start fires, drop items and return
        // false for a cancelled explosion.
        int r = (int) Math.ceil(power);
        if (breakBlocks) {
            for (int x = -r; x <= r; x++)
                for (int y = -r; y <= r; y++)
                    for (int z = -r; z <= r; z++) {
                        if (x * x + y * y + z * z > power * power) continue;
                        Block block = getBlockAt(at.getBlockX() + x, at.getBlockY() + y, at.getBlockZ() + z);
                        switch (block.getType()) {
                            case BEDROCK, OBSIDIAN, BARRIER, END_PORTAL_FRAME -> { }
                            default -> block.setType(Material.AIR);
                        }
                    }
        }
        double reach = power * 2.0;
        for (Entity entity : getNearbyEntities(at, reach, reach, reach)) {
            if (!(entity instanceof LivingEntity living)) continue;
            double distance = Math.sqrt(entity.getLocation().distanceSquared(at));
            if (distance > reach) continue;
            double impact = 1.0 - distance / reach;
            // Every entity within reach counts as fully exposed here; vanilla also scales the
            // impact by how much of the entity the blast can see past blocks.
            living.damage((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
        }
        return true;
    }

    private Location here(Location at) {
        return new Location(this, at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch());
    }

    private void add(Entity entity) {
        entities.add(entity);
        Location l = entity.getLocation();
        // Each spawn is printed through Server.print, which Paper does not do.
        server.print(String.format(Locale.ROOT, "[entity %d] %s at %s %.1f %.1f %.1f", entity.getEntityId(),
                entity.getType(), name, l.getX(), l.getY(), l.getZ()));
    }

    // ---- effects ----

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        for (Player player : getPlayers()) player.playSound(at, sound, volume, pitch);
    }

    public void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
                              double offsetZ, double extra) {
        spawnParticle(particle, at, count, offsetX, offsetY, offsetZ, extra, null);
    }

    /** Particles are not shown by the stand-in; DUST needs its DustOptions, as on the server. */
    public <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY,
                                  double offsetZ, double extra, T data) {
        if (particle == Particle.DUST && !(data instanceof Particle.DustOptions))
            throw new IllegalArgumentException("DUST needs Particle.DustOptions");
    }

    // ---- settings ----

    public WorldBorder getWorldBorder() {
        return border;
    }

    public Location getSpawnLocation() {
        return spawn.clone();
    }

    public boolean setSpawnLocation(int x, int y, int z) {
        spawn = new Location(this, x, y, z);
        return true;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = Math.floorMod(time, 24000L);
    }

    public void setStorm(boolean storm) {
        this.storm = storm;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public boolean getPVP() {
        return pvp;
    }

    public void setPVP(boolean pvp) {
        this.pvp = pvp;
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    public <T> T getGameRuleValue(GameRule<T> rule) {
        Object value = gameRules.get(rule);
        return value != null ? rule.getType().cast(value) : rule.defaultValue();
    }

    public void setAutoSave(boolean autoSave) {
        // Only stored: nothing here saves the world on its own, whereas Paper saves worlds
        // periodically while auto-save is on.
        this.autoSave = autoSave;
    }

    public void setKeepSpawnInMemory(boolean keep) {
        this.keepSpawnInMemory = keep;
    }

    public void setViewDistance(int distance) {
        this.viewDistance = distance;
    }

    public void setSimulationDistance(int distance) {
        this.simulationDistance = distance;
    }

    // ---- ticking, saving ----

    /** One server tick: the clock runs (doDaylightCycle), entities and players in the world tick. */
    void tick() {
        if (getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)) time = (time + 1) % 24000L;
        entities.removeIf(entity -> !entity.isValid() || entity.getWorld() != this);
        for (Entity entity : getEntities()) entity.tick();
    }

    /** Writes terrain kind, spawn, set blocks and sign text to the world folder. */
    public void save() {
        List<String> out = new ArrayList<>();
        out.add("terrain " + terrain);
        out.add(String.format(Locale.ROOT, "spawn %s %s %s %s %s", spawn.getX(), spawn.getY(), spawn.getZ(),
                spawn.getYaw(), spawn.getPitch()));
        for (Map.Entry<Long, BlockData> entry : blocks.entrySet())
            out.add("block " + position(entry.getKey()) + " " + entry.getValue().getAsString());
        for (Map.Entry<Long, Component[][]> entry : signs.entrySet())
            for (int side = 0; side < 2; side++)
                for (int line = 0; line < 4; line++)
                    out.add("sign " + position(entry.getKey()) + " " + side + " " + line + " "
                            + LEGACY.serialize(entry.getValue()[side][line]));
        try {
            folder.mkdirs();
            // Everything goes to this one text file, not to the region and level files a Paper
            // world folder holds.
            Files.write(new File(folder, SAVE_FILE).toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            server.print("[WARNING] Could not save world " + name + ": " + e.getMessage());
        }
    }

    private static String position(long key) {
        return (int) (key >> 38) + " " + (int) (key << 52 >> 52) + " " + (int) (key << 26 >> 38);
    }

    private void load() {
        File file = new File(folder, SAVE_FILE);
        if (!file.isFile()) return;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] p = line.split(" ", 7);
                switch (p[0]) {
                    case "terrain" -> terrain = Terrain.valueOf(p[1]);
                    case "spawn" -> spawn = new Location(this, Double.parseDouble(p[1]), Double.parseDouble(p[2]),
                            Double.parseDouble(p[3]), Float.parseFloat(p[4]), Float.parseFloat(p[5]));
                    case "block" -> blocks.put(key(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])),
                            Bukkit.createBlockData(p[4]));
                    case "sign" -> signText(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]))
                            [Integer.parseInt(p[4])][Integer.parseInt(p[5])] = LEGACY.deserialize(p.length > 6 ? p[6] : "");
                    default -> { }
                }
            }
        } catch (IOException | RuntimeException e) {
            server.print("[WARNING] Could not read world " + name + ": " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }
}
