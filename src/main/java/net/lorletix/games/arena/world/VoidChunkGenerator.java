/*
 * Generates empty chunks for match worlds. Every generation stage is a no-op and every
 * shouldGenerate flag returns false, so the server adds no terrain, caves, bedrock, decorations,
 * mobs or structures. The spawn point is fixed at the centre of block column 0,0 at a configurable
 * height.
 */
package net.lorletix.games.arena.world;

import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

/** Welt ohne Terrain, Mobs, Strukturen und Dekoration. */
public final class VoidChunkGenerator extends ChunkGenerator
{
	private final int spawnHeight;

	public VoidChunkGenerator()
	{
		// Uses a spawn height of 128 when no height is given.
		this(128);
	}

	public VoidChunkGenerator(int spawnHeight)
	{
		this.spawnHeight = spawnHeight;
	}

	@Override public void generateNoise(WorldInfo info, Random random, int cx, int cz, ChunkData data) {}
	@Override public void generateSurface(WorldInfo info, Random random, int cx, int cz, ChunkData data) {}
	@Override public void generateBedrock(WorldInfo info, Random random, int cx, int cz, ChunkData data) {}
	@Override public void generateCaves(WorldInfo info, Random random, int cx, int cz, ChunkData data) {}
	@Override public boolean shouldGenerateNoise() { return false; }
	@Override public boolean shouldGenerateSurface() { return false; }
	@Override public boolean shouldGenerateBedrock() { return false; }
	@Override public boolean shouldGenerateCaves() { return false; }
	@Override public boolean shouldGenerateDecorations() { return false; }
	@Override public boolean shouldGenerateMobs() { return false; }
	@Override public boolean shouldGenerateStructures() { return false; }
	/**
	 * Declares that chunks may be generated in parallel; the only state held here is the final
	 * spawn height.
	 */
	@Override public boolean isParallelCapable() { return true; }
	@Override public List<BlockPopulator> getDefaultPopulators(World world) { return List.of(); }
	/**
	 * Returning null leaves the choice of biomes to the server's default provider.
	 */
	@Override public BiomeProvider getDefaultBiomeProvider(WorldInfo info) { return null; }

	@Override
	public Location getFixedSpawnLocation(World world, Random random)
	{
		// The 0.5 offsets place the spawn in the middle of the block rather than on its corner.
		return new Location(world, 0.5, this.spawnHeight, 0.5);
	}
}
