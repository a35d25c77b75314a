/*
 * Places every match participant who is not spectating and has no team yet onto one of the match's
 * teams, working through a shared waiting list in passes. Parties go first, largest first, each
 * onto the least-filled team with room for all of them; then stored "chosen-team" choices are
 * honored where that team is not full; then the rest are shuffled and handed out one by one to the
 * least-filled non-full team. Finally, when the arena spec's fillEmptyTeams flag is set, empty
 * teams may be removed from the match.
 */
package net.lorletix.games.game.team;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.lorletix.games.GamesCore;
import net.lorletix.games.game.Match;
import net.lorletix.games.game.MatchPlayer;

/**
 * Distributes players across teams.
 * <p/>
 * Four-step strategy:
 * <ol>
 *     <li>keep parties together when {@code party.keep-together} is true (the whole party
 *     lands on the smallest team with room for it);</li>
 *     <li>honor queue-time team choices ({@code chosen-team});</li>
 *     <li>fill the remaining slots one player at a time on the emptiest team;</li>
 *     <li>drop teams that ended up empty (when the arena asks us to).</li>
 * </ol>
 */
public final class TeamAssigner {

    private TeamAssigner() {
    }

    public static void assign(GamesCore core, Match match) {
        // A copy, so removing teams from the match later does not change the list walked here.
        List<MatchTeam> teams = new ArrayList<>(match.teams().values());
        if (teams.isEmpty()) {
            return;
        }
        List<MatchPlayer> waiting = new ArrayList<>();
        for (MatchPlayer participant : match.participants()) {
            // Spectators and already-assigned players are skipped, so a second run only places
            // newcomers.
            if (participant.isSpectating() || participant.team() != null) {
                continue;
            }
            waiting.add(participant);
        }
        if (waiting.isEmpty()) {
            return;
        }
        // A missing main config counts as true, as does a missing key.
        boolean keepPartiesTogether = core.configs().main() == null
                || core.configs().main().getBool("party.keep-together", true);
        if (keepPartiesTogether) {
            List<List<MatchPlayer>> parties = groupByParty(core, waiting);
            // Largest parties first: they need contiguous room.
            parties.sort(Comparator.<List<MatchPlayer>>comparingInt(List::size).reversed());
            for (List<MatchPlayer> party : parties) {
                if (party.size() < 2) {
                    continue;
                }
                // If no team fits the whole party, its members stay waiting and are placed one by
                // one later, possibly on different teams.
                MatchTeam target = teamWithRoom(teams, party.size());
                if (target == null) {
                    continue;
                }
                for (MatchPlayer member : party) {
                    member.team(target);
                    waiting.remove(member);
                }
            }
        }
        // Queue-time team choices.
        for (MatchPlayer participant : new ArrayList<>(waiting)) {
            String chosen = participant.get("chosen-team", null);
            if (chosen == null) {
                continue;
            }
            MatchTeam target = match.team(chosen);
            // An unknown team id or a full team leaves the player waiting for the fill step.
            if (target != null && !target.isFull()) {
                participant.team(target);
                waiting.remove(participant);
            }
        }
        // Shuffling keeps participant order from deciding who ends up where.
        Collections.shuffle(waiting);
        for (MatchPlayer participant : waiting) {
            MatchTeam target = emptiestTeam(teams);
            if (target == null) {
                // Every team is full: the overflow goes to the first team, pushing it past
                // maxSize.
                target = teams.get(0);
            }
            participant.team(target);
        }
        if (match.arena().spec().fillEmptyTeams()) {
            removeEmptyTeams(match);
        }
    }

    /**
     * For each unhandled player, fetches the party's UUIDs and gathers every waiting player from
     * it into one group, marking them handled so each party is gathered once; parties with one
     * waiting member are dropped.
     */
    private static List<List<MatchPlayer>> groupByParty(GamesCore core, List<MatchPlayer> players) {
        List<List<MatchPlayer>> groups = new ArrayList<>();
        List<MatchPlayer> handled = new ArrayList<>();
        for (MatchPlayer participant : players) {
            if (handled.contains(participant)) {
                continue;
            }
            List<UUID> members = core.parties().membersOf(participant.uuid());
            if (members.isEmpty()) {
                continue;
            }
            List<MatchPlayer> group = new ArrayList<>();
            for (MatchPlayer candidate : players) {
                if (members.contains(candidate.uuid())) {
                    group.add(candidate);
                    handled.add(candidate);
                }
            }
            if (group.size() > 1) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Among teams with maxSize - size >= needed, picks the one with fewest members, earliest on
     * ties, or null; for teams at 2/4 and 1/4 and a party of 3, only the 1/4 team qualifies.
     */
    private static MatchTeam teamWithRoom(List<MatchTeam> teams, int needed) {
        MatchTeam best = null;
        for (MatchTeam team : teams) {
            int room = team.maxSize() - team.size();
            if (room < needed) {
                continue;
            }
            if (best == null || team.size() < best.size()) {
                best = team;
            }
        }
        return best;
    }

    /**
     * Same pick as teamWithRoom with a need of one slot: the least-filled non-full team, earliest
     * on ties, or null.
     */
    private static MatchTeam emptiestTeam(List<MatchTeam> teams) {
        MatchTeam best = null;
        for (MatchTeam team : teams) {
            if (team.isFull()) {
                continue;
            }
            if (best == null || team.size() < best.size()) {
                best = team;
            }
        }
        return best;
    }

    private static void removeEmptyTeams(Match match) {
        List<String> empty = new ArrayList<>();
        for (MatchTeam team : match.teams().values()) {
            if (team.isEmpty()) {
                empty.add(team.id());
            }
        }
        // Never drop below two teams: a one-team match can't play.
        int remaining = match.teams().size() - empty.size();
        for (String id : empty) {
            if (remaining < 2) {
                break;
            }
            match.teams().remove(id);
        }
    }
}
