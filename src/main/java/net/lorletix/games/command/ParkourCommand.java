/*
 * Routes the /parkour subcommands to the lobby parkour service from core.parkour(), and refuses
 * all of them while that service is disabled. A first argument that matches none of the fixed
 * words is taken as a course id and starts a run. Courses can be shown two ways. list writes one
 * chat line per course. menu builds a chest GUI whose icons are rebuilt on an interval, so locks,
 * completion and best times stay current while it is open. Tab completion offers the fixed words
 * plus every course id.
 */
package net.lorletix.games.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.command.CommandCtx;
import net.lorletix.games.core.command.ShadowCommand;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.lobby.LobbyParkour;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * {@code /parkour} - the lobby parkour courses.
 *
 * <p>{@code /parkour <course>} starts a run. {@code /parkour menu} opens the course picker
 * with each course's difficulty and your best time.</p>
 */
@SuppressWarnings("deprecation")
public final class ParkourCommand extends ShadowCommand {

    public ParkourCommand(GamesCore core) {
        super(core, "parkour");
        aliases("pk", "course");
        permission("shadowgames.player.parkour");
        description("The lobby parkour courses");
    }

    @Override
    protected void run(CommandCtx ctx) {
        if (!core.parkour().isEnabled()) ctx.fail("parkour.disabled");

        // With no argument the subcommand defaults to menu, so a bare /parkour opens the picker.
        // The fixed words are matched first, so a course whose id is list, menu, leave, stop,
        // reset or restart can never be started from here.
        String sub = ctx.lower(0, "menu");
        switch (sub) {
            case "list" -> list(ctx);
            case "leave", "stop", "esci" -> core.parkour().quit(ctx.player(), true);
            case "reset", "checkpoint" -> core.parkour().reset(ctx.player());
            case "restart", "ricomincia" -> core.parkour().restart(ctx.player());
            case "menu" -> menu(ctx.player());
            // anything else is treated as a course id
            default -> join(ctx);
        }
    }

    private void join(CommandCtx ctx) {
        LobbyParkour.Course course = core.parkour().get(ctx.str(0));
        // An unknown id reports parkour.not-found, with the typed text, or ? when absent, in the
        // course placeholder.
        if (course == null) ctx.fail("parkour.not-found", "course", ctx.str(0, "?"));
        core.parkour().begin(ctx.player(), course);
    }

    private void list(CommandCtx ctx) {
        List<LobbyParkour.Course> courses = core.parkour().all();
        if (courses.isEmpty()) {
            ctx.reply("parkour.none");
            return;
        }
        ctx.reply("parkour.list-header", "count", courses.size());
        for (LobbyParkour.Course course : courses) {
            // The console has no player record, so its best-time column is a plain dash instead of
            // a lookup.
            String best = ctx.isPlayer() ? core.parkour().bestOf(ctx.player(), course) : "-";
            // Each line mixes colour codes with four fragments (level, checkpoints, time limit,
            // best time), each resolved against the sender's messages.
            ctx.replyRaw("&7 - &f" + course.displayName() + " &8(" + course.id() + ") "
                    + "&8[&7" + course.mode() + "&8]"
                    + core.messages().string(ctx.sender(), "parkour.line-level", "level", course.level())
                    + " &8| &7" + difficultyLabel(course)
                    + core.messages().string(ctx.sender(), "parkour.line-checkpoints",
                    "count", course.checkpoints().size())
                    + core.messages().string(ctx.sender(), "parkour.line-time", "time",
                    core.parkour().limitLabel(course))
                    + core.messages().string(ctx.sender(), "parkour.line-best", "best", best));
        }
    }

    private String difficultyLabel(LobbyParkour.Course course) {
        return core.parkour().difficultyLabel(course);
    }

