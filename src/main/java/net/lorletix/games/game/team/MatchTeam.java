/*
 * Holds one team's runtime state during a match: members, spawn markers, score, an elimination
 * flag and a free-form key/value store, plus materials, colors and chat text looked up through
 * ColorPalette by the team's color key. Members are added without duplicates and counted against
 * maxSize. Spawn lookups turn markers into locations in a given world, either by cycling a shared
 * cursor or by an explicit index. The members and spawns lists are handed out directly, so callers
 * that edit them edit the team.
 */
package net.lorletix.games.game.team;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.format.NamedTextColor;
import net.lorletix.games.arena.marker.Marker;
import net.lorletix.games.core.util.ColorPalette;
import net.lorletix.games.game.MatchPlayer;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * Runtime team.
 * <p/>
 * Spawn points are cycled with a round-robin cursor, so consecutive respawns land in
 * different spots of the base.
 */
public final class MatchTeam {

    private final String id;
    private final String displayName;
    private final String color;
    private final int maxSize;
    /**
     * Keeps insertion order; add skips players already present (by equals), so size() counts
     * distinct entries.
     */
    private final List<MatchPlayer> members = new ArrayList<>();
    private final List<Marker> spawns = new ArrayList<>();
    /**
     * Values of any type; get, flag and number each read them back in their own way, and
     * LinkedHashMap keeps insertion order.
     */
    private final Map<String, Object> data = new LinkedHashMap<>();
    private int score;
    private boolean eliminated;
    /**
     * Counts nextSpawn calls and is never reset here; with 3 spawns, cursor values 0,1,2,3 pick
     * markers 0,1,2,0.
     */
    private int spawnCursor;

    public MatchTeam(String id, String displayName, String color, int maxSize) {
        this.id = id;
        this.displayName = displayName;
        this.color = color;
        this.maxSize = maxSize;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String color() {
        return color;
    }

    public int maxSize() {
        return maxSize;
    }

    public List<MatchPlayer> members() {
        return members;
    }

    public List<Marker> spawns() {
        return spawns;
    }

    public int score() {
        return score;
    }

    public boolean eliminated() {
        return eliminated;
    }

    /**
     * Colored name: the team's chat tag followed by the display name.
     */
    public String coloredName() {
        return ColorPalette.chatTag(color) + displayName;
    }

    public NamedTextColor textColor() {
        return ColorPalette.textColor(color);
    }

    public void add(MatchPlayer player) {
        // The contains check makes add idempotent: adding the same player twice leaves one entry.
        if (!members.contains(player)) {
            members.add(player);
        }
    }

    public void remove(MatchPlayer player) {
        members.remove(player);
    }

    public boolean contains(MatchPlayer player) {
        return members.contains(player);
    }

    public int size() {
        return members.size();
    }

    public boolean isFull() {
        // Uses >= so a team pushed past its limit still reads as full; a maxSize of 0 or less
        // makes the team full from the start.
        return members.size() >= maxSize;
    }

    public boolean isEmpty() {
        return members.isEmpty();
    }

    public List<MatchPlayer> alive() {
        // A fresh list on each call, so editing it leaves members untouched.
        List<MatchPlayer> out = new ArrayList<>();
        for (MatchPlayer member : members) {
            if (member.isAlive()) {
                out.add(member);
            }
        }
        return out;
    }

    public int aliveCount() {
        return alive().size();
    }

    public boolean hasAlive() {
        // Returns at the first living member instead of building the whole list as aliveCount
        // does.
        for (MatchPlayer member : members) {
            if (member.isAlive()) {
                return true;
            }
        }
        return false;
    }

    public void addSpawn(Marker marker) {
        spawns.add(marker);
    }

    /**
     * Next spawn in the round-robin cycle.
     */
    public Location nextSpawn(World world) {
        if (spawns.isEmpty()) {
            // No spawns yields null rather than a location, so callers must check.
            return null;
        }
        // The modulo keeps the index in range as the cursor grows; the cursor moves only after the
        // marker is read.
        Marker marker = spawns.get(spawnCursor % spawns.size());
        spawnCursor++;
        return marker.toStandLocation(world);
    }

    public Location spawnFor(World world, int index) {
        if (spawns.isEmpty()) {
            return null;
        }
        // floorMod also maps negative indices into range: with 4 spawns, index -1 gives 3 and
        // index 5 gives 1; the cycling cursor is not moved.
        return spawns.get(Math.floorMod(index, spawns.size())).toStandLocation(world);
    }

    public Location firstSpawn(World world) {
        // Always the first marker added, whatever the cursor says.
        return spawns.isEmpty() ? null : spawns.get(0).toStandLocation(world);
    }

    public void score(int value) {
        // Overwrites the score; addScore adds a delta, which may be negative.
        this.score = value;
    }

    public void addScore(int delta) {
        this.score += delta;
    }

    public void eliminate() {
        // One-way: nothing here clears the flag.
        this.eliminated = true;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T fallback) {
        Object value = data.get(key);
        // A missing key and a stored null both give the fallback; a value of another type than T
        // only fails once the caller uses it as T.
        return value == null ? fallback : (T) value;
    }

    public void set(String key, Object value) {
        data.put(key, value);
    }

    public boolean flag(String key) {
        // Only a stored Boolean.TRUE counts; a missing key or any other value reads as false.
        return Boolean.TRUE.equals(data.get(key));
    }

    public void flag(String key, boolean value) {
        data.put(key, value);
    }

    public int number(String key, int fallback) {
        Object value = data.get(key);
        // Any Number is accepted and truncated by intValue, so a stored 2.9 reads as 2;
        // non-numbers give the fallback.
        return value instanceof Number found ? found.intValue() : fallback;
    }

    public void setNumber(String key, int value) {
        data.put(key, value);
    }

    // ---------------------------------------------------------------------------------------
    // Team-colored material accessors.
    // ---------------------------------------------------------------------------------------

    public Material wool() {
        return ColorPalette.wool(color);
    }

    public Material glass() {
        return ColorPalette.glass(color);
    }

    public Material terracotta() {
        return ColorPalette.terracotta(color);
    }

    public Material concrete() {
        return ColorPalette.concrete(color);
    }

    public Material bed() {
        return ColorPalette.bed(color);
    }

    public Material banner() {
        return ColorPalette.banner(color);
    }

    public Material carpet() {
        return ColorPalette.carpet(color);
    }

    public Color rgb() {
        return ColorPalette.rgb(color);
    }

    public String chatTag() {
        return ColorPalette.chatTag(color);
    }

    @Override
    public String toString() {
        // For example "red (3/4)".
        return id + " (" + members.size() + "/" + maxSize + ")";
    }
}
