/*
 * lets a lobby player pick a team for a match. Each redraw lays out one wool item per team id in
 * the arena spec, centred in the middle row. Each item shows how many places are taken, counted by
 * countChosen. countChosen counts non-spectating participants who are either already on that live
 * team or have it stored as "chosen-team". Clicking a team calls choose, which records the
 * preference and joins the live team right away when that team has room. The barrier clears the
 * preference.
 */
package net.lorletix.games.lobby.menu;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.games.GamesCore;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;
import net.lorletix.games.game.team.MatchTeam;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** lobby team picker backed by the participant's chosen team and the live Match teams. */
public final class TeamMenu {

    private final GamesCore core;
    /**
     * supplies the participants, the arena spec's team ids, sizes and colours, and the live
     * MatchTeam objects.
     */
    private final Match match;

    public TeamMenu(GamesCore core, Match match) {
        this.core = core;
        this.match = match;
    }

    /** open team picker. a full team rejects the click (unless reselecting own). */
    public void open(Player player) {
        Menu menu = new Menu("team-selector", core.messages().string(player, "gui.team.title"), 3);
        menu.refreshEvery(20, gui -> {
            gui.filler(Material.GRAY_STAINED_GLASS_PANE);
            List<String> teamNames = match.arena().spec().teamIds();
            int teamSize = match.arena().spec().teamSize();
            MatchPlayer self = match.of(player);
            String yours = self == null ? null : self.get("chosen-team", null);
            // centres up to seven teams in slots 10 to 16. For example, 4 teams start at 10 + (7 -
            // 4) / 2 = 11 and use slots 11 to 14. With more than seven teams, layout starts at
            // slot 9, and the break at 26 limits the picker to 17 items.
            int slot = teamNames.size() <= 7 ? 10 + (7 - teamNames.size()) / 2 : 9;
            for (String teamName : teamNames) {
                if (slot >= 26) break;
                String color = match.arena().spec().colorOf(teamName);
                int count = countChosen(teamName);
                boolean mine = teamName.equalsIgnoreCase(yours);
                List<String> lore = new ArrayList<>();
                lore.add(core.messages().string(player, "gui.team.slots",
                        "taken", count, "size", teamSize));
                lore.add("");
                // the player's own team is checked first, so it shows "yours" even when its count
                // has reached the team size.
                if (mine) {
                    lore.add(core.messages().string(player, "gui.team.yours"));
                } else if (count >= teamSize) {
                    lore.add(core.messages().string(player, "gui.team.full-line"));
                } else {
                    lore.add(core.messages().string(player, "gui.team.click-join"));
                }
                final String finalTeam = teamName;
                gui.set(slot++, ItemBuilder.of(ColorPalette.wool(color))
                        .name(ColorPalette.chatTag(color) + "&l" + teamName)
                        .lore(lore).glow(mine).build(),
                        click -> choose(click.player(), finalTeam, teamSize));
            }
            // slot 22 is the centre of the bottom row. This button clears only the stored
            // preference and leaves any live team the player has already joined unchanged.
            gui.set(22, ItemBuilder.of(Material.BARRIER)
                            .name(core.messages().string(player, "gui.team.random")).build(),
                    click -> {
                        MatchPlayer me = match.of(click.player());
                        if (me != null) me.set("chosen-team", null);
                        core.messages().send(click.player(), "gui.team.random-chosen");
                        click.player().closeInventory();
                    });
        });
        core.menus().open(player, menu);
    }

    private void choose(Player player, String teamName, int teamSize) {
        MatchPlayer self = match.of(player);
        if (self == null) return;
        // a full team rejects the click unless it is already the player's choice. The "" default
        // means a player with no choice never matches. The count can include the player, for
        // example when they are already on that live team.
        if (countChosen(teamName) >= teamSize
                && !teamName.equalsIgnoreCase(self.get("chosen-team", ""))) {
            core.messages().send(player, "gui.team.full");
            return;
        }
        self.set("chosen-team", teamName);
        core.messages().send(player, "gui.team.chosen", "team", teamName);
        MatchTeam team = match.team(teamName);
        // the preference is kept even when no MatchTeam exists for the id or that team is full.
        // The live join happens only when there is room.
        if (team != null && !team.isFull()) {
            // join the live team right away when it has room
            self.team(team);
        }
    }

    /**
     * the continue stops a participant who is on the live team and has also chosen it from being
     * counted twice for that team. A null chosen-team never matches.
     */
    private int countChosen(String teamName) {
        int count = 0;
        for (MatchPlayer participant : match.participants()) {
            if (participant.isSpectating()) continue;
            if (participant.team() != null
                    && participant.team().id().equalsIgnoreCase(teamName)) {
                count++;
                continue;
            }
            if (teamName.equalsIgnoreCase(participant.get("chosen-team", null))) count++;
        }
        return count;
    }
}