    private void menu(Player player) {
        List<LobbyParkour.Course> courses = core.parkour().all();
        if (courses.isEmpty()) {
            core.messages().send(player, "parkour.none");
            return;
        }

        // The row count grows with the number of courses and is clamped to 3..6. With 5 courses,
        // 5/7+2 = 2, raised to 3. With 20, 2+2 = 4. With 35, 5+2 = 7, cut to 6.
        Menu menu = new Menu("parkour", core.messages().string(player, "gui.parkour.title"),
                Math.min(6, Math.max(3, courses.size() / 7 + 2)));

        // one icon per course, difficulty + your best time + reward are live in the lore
        menu.refreshEvery(40, view -> {
            // This body runs on every refresh at interval 40. The filler goes down first, then
            // course icons and the close button overwrite their slots.
            view.filler(Material.GRAY_STAINED_GLASS_PANE);

            List<Integer> slots = Menu.innerSlots(menu.rows());
            // Both bounds matter: courses beyond the inner slots for this row count are not shown,
            // and spare inner slots stay filler.
            for (int i = 0; i < courses.size() && i < slots.size(); i++) {
                LobbyParkour.Course course = courses.get(i);
                boolean done = core.parkour().hasCompleted(player, course);
                // A course without a permission node is open to everyone; with one, the viewer
                // must hold it.
                boolean locked = course.permission() != null && !player.hasPermission(course.permission());

                String modeLabel = core.messages().string(player, "parkour.mode."
                        + course.mode().name().toLowerCase(Locale.ROOT));
                // The description is copied into a fresh list so the lines appended below leave
                // the course's own description unchanged.
                java.util.List<String> lore = new java.util.ArrayList<>(course.description());
                lore.add("");
                lore.add(core.messages().string(player, "gui.parkour.mode", "mode", modeLabel));
                lore.add(core.messages().string(player, "gui.parkour.level", "level", course.level()));
                lore.add(core.messages().string(player, "gui.parkour.difficulty",
                        "difficulty", difficultyLabel(course)));
                lore.add(core.messages().string(player, "gui.parkour.checkpoints",
                        "count", course.checkpoints().size()));
                lore.add(core.messages().string(player, "gui.parkour.time",
                        "time", core.parkour().limitLabel(course)));
                lore.add(core.messages().string(player, "gui.parkour.best", "best",
                        core.parkour().bestOf(player, course)));

                // where the player actually is: a return visit shows what is already done
                String progress = core.parkour().progressLabel(player, course);
                // Progress appears only for PERSISTENT courses and only when the service returns a
                // non-empty label.
                if (course.mode() == LobbyParkour.Mode.PERSISTENT && !progress.isEmpty()) {
                    lore.add(core.messages().string(player, "gui.parkour.progress", "progress", progress));
                }

                lore.add("");
                // The reward block, with its note and blank line, appears only when the course
                // pays coins or xp; with both at zero the lore goes straight to the action hint.
                if (course.coins() > 0 || course.xp() > 0) {
                    lore.add(core.messages().string(player, "gui.parkour.reward",
                            "coins", course.coins(), "xp", course.xp()));
                    lore.add(core.messages().string(player, "gui.parkour.reward-note"));
                    lore.add("");
                }
                lore.add(core.messages().string(player, locked
                        ? "gui.parkour.locked" : "gui.parkour.click-start"));

                // Locked takes precedence over completed. A completed but locked course shows gray
                // dye and a gray name; a completed open one shows glowing lime dye and a green
                // name; any other course shows a feather.
                Material icon = locked ? Material.GRAY_DYE : done ? Material.LIME_DYE : Material.FEATHER;
                view.set(slots.get(i), Menu.Button.of(ItemBuilder.of(icon)
                                .name((locked ? "&7" : done ? "&a" : "&f") + course.displayName())
                                .lore(lore).glow(done).build(),
                        click -> {
                            // locked is captured from the render that built this button, so a
                            // click uses the state as of the last refresh.
                            if (locked) {
                                core.messages().send(click.player(), "parkour.locked");
                                return;
                            }
                            click.player().closeInventory();
                            core.parkour().begin(click.player(), course);
                        }));
            }
            // The close button sits five slots before the end, e.g. slot 22 when size() is 27.
            view.set(menu.size() - 5, ItemBuilder.of(Material.BARRIER)
                            .name(core.messages().string(player, "gui.close")).build(),
                    click -> click.player().closeInventory());
        });
        core.menus().open(player, menu);
    }

    @Override
    protected List<String> complete(CommandCtx ctx, int index, String partial) {
        if (index != 0) return List.of();
        // The list must be mutable because course ids are appended; partial is not used to filter.
        List<String> out = new ArrayList<>(List.of("menu", "list", "leave", "reset", "restart"));
        for (LobbyParkour.Course course : core.parkour().all()) out.add(course.id());
        return out;
    }
}
