/*
 * Runs the /leave command. It checks for a match first and then the queue, so a player found in a
 * match leaves only the match, with the queue left untouched. A player in neither gets the
 * not-in-match reply.
 */
package net.lorletix.games.command;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.command.ShadowCommand;

import org.bukkit.entity.Player;

/**
 * Leave the match you are in, or step out of the queue.
 */
public final class LeaveCommand extends ShadowCommand {

    public LeaveCommand(GamesCore core) {
        super(core, "leave");
        aliases("quitgame", "lv");
        permission("shadowgames.player.leave");
        description("Leave the match or the queue");
        playerOnly();
    }

    @Override
    protected void run(CommandCtx ctx) {
        Player player = ctx.player();
        // Match membership is checked before the queue, and each branch returns after replying.
        if (core.matches().of(player) != null) {
            core.matches().leave(player);
            ctx.reply("play.left");
            return;
        }
        if (core.queues().isQueued(player.getUniqueId())) {
            core.queues().remove(player.getUniqueId());
            ctx.reply("queue.left");
            return;
        }
        ctx.reply("play.not-in-match");
    }
}
