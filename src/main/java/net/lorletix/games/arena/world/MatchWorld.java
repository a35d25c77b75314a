/*
 * Holds the runtime record of one arena instance: its identity, the Bukkit world once attached, a
 * lifecycle state, markers, an optional build boundary and the blocks the game has placed or
 * broken. The world and bounds are set after construction, so they can be null until then;
 * isUsable, location and contains all check for a missing world. Switching to READY restarts the
 * age clock. Block records are kept as packed coordinate keys until clearBlockRecords empties both
 * sets.
 */
package net.lorletix.games.arena.world;

import java.util.HashSet;
import java.util.Set;

import net.lorletix.games.arena.marker.MarkerSet;
import net.lorletix.games.core.util.Cuboid;
import net.lorletix.games.core.util.Vec3i;

import org.bukkit.Location;
import org.bukkit.World;

/** Ein geladenes Match-Welt-Objekt mit seinem Status und seinen Markern. */
public final class MatchWorld
{
	/**
	 * BROKEN is normally entered through broken(reason), which also stores the reason; setting it
	 * with state(...) leaves brokenReason unchanged.
	 */
	public enum State { PREPARING, READY, IN_USE, CLOSING, BROKEN }

	private final String arenaId;
	private final int instance;
	private final String worldName;
	private World world;
	private State state = State.PREPARING;
	private String brokenReason;
	private final MarkerSet markers = new MarkerSet();
	private Cuboid bounds; // Build-Grenze

	/** Vom Spiel platzierte Blöcke (gepackte Koordinaten). */
	private final Set<Long> placed = new HashSet<>();
	/** Vom Spiel abgebaute Blöcke (gepackte Koordinaten). */
	private final Set<Long> broken = new HashSet<>();

	/**
	 * age() counts from construction until the first switch to READY, and from the most recent
	 * switch to READY after that.
	 */
	private long createdAt = System.currentTimeMillis();

	public MatchWorld(String arenaId, int instance, String worldName)
	{
		this.arenaId = arenaId;
		this.instance = instance;
		this.worldName = worldName;
	}

	public String arenaId() { return this.arenaId; }
	public int instance() { return this.instance; }
	public String worldName() { return this.worldName; }
	public World world() { return this.world; }
	public State state() { return this.state; }
	public MarkerSet markers() { return this.markers; }
	public Cuboid bounds() { return this.bounds; }
	public long age() { return System.currentTimeMillis() - this.createdAt; }
	public String brokenReason() { return this.brokenReason; }

	public void world(World world) { this.world = world; }
	public void bounds(Cuboid bounds) { this.bounds = bounds; }
	public void state(State state)
	{
		this.state = state;
		if (state == State.READY) this.createdAt = System.currentTimeMillis();
	}

	public void broken(String reason)
	{
		this.state = State.BROKEN;
		this.brokenReason = reason;
	}

	public boolean isUsable() { return this.state == State.READY && this.world != null; }

	/**
	 * Packs a block position into one long: x in the top 26 bits, y in the next 12 and z in the
	 * low 26, each masked so negative values wrap into two's-complement bits. For x=1, y=2, z=3
	 * the key is (1<<38)|(2<<26)|3. Positions stay distinct only while x and z fit in 26 signed
	 * bits and y fits in 12.
	 */
	private static long key(int x, int y, int z)
	{
		return ((long) (x & 0x3FFFFFF) << 38) | ((long) (y & 0xFFF) << 26) | (z & 0x3FFFFFF);
	}

	public void markPlaced(int x, int y, int z) { this.placed.add(key(x, y, z)); }
	public void markPlaced(org.bukkit.Location loc) { markPlaced(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()); }
	public boolean wasPlaced(int x, int y, int z) { return this.placed.contains(key(x, y, z)); }
	public boolean wasPlaced(org.bukkit.Location loc) { return wasPlaced(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()); }
	public void unmarkPlaced(int x, int y, int z) { this.placed.remove(key(x, y, z)); }
	public void markBroken(int x, int y, int z) { this.broken.add(key(x, y, z)); }
	public int placedCount() { return this.placed.size(); }
	public int brokenCount() { return this.broken.size(); }
	public void clearBlockRecords() { this.placed.clear(); this.broken.clear(); }

	/** Relativer Punkt -> echte Position in dieser Welt. */
	public Location location(Vec3i point)
	{
		return this.world == null ? null : point.toLocation(this.world);
	}

	/** True, wenn die Position in dieser Welt und innerhalb der Build-Grenze liegt. */
	public boolean contains(Location location)
	{
		// A position counts only if it is in the attached world. With no bounds set, the whole
		// world is inside.
		if (this.world == null || location.getWorld() == null) return false;
		if (!location.getWorld().equals(this.world)) return false;
		return this.bounds == null || this.bounds.contains(location);
	}

	/**
	 * Unlike contains, this ignores the build boundary and only compares worlds.
	 */
	public boolean isInside(Location location)
	{
		return this.world != null && this.world.equals(location.getWorld());
	}

	@Override
	public String toString()
	{
		return this.worldName + " (" + this.arenaId + " #" + this.instance + ", " + this.state + ")";
	}
}
