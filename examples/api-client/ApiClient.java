/* An example plug-in using ShadowGames' API (README: "Example: a plug-in using the API"). */
package example;

import java.util.List;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import net.lorletix.games.api.GameInfo;
import net.lorletix.games.api.ShadowGamesAPI;
import net.lorletix.games.api.event.GameMatchEndEvent;
import net.lorletix.games.api.event.GameMatchStateEvent;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Logs each match's start and end; {@code exampleapi <player> [game] [join]} shows what the API knows. */
public final class ApiClient extends JavaPlugin implements Listener {

    /**
     * Stays null when ShadowGames is absent; the listeners and the command are registered only
     * after it is set, so the handlers and run never see it null.
     */
    private ShadowGamesAPI api;

    @Override
    public void onEnable() {
        // plugin.yml depends on ShadowGames, so it is enabled first and its API is registered.
        api = ShadowGamesAPI.getIfPresent();
        // Without the API, onEnable returns before registering anything, so the plug-in does
        // nothing further.
        if (api == null) {
            getLogger().warning("ShadowGames is not installed");
            return;
        }
        getServer().getPluginManager().registerEvents(this, this);
        // The command is registered through Paper's lifecycle COMMANDS event, with run receiving
        // the command source and the raw argument strings.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> event.registrar()
                .register("exampleapi", "What ShadowGames' API knows of a player", List.of(), this::run));
    }

    @EventHandler
    public void onState(GameMatchStateEvent event) {
        // Only the transition into a started match is logged; other state events pass without
        // output.
        if (event.started()) getLogger().info(event.game() + " match " + event.matchId() + " started");
    }

    @EventHandler
    public void onEnd(GameMatchEndEvent event) {
        getLogger().info(event.game() + " match " + event.matchId() + " on " + event.arena() + " ended: "
                + event.outcome() + ", winner " + event.winner());
    }

    private void run(CommandSourceStack source, String[] args) {
        CommandSender sender = source.getSender();
        // getPlayerExact needs the full name of an online player; a missing argument or an offline
        // name leaves player null, which leads to the usage message.
        Player player = args.length > 0 ? getServer().getPlayerExact(args[0]) : null;
        // The second argument selects the game id, "skywars" when absent; an id the API does not
        // know yields null and the same usage message.
        GameInfo game = api.game(args.length > 1 ? args[1] : "skywars");
        if (player == null || game == null) {
            sender.sendMessage("usage: exampleapi <online player> [game] [join]");
            return;
        }
        sender.sendMessage(game.displayName() + ": " + game.arenas() + " arenas, " + game.openMatches() + " open matches");
        // The join is attempted only when the third argument is exactly "join" (case-sensitive),
        // and its result is sent before the player's status line.
        if (args.length > 2 && args[2].equals("join")) {
            ShadowGamesAPI.Result result = api.join(player, game.id());
            sender.sendMessage("join: " + (result.ok() ? "ok" : "refused") + (result.reason() == null ? "" : " (" + result.reason() + ")"));
        }
        sender.sendMessage(player.getName() + ": playing " + api.gameOf(player) + ", coins " + api.coins(player.getUniqueId())
                + ", level " + api.level(player.getUniqueId()));
        // Stats come back as a future, so this line is sent only when it completes, after the
        // lines above; a missing "played" or "wins" key shows as 0.
        api.stats(player.getUniqueId(), game.id()).thenAccept(stats -> sender.sendMessage(player.getName() + " in "
                + game.id() + ": played " + stats.getOrDefault("played", 0L) + ", wins " + stats.getOrDefault("wins", 0L)));
    }
}
