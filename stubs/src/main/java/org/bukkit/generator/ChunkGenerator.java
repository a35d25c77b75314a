/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit.generator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * A world's terrain source. The stand-in keeps a world's generator and asks it for the fixed spawn;
 * a world made with a generator starts empty (no chunk is generated).
 */
public abstract class ChunkGenerator {
    /** The blocks of one chunk being generated. */
    public interface ChunkData {
    }

    public void generateNoise(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) {
    }

    public void generateSurface(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) {
    }

    public void generateBedrock(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) {
    }

    public void generateCaves(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData data) {
    }

    public boolean shouldGenerateNoise() {
        return false;
    }

    public boolean shouldGenerateSurface() {
        return false;
    }

    public boolean shouldGenerateBedrock() {
        return false;
    }

    public boolean shouldGenerateCaves() {
        return false;
    }

    public boolean shouldGenerateDecorations() {
        return false;
    }

    public boolean shouldGenerateMobs() {
        return false;
    }

    public boolean shouldGenerateStructures() {
        return false;
    }

    public boolean isParallelCapable() {
        return false;
    }

    public List<BlockPopulator> getDefaultPopulators(World world) {
        return new ArrayList<>();
    }

    public BiomeProvider getDefaultBiomeProvider(WorldInfo info) {
        return null;
    }

    /** The spawn to use, or null to let the world choose. */
    public Location getFixedSpawnLocation(World world, Random random) {
        return null;
    }
}
