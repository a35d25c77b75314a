/* Stand-in of the Paper server (Paper cannot be had here): the host that loads, runs and drives the plug-in. */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.Vault;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Egg;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * The stand-in host: boots a server with the stand-in PlaceholderAPI and Vault, loads the plug-in
 * from its plugin.yml (a jar, or the classpath in tests), enables it, then any further plug-in jars
 * the same way, and runs the console grammar (see README). {@link #main} ticks 20 times a second
 * and reads console lines from standard input.
 */
public final class StandIn {
    private final Server server = new Server();
    private final File root;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private JavaPlugin plugin;
    private boolean stopped;

    private StandIn(File root) {
        this.root = root;
        Bukkit.setServer(server);
        server.setWorldContainer(root);
        // -Dstandin.without=Vault (names, comma-separated) leaves a built-in plug-in out, as if not installed.
        List<String> without = List.of(System.getProperty("standin.without", "").split(","));
        if (!without.contains("PlaceholderAPI")) start(new PlaceholderAPIPlugin(), "PlaceholderAPI", "2.11");
        if (!without.contains("Vault")) start(new Vault(), "Vault", "1.7");
    }

    /**
     * Boots a server in {@code root} and enables, in the order given, the plug-ins whose plugin.yml
     * the loaders hold; the first one is {@link #plugin()}.
     */
    public static StandIn boot(File root, ClassLoader... loaders) throws Exception {
        StandIn host = new StandIn(root);
        for (ClassLoader loader : loaders) {
            JavaPlugin main = host.load(loader);
            if (host.plugin == null) host.plugin = main;
        }
        return host;
    }

    /** Enables the plug-in of the loader's own plugin.yml (a jar's, not that of the loader it is chained to). */
    private JavaPlugin load(ClassLoader loader) throws Exception {
        YamlConfiguration description = new YamlConfiguration();
        URL file = loader instanceof URLClassLoader jar ? jar.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (file == null) throw new IllegalArgumentException("no plugin.yml");
        try (InputStream in = file.openStream()) {
            description.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        ConfigurationSection permissions = description.getConfigurationSection("permissions");
        if (permissions != null) {
            // Nodes hold dots, which the section reads as nesting: a node is each path with a "default".
            for (String path : permissions.getKeys(true)) {
                if (!path.endsWith(".default")) continue;
                String node = path.substring(0, path.length() - ".default".length());
                ConfigurationSection children = permissions.getConfigurationSection(node + ".children");
                Map<String, Boolean> kids = new LinkedHashMap<>();
                if (children != null) for (String child : children.getKeys(true)) {
                    if (!children.isConfigurationSection(child)) kids.put(child, children.getBoolean(child));
                }
                server.getPluginManager().addPermission(node, permissions.getString(node + ".default", "op"), kids);
            }
        }
        JavaPlugin main = (JavaPlugin) Class.forName(description.getString("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        start(main, description.getString("name"), description.getString("version"));
        main.getLifecycleManager().fire(LifecycleEvents.COMMANDS, new ReloadableRegistrarEvent<>(server.getCommands()));
        return main;
    }

    private JavaPlugin start(JavaPlugin instance, String name, String version) {
        instance.init(server, name, version, new File(root, "plugins/" + name));
        server.getPluginManager().addPlugin(instance);
        plugins.add(instance);
        instance.setEnabled(true);
        return instance;
    }

    /**
     * java -jar stubs.jar <plugin.jar> [server folder [other plugin.jar ...]]: the other plug-ins are
     * enabled after the first, in that order; ticks 20 times a second, reads the console.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar shadowgames-stubs.jar <plugin.jar> [server folder [other plugin.jar ...]]");
            System.exit(2);
        }
        File root = new File(args.length > 1 ? args[1] : "run");
        root.mkdirs();
        // Each jar's loader is chained to the one before, so a later plug-in sees the classes of the earlier ones.
        List<ClassLoader> loaders = new ArrayList<>();
        ClassLoader parent = StandIn.class.getClassLoader();
        for (int n = 0; n < args.length; n += n == 0 ? 2 : 1) {
            parent = new URLClassLoader(new URL[] {new File(args[n]).toURI().toURL()}, parent);
            loaders.add(parent);
        }
        StandIn host = boot(root, loaders.toArray(ClassLoader[]::new));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception ignored) {
                // end of input
            }
            input.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!host.stopped) {
            String line = input.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                host.run(line);
                continue;
            }
            host.tick(1);
            next += 50_000_000L;
        }
        System.exit(0);
    }

    public Server server() {
        return server;
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    public boolean stopped() {
        return stopped;
    }

    /** The player of that name, made (offline) on first use. */
    public Player player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(name));
    }

    /** Advances n ticks now; deaths are settled after each. */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            server.tick();
            // Deaths are found by checking health after each tick and after each console line, so
            // health can sit at zero in between, whereas Paper kills the entity as the damage is
            // dealt.
            settleDeaths();
        }
    }

    /** Runs one console line; errors are printed, never thrown. */
    public void run(String line) {
        // A trailing space is kept: "@p tab sg xp " completes the next argument.
        line = line.stripLeading();
        if (line.isBlank() || line.startsWith("#")) return;
        server.print("> " + line);
        try {
            if (line.startsWith("@")) {
                int space = line.indexOf(' ');
                act(player(line.substring(1, space < 0 ? line.length() : space)), space < 0 ? "" : line.substring(space + 1).stripLeading());
            } else {
                console(line);
            }
            settleDeaths();
        } catch (Exception e) {
            server.print("[error] " + e);
        }
    }

    private void console(String line) {
        String[] a = line.split(" +");
        switch (a[0]) {
            case "op", "deop" -> player(a[1]).setOp(a[0].equals("op"));
            case "perm" -> player(a[1]).addAttachment(plugin).setPermission(a[2], a.length < 4 || Boolean.parseBoolean(a[3]));
            case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "block" -> {
                Block block = world(a[1]).getBlockAt(i(a[2]), i(a[3]), i(a[4]));
                if (a.length > 5) block.setType(Material.valueOf(a[5].toUpperCase(Locale.ROOT)));
                server.print("[block] " + block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " "
                        + block.getZ() + " " + block.getType());
            }
            case "fill" -> {
                World world = world(a[1]);
                Material type = Material.valueOf(a[8].toUpperCase(Locale.ROOT));
                for (int x = Math.min(i(a[2]), i(a[5])); x <= Math.max(i(a[2]), i(a[5])); x++)
                    for (int y = Math.min(i(a[3]), i(a[6])); y <= Math.max(i(a[3]), i(a[6])); y++)
                        for (int z = Math.min(i(a[4]), i(a[7])); z <= Math.max(i(a[4]), i(a[7])); z++)
                            world.getBlockAt(x, y, z).setType(type);
            }
            case "papi" -> server.print("[papi] " + PlaceholderAPI.setPlaceholders(player(a[1]), line.split(" +", 3)[2]));
            case "stop" -> stop();
            default -> {
                if (!server.dispatchCommand(server.getConsoleSender(), line)) server.print("Unknown command: " + a[0]);
            }
        }
    }

    private void act(Player p, String line) {
        String[] a = line.split(" +");
        switch (a[0]) {
            case "join" -> {
                if (p.isOnline()) return;
                server.addPlayer(p);
                server.getPluginManager().callEvent(new PlayerJoinEvent(p));
            }
            case "quit" -> {
                if (!p.isOnline()) return;
                server.getPluginManager().callEvent(new PlayerQuitEvent(p));
                p.closeInventory();
                server.removePlayer(p);
            }
            case "tab" -> server.print("[tab " + p.getName() + "] "
                    + String.join(", ", server.getCommands().suggest(p, line.substring(4).replaceFirst("^/", ""))));
            case "move" -> {
                Location to = new Location(p.getWorld(), d(a[1]), d(a[2]), d(a[3]), p.getLocation().getYaw(), p.getLocation().getPitch());
                PlayerMoveEvent move = new PlayerMoveEvent(p, p.getLocation(), to);
                server.getPluginManager().callEvent(move);
                if (!move.isCancelled()) p.teleport(move.getTo());
            }
            case "tp" -> p.teleport(new Location(world(a[1]), d(a[2]), d(a[3]), d(a[4])));
            case "give" -> p.getInventory().addItem(new ItemStack(Material.valueOf(a[1].toUpperCase(Locale.ROOT)),
                    a.length > 2 ? Integer.parseInt(a[2]) : 1));
            case "hold" -> p.getInventory().setHeldItemSlot(Integer.parseInt(a[1]));
            case "sneak" -> {
                p.setSneaking(a.length < 2 || a[1].equals("on"));
                server.getPluginManager().callEvent(new PlayerToggleSneakEvent(p, p.isSneaking()));
            }
            case "inv" -> {
                server.print("[inv " + p.getName() + "] " + p.getGameMode() + " health " + p.getHealth() + " at "
                        + p.getWorld().getName() + " " + p.getLocation().getBlockX() + " " + p.getLocation().getBlockY()
                        + " " + p.getLocation().getBlockZ());
                slots(p.getInventory());
            }
            case "right", "left" -> interact(p, a);
            case "break" -> {
                // The block just turns to air, and no items drop and no held tool wears down, as
                // they would for a survival player on Paper.
                Block block = p.getWorld().getBlockAt(i(a[1]), i(a[2]), i(a[3]));
                BlockBreakEvent event = new BlockBreakEvent(block, p);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) block.setType(Material.AIR);
            }
            case "place" -> {
                Block block = p.getWorld().getBlockAt(i(a[1]), i(a[2]), i(a[3]));
                BlockData before = block.getBlockData();
                // The block is set whatever the player holds, and no item is taken from the
                // inventory, which Paper does for a survival player.
                block.setType(Material.valueOf(a[4].toUpperCase(Locale.ROOT)));
                BlockPlaceEvent event = new BlockPlaceEvent(block, p);
                server.getPluginManager().callEvent(event);
                if (event.isCancelled()) block.setBlockData(before);
            }
            // The damage is the number typed, or 1 if none, whatever is held, whereas on Paper a
            // melee hit's damage comes from the held item, the attack cooldown and effects.
            case "hit" -> damage(p, target(a[1]), a.length > 2 ? d(a[2]) : 1, DamageCause.ENTITY_ATTACK);
            case "shoot" -> shoot(p, a);
            case "entity" -> {
                Entity target = target(a[1]);
                server.getPluginManager().callEvent(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
            }
            case "sign" -> {
                Block block = p.getWorld().getBlockAt(i(a[1]), i(a[2]), i(a[3]));
                if (!block.getType().name().endsWith("SIGN")) block.setType(Material.OAK_SIGN);
                String[] text = line.split(" +", 5)[4].split("\\|", -1);
                List<Component> lines = new ArrayList<>();
                for (int n = 0; n < 4; n++) lines.add(Component.text(n < text.length ? text[n] : ""));
                SignChangeEvent event = new SignChangeEvent(block, p, lines);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled() && block.getState() instanceof Sign sign) {
                    for (int n = 0; n < 4; n++) sign.getSide(Side.FRONT).line(n, event.line(n));
                    sign.update(true, false);
                }
            }
            case "click" -> click(p, Integer.parseInt(a[1]), a.length > 2 ? a[2] : "left");
            case "close" -> p.closeInventory();
            default -> {
                if (!a[0].startsWith("/")) throw new IllegalArgumentException("unknown action " + a[0]);
                if (!p.isOnline()) throw new IllegalStateException(p.getName() + " is not online");
                if (!server.dispatchCommand(p, line.substring(1))) p.sendMessage("Unknown command. Type \"/help\" for help.");
            }
        }
    }

    private void interact(Player p, String[] a) {
        boolean right = a[0].equals("right");
        Block block = a.length > 3 ? p.getWorld().getBlockAt(i(a[1]), i(a[2]), i(a[3])) : null;
        Action action = block == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        ItemStack held = p.getInventory().getItemInMainHand();
        PlayerInteractEvent event = new PlayerInteractEvent(p, action, held.getType().isAir() ? null : held, block,
                BlockFace.UP, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (right && block != null && !event.isCancelled() && block.getState() instanceof Container container) {
            p.openInventory(container.getInventory());
        }
    }

    /** A click in the open inventory; when nothing cancels it, a top slot's item moves to the player. */
    private void click(Player p, int slot, String kind) {
        Inventory top = p.getOpenInventory();
        if (top == null) throw new IllegalStateException(p.getName() + " has no open inventory");
        ClickType type = switch (kind) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> ClickType.LEFT;
        };
        InventoryClickEvent event = new InventoryClickEvent(p, top, top, slot, type);
        server.getPluginManager().callEvent(event);
        // Any click kind that is not cancelled moves the whole stack straight into the player's
        // inventory, as only a shift-click does on Paper, and no item is ever held on the cursor.
        ItemStack item = top.getItem(slot);
        if (!event.isCancelled() && item != null && !item.getType().isAir() && p.getOpenInventory() == top) {
            top.setItem(slot, null);
            p.getInventory().addItem(item);
        }
    }

    private void shoot(Player p, String[] a) {
        Material held = p.getInventory().getItemInMainHand().getType();
        Class<? extends Projectile> kind = held == Material.SNOWBALL ? Snowball.class : held == Material.EGG ? Egg.class : Arrow.class;
        Entity target = a.length == 2 ? target(a[1]) : null;
        Location at = target != null ? target.getLocation() : new Location(p.getWorld(), i(a[1]) + 0.5, i(a[2]) + 1.0, i(a[3]) + 0.5);
        Vector direction = at.toVector().subtract(p.getEyeLocation().toVector()).normalize();
        // The projectile does not fly: it is launched, moved onto the target and hits at once, and
        // an arrow always deals 6 and a snowball or egg 0, whereas on Paper it travels and an
        // arrow's damage grows with its speed.
        Projectile projectile = p.launchProjectile(kind, direction.multiply(2));
        if (projectile.isDead()) return;
        projectile.teleport(at);
        Block block = target == null ? p.getWorld().getBlockAt(i(a[1]), i(a[2]), i(a[3])) : null;
        server.getPluginManager().callEvent(new ProjectileHitEvent(projectile, target, block, target == null ? BlockFace.UP : null));
        if (target != null) damage(projectile, target, kind == Arrow.class ? 6 : 0, DamageCause.PROJECTILE);
        projectile.remove();
    }

    private void damage(Entity attacker, Entity victim, double amount, DamageCause cause) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(attacker, victim, cause, amount);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || !(victim instanceof LivingEntity living) || living.isDead()) return;
        Entity source = attacker instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter ? shooter : attacker;
        living.damage(event.getFinalDamage(), source);
    }

    /** Fires the death events for players and mobs whose health has run out, then respawns players. */
    private void settleDeaths() {
        for (Player p : new ArrayList<>(server.getOnlinePlayers())) {
            if (p.getHealth() > 0) continue;
            List<ItemStack> drops = new ArrayList<>();
            for (ItemStack item : p.getInventory().getContents()) if (item != null && !item.getType().isAir()) drops.add(item);
            PlayerDeathEvent death = new PlayerDeathEvent(p, drops, Component.text(p.getName() + " died"));
            server.getPluginManager().callEvent(death);
            if (death.deathMessage() != null) server.print("[death] " + death.deathMessage());
            // A player still at zero health comes back at once with full health at the world
            // spawn, with no PlayerRespawnEvent, whereas Paper leaves the player dead until the
            // respawn screen is answered and fires that event then.
            if (p.getHealth() <= 0) {
                p.setHealth(p.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue());
                p.teleport(p.getWorld().getSpawnLocation());
            }
        }
        for (World world : server.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof LivingEntity living && !(entity instanceof Player) && living.getHealth() <= 0 && entity.isValid()) {
                    // Mobs die with an empty drop list, whereas Paper hands the event their loot.
                    server.getPluginManager().callEvent(new EntityDeathEvent(living, new ArrayList<>()));
                    entity.remove();
                }
            }
        }
    }

    /** Disables the plug-ins, newest first, and ends the run. */
    public void stop() {
        if (stopped) return;
        for (int n = plugins.size() - 1; n >= 0; n--) plugins.get(n).setEnabled(false);
        stopped = true;
        server.print("[stand-in] stopped");
    }

    private void slots(Inventory inventory) {
        ItemStack[] contents = inventory.getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item != null && !item.getType().isAir()) server.print("  " + slot + ": " + item.getType() + " x" + item.getAmount());
        }
    }

    private Entity target(String name) {
        if (name.chars().allMatch(Character::isDigit)) {
            int id = Integer.parseInt(name);
            for (World world : server.getWorlds())
                for (Entity entity : world.getEntities()) if (entity.getEntityId() == id) return entity;
            throw new IllegalArgumentException("no entity " + id);
        }
        return player(name);
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    private static int i(String s) {
        return (int) Math.floor(Double.parseDouble(s));
    }

    private static double d(String s) {
        return Double.parseDouble(s);
    }
}
