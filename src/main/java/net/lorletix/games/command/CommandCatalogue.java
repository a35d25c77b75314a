/*
 * Builds one instance of each player and admin command, passing the shared core, and adds each to
 * the registry returned by core.commands(). registerAll needs that registry to be available before
 * it is called.
 */
package net.lorletix.games.command;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.command.CommandRegistry;

/**
 * Registers every player and admin command on the shared {@link CommandRegistry}.
 */
public final class CommandCatalogue {

    private CommandCatalogue() {
    }

    public static void registerAll(GamesCore core) {
        CommandRegistry registry = core.commands();
        registry.add(new PlayCommand(core));
        registry.add(new LeaveCommand(core));
        registry.add(new GamesCommand(core));
        registry.add(new StatsCommand(core));
        registry.add(new TopCommand(core));
        registry.add(new SpectateCommand(core));
        registry.add(new PartyCommand(core));
        registry.add(new KitCommand(core));
        registry.add(new TournamentCommand(core));
        registry.add(new ParkourCommand(core));
        registry.add(new AdminCommand(core));
    }
}
