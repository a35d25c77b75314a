/*
 * Builds one instance of every plugin service and exposes each through an accessor, so services
 * reach one another through a single shared object. The constructor creates everything eagerly in
 * a fixed order and hands most services this object while it is still under construction. The
 * database is the exception: it is assigned later through a setter and may stay absent. Two
 * concurrent maps let other code register per-player placeholder functions and named effect
 * handlers at runtime. A long field records how many milliseconds enabling took.
 */
package net.lorletix.games;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;

import net.lorletix.games.arena.ArenaManager;
import net.lorletix.games.arena.importer.ImportService;
import net.lorletix.games.arena.schematic.SchematicService;
import net.lorletix.games.arena.setup.SetupService;
import net.lorletix.games.arena.world.WorldService;
import net.lorletix.games.core.command.CommandRegistry;
import net.lorletix.games.core.config.ConfigService;
import net.lorletix.games.core.diag.ErrorReporter;
import net.lorletix.games.core.diag.Profiler;
import net.lorletix.games.core.gui.MenuManager;
import net.lorletix.games.core.music.MusicService;
import net.lorletix.games.core.storage.Database;
import net.lorletix.games.core.task.Scheduler;
import net.lorletix.games.core.text.MessageService;
import net.lorletix.games.game.GameRegistry;
import net.lorletix.games.game.MatchManager;
import net.lorletix.games.game.achievement.AchievementService;
import net.lorletix.games.game.cosmetic.CosmeticService;
import net.lorletix.games.game.hud.HudService;
import net.lorletix.games.game.kit.KitService;
import net.lorletix.games.game.party.PartyService;
import net.lorletix.games.game.queue.QueueService;
import net.lorletix.games.game.ranked.RankedService;
import net.lorletix.games.game.reward.RewardService;
import net.lorletix.games.game.shop.ShopService;
import net.lorletix.games.game.spectator.SpectatorService;
import net.lorletix.games.game.stats.ProfileService;
import net.lorletix.games.game.stats.StatsService;
import net.lorletix.games.game.tournament.TournamentService;
import net.lorletix.games.integration.EconomyBridge;
import net.lorletix.games.integration.EnchantBridge;
import net.lorletix.games.integration.HologramBridge;
import net.lorletix.games.integration.ItemBridge;
import net.lorletix.games.integration.MobBridge;
import net.lorletix.games.integration.SuiteBridge;
import net.lorletix.games.license.LicenseService;
import net.lorletix.games.lobby.LeaderboardHolograms;
import net.lorletix.games.lobby.LobbyNpcs;
import net.lorletix.games.lobby.LobbyParkour;
import net.lorletix.games.lobby.LobbyService;
import net.lorletix.games.network.NetworkService;
import net.lorletix.games.network.ProxyBridge;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Grafo centrale dei servizi del plugin. */
@SuppressWarnings("unused")
public final class GamesCore {

    /**
     * Owning plugin, also returned typed as a plain Plugin by bukkit(); log() takes its logger
     * from it.
     */
    private final ShadowGamesPlugin plugin;

    private final ConfigService configs;
    private final MessageService messages;
    private final Scheduler scheduler;
    private final CommandRegistry commands;
    private final MenuManager menus;
    private final MusicService music;
    private final LicenseService license;
    private final ErrorReporter errors;
    private final Profiler profiler;

    /**
     * Not final and not set by the constructor, so it stays null until database(Database) is
     * called. It remains null if storage could not be opened, which hasStorage() reports.
     */
    private Database database;

    private final SchematicService schematics;
    private final WorldService worlds;
    private final ArenaManager arenas;
    private final SetupService setup;
    private final ImportService imports;
    private final GameRegistry games;
    private final MatchManager matches;
    private final KitService kits;
    private final CosmeticService cosmetics;
    private final RankedService ranked;
    private final AchievementService achievements;
    private final TournamentService tournaments;
    private final ShopService shops;
    private final StatsService stats;
    private final ProfileService profiles;
    private final RewardService rewards;
    private final QueueService queues;
    private final PartyService parties;
    private final SpectatorService spectators;
    private final HudService hud;
    private final LobbyService lobby;
    private final LeaderboardHolograms boards;
    private final LobbyNpcs npcs;
    private final LobbyParkour parkour;
    private final SuiteBridge suite;
    private final EconomyBridge economy;
    private final HologramBridge holograms;
    private final ItemBridge items;
    private final EnchantBridge enchants;
    private final MobBridge mobs;
    private final NetworkService network;
    private final ProxyBridge proxy;

    /**
     * Keyed by placeholder name, each function computing the text for one player.
     * ConcurrentHashMap allows registration from any thread but rejects null keys and null values.
     */
    private final Map<String, Function<Player, String>> customPlaceholders = new ConcurrentHashMap<>();
    /**
     * Named effect handlers, with the same thread and null rules as the placeholder map.
     */
    private final Map<String, EffectHandler> customEffects = new ConcurrentHashMap<>();

    /**
     * Zero until startupMillis(long) stores the measured enable time.
     */
    private long startupMillis;

