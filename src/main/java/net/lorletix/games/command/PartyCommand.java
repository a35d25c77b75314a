/*
 * Dispatches the player-only /party subcommands straight to the party service from core.parties().
 * Where a target is needed, it passes the online player named in the second argument. A missing or
 * unknown subcommand falls back to the info view. Completion offers the subcommand words, then
 * game ids after play or online player names otherwise.
 */
package net.lorletix.games.command;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.command.ShadowCommand;
import net.lorletix.games.game.party.PartyService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** {@code /party} - manage your party. */
public final class PartyCommand extends ShadowCommand {

    public PartyCommand(GamesCore core) {
        super(core, "party");
        aliases("p", "team");
        permission("shadowgames.player.party");
        description("Manage your party");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        String sub = ctx.lower(0, "info");
        Player player = ctx.player();

        switch (sub) {
            case "create" -> core.parties().create(player);
            case "invite" -> core.parties().invite(player, ctx.onlinePlayer(1));
            case "accept" -> core.parties().accept(player, ctx.onlinePlayer(1));
            case "leave" -> core.parties().leave(player);
            case "kick" -> core.parties().kick(player, ctx.onlinePlayer(1));
            case "leader", "promote" -> core.parties().promote(player, ctx.onlinePlayer(1));
            case "disband" -> core.parties().disband(player);
            case "chat" -> core.parties().chat(player, ctx.rest(1));
            // play passes the game id lowercased, or empty when absent, plus the raw third
            // argument, which may be null.
            case "play" -> core.parties().joinGame(player, ctx.lower(1, ""), ctx.str(2));
            default -> info(ctx);
        }
    }

    private void info(CommandCtx ctx) {
        PartyService.Party party = core.parties().of(ctx.player().getUniqueId());
        if (party == null) {
            ctx.reply("party.not-in-party");
            return;
        }
        ctx.reply("party.info-header", "size", party.size());
        for (UUID member : party.members()) {
            Player online = Bukkit.getPlayer(member);
            // An offline member has no name to show, so the first eight characters of the UUID
            // string are used instead, i.e. the hex group before the first dash.
            String name = online == null ? member.toString().substring(0, 8) : online.getName();
            boolean leader = member.equals(party.leader());
            // The leader is drawn in bold gold with a suffix; other members are drawn in white.
            ctx.replyRaw("&7 - " + (leader ? "&6&l" : "&f") + name + (leader ? " &7(capo)" : ""));
        }
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index == 0) {
            return List.of("create", "invite", "accept", "leave", "kick", "leader", "disband", "chat", "play");
        }
        if (index == 1) {
            // After play the second argument is a game id; for every other subcommand, including
            // ones that take no target, online names are offered.
            if (ctx.lower(0, "").equals("play")) return core.games().ids();
            List<String> out = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) out.add(online.getName());
            return out;
        }
        return List.of();
    }
}
