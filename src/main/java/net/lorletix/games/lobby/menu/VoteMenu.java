/*
 * runs a map vote for a match. candidates picks the first playable arenas for the match's game, up
 * to a configured limit. open draws each candidate with its vote count and its percentage share,
 * both taken from tally on every redraw. A click stores the arena id under "vote" on the player's
 * MatchPlayer. tally adds up stored votes, with each one weighted by the voter's multiplier.
 * winner picks the id with the highest weighted total.
 */
package net.lorletix.games.lobby.menu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.lorletix.games.GamesCore;
import net.lorletix.games.arena.Arena;
import net.lorletix.games.core.gui.Menu;
import net.lorletix.games.core.util.ItemBuilder;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** map vote: candidate arenas with vote counts; the vip multiplier weights each vote. */
public final class VoteMenu {

    private final GamesCore core;
    private final Match match;

    public VoteMenu(GamesCore core, Match match) {
        this.core = core;
        this.match = match;
    }

    /** open the vote menu for {@code player}. */
    public void open(Player player) {
        List<Arena> candidates = candidates();
        // with no playable arenas, the player gets a message and no menu opens.
        if (candidates.isEmpty()) {
            core.messages().send(player, "vote.unavailable");
            return;
        }
        Menu menu = new Menu("vote", core.messages().string(player, "gui.vote.title"), 3);
        menu.refreshEvery(20, gui -> {
            gui.filler(Material.GRAY_STAINED_GLASS_PANE);
            Map<String, Integer> tally = tally();
            // the total is at least 1 to avoid dividing by zero. Integer division truncates, so 1
            // vote out of 3 shows 33 and the shares can add up to less than 100.
            int total = Math.max(1, tally.values().stream().mapToInt(Integer::intValue).sum());
            int slot = 10;
            for (Arena arena : candidates) {
                // seven slots (10 to 16) are available, matching the upper bound of 7 on the
                // candidate limit.
                if (slot > 16) break;
                int votes = tally.getOrDefault(arena.id(), 0);
                int percent = votes * 100 / total;
                boolean mine = arena.id().equals(voteOf(player));
                final Arena chosen = arena;
                gui.set(slot++, ItemBuilder.of(arena.spec().icon())
                                .name("&f" + arena.displayName())
                                .lore(List.of(
                                        "&7" + arena.spec().description(),
                                        "",
                                        core.messages().string(player, "gui.vote.votes",
                                                "votes", votes, "percent", percent),
                                        "",
                                        core.messages().string(player, mine
                                                ? "gui.vote.voted" : "gui.vote.click-vote")))
                                .glow(mine)
                                .build(),
                        click -> {
                            MatchPlayer self = match.of(click.player());
                            if (self == null) return;
                            // a new click replaces any earlier vote, so each participant holds at
                            // most one vote at a time.
                            self.set("vote", chosen.id());
                            core.messages().send(click.player(), "vote.cast",
                                    "arena", chosen.displayName());
                        });
            }
        });
        core.menus().open(player, menu);
    }

    private String voteOf(Player player) {
        MatchPlayer self = match.of(player);
        return self == null ? null : self.get("vote", null);
    }

    /** the current vote totals, honoring vip vote weight. */
    public Map<String, Integer> tally() {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (MatchPlayer participant : match.participants()) {
            String vote = participant.get("vote", null);
            if (vote == null) continue;
            // the cast truncates the multiplier, so 2.5 counts as 2. Anything below 1, including
            // the 1.0 default, counts as a single vote.
            int weight = (int) Math.max(1, core.suite().vipMultiplier(
                    participant.uuid(), "games.vote-weight", 1.0));
            // merge adds the weight to the total already stored for that arena id, or starts it if
            // there is none.
            out.merge(vote, weight, Integer::sum);
        }
        return out;
    }

    /** the winning arena id, or null without votes; ties keep the first leader. */
    public String winner() {
        // top starts at 0 and every weight is at least 1, so any vote beats it, and an empty tally
        // returns null. The strict comparison keeps the earlier entry on a tie, and the
        // LinkedHashMap order is the order in which each arena first received a vote while walking
        // the participants.
        Map<String, Integer> tally = tally();
        String best = null;
        int top = 0;
        for (Map.Entry<String, Integer> entry : tally.entrySet()) {
            if (entry.getValue() > top) {
                top = entry.getValue();
                best = entry.getKey();
            }
        }
        return best;
    }

    private List<Arena> candidates() {
        List<Arena> all = core.arenas().playable(match.gameId());
        // when there is no main config, the limit is 4. Otherwise it is read from vote.candidates
        // with 4 as the default and the bounds 2 and 7.
        int limit = core.configs().main() == null ? 4
                : core.configs().main().getInt("vote.candidates", 4, 2, 7);
        List<Arena> out = new ArrayList<>();
        // keeps the first arenas in the order playable returns them and drops the rest.
        for (Arena arena : all) {
            if (out.size() >= limit) break;
            out.add(arena);
        }
        return out;
    }
}