    /**
     * Order matters here. Each service given this receives a core whose later fields are still
     * null, so its constructor must not call accessors of services created after it. Fields passed
     * directly, such as configs to MessageService and scheduler to MenuManager, are assigned
     * before the services that take them.
     */
    public GamesCore(ShadowGamesPlugin plugin) {
        this.plugin = plugin;
        license = new LicenseService(this);
        errors = new ErrorReporter(plugin);
        profiler = new Profiler();
        scheduler = new Scheduler(plugin);
        configs = new ConfigService(plugin);
        messages = new MessageService(plugin, configs);
        commands = new CommandRegistry();
        menus = new MenuManager(scheduler);
        music = new MusicService(this);
        schematics = new SchematicService(this);
        worlds = new WorldService(this);
        arenas = new ArenaManager(this);
        setup = new SetupService(this);
        imports = new ImportService(this);
        games = new GameRegistry(this);
        matches = new MatchManager(this);
        kits = new KitService(this);
        cosmetics = new CosmeticService(this);
        ranked = new RankedService(this);
        achievements = new AchievementService(this);
        tournaments = new TournamentService(this);
        shops = new ShopService(this);
        stats = new StatsService(this);
        profiles = new ProfileService(this);
        rewards = new RewardService(this);
        queues = new QueueService(this);
        parties = new PartyService(this);
        spectators = new SpectatorService(this);
        hud = new HudService(this);
        lobby = new LobbyService(this);
        boards = new LeaderboardHolograms(this);
        npcs = new LobbyNpcs(this);
        parkour = new LobbyParkour(this);
        // The integration bridges are only constructed here; their start() calls come later, from
        // the plugin's enable sequence.
        suite = new SuiteBridge(this);
        economy = new EconomyBridge(this);
        holograms = new HologramBridge(this);
        items = new ItemBridge(this);
        enchants = new EnchantBridge(this);
        mobs = new MobBridge(this);
        network = new NetworkService(this);
        proxy = new ProxyBridge(this);
    }

    public ShadowGamesPlugin plugin() {
        return plugin;
    }

    /**
     * Same object as plugin(), typed as the platform interface for callers that only need a
     * Plugin.
     */
    public Plugin bukkit() {
        return plugin;
    }

    public ConfigService configs() {
        return configs;
    }

    public MessageService messages() {
        return messages;
    }

    public Scheduler scheduler() {
        return scheduler;
    }

    public CommandRegistry commands() {
        return commands;
    }

    public MenuManager menus() {
        return menus;
    }

    public MusicService music() {
        return music;
    }

    public LicenseService license() {
        return license;
    }

    public ErrorReporter errors() {
        return errors;
    }

    public Profiler profiler() {
        return profiler;
    }

    /**
     * May return null, so check hasStorage() before using the result.
     */
    public Database db() {
        return database;
    }

    /**
     * Replaces any database already stored; passing null makes hasStorage() false again.
     */
    public void database(Database value) {
        this.database = value;
    }

    public boolean hasStorage() {
        return database != null;
    }

    public SchematicService schematics() {
        return schematics;
    }

    public WorldService worlds() {
        return worlds;
    }

    public ArenaManager arenas() {
        return arenas;
    }

    public SetupService setup() {
        return setup;
    }

    public ImportService imports() {
        return imports;
    }

    public GameRegistry games() {
        return games;
    }

    public MatchManager matches() {
        return matches;
    }

    public KitService kits() {
        return kits;
    }

    public CosmeticService cosmetics() {
        return cosmetics;
    }

    public RankedService ranked() {
        return ranked;
    }

    public AchievementService achievements() {
        return achievements;
    }

    public TournamentService tournaments() {
        return tournaments;
    }

    public ShopService shops() {
        return shops;
    }

    public StatsService stats() {
        return stats;
    }

    public ProfileService profiles() {
        return profiles;
    }

    public RewardService rewards() {
        return rewards;
    }

    public QueueService queues() {
        return queues;
    }

    public PartyService parties() {
        return parties;
    }

    public SpectatorService spectators() {
        return spectators;
    }

    public HudService hud() {
        return hud;
    }

    public LobbyService lobby() {
        return lobby;
    }

    public LeaderboardHolograms boards() {
        return boards;
    }

    public LobbyNpcs npcs() {
        return npcs;
    }

    public LobbyParkour parkour() {
        return parkour;
    }

    public SuiteBridge suite() {
        return suite;
    }

    public EconomyBridge economy() {
        return economy;
    }

    public HologramBridge holograms() {
        return holograms;
    }

    public ItemBridge items() {
        return items;
    }

    public EnchantBridge enchants() {
        return enchants;
    }

    public MobBridge mobs() {
        return mobs;
    }

    public NetworkService network() {
        return network;
    }

    public ProxyBridge proxy() {
        return proxy;
    }

    /**
     * Returns the live map, not a copy, so entries one caller puts are seen by every other reader.
     */
    public Map<String, Function<Player, String>> customPlaceholders() {
        return customPlaceholders;
    }

    /**
     * Also the live map, shared the same way as the placeholder map.
     */
    public Map<String, EffectHandler> customEffects() {
        return customEffects;
    }

    public long startupMillis() {
        return startupMillis;
    }

    public void startupMillis(long value) {
        this.startupMillis = value;
    }

    /**
     * Delegates to the owning plugin's logger on every call.
     */
    public Logger log() {
        return plugin.getLogger();
    }

    /** Handler di un effetto personalizzato. */
    @FunctionalInterface
    public interface EffectHandler {
        /**
         * The single abstract method lets handlers be stored in customEffects as lambdas that take
         * the target player, a label, an amount and a seconds value.
         */
        void run(Player target, String label, double amount, int seconds);
    }
}
