/* Stand-in of the Paper server API (Paper cannot be had here): written from the plug-in's callers. */
package org.bukkit;

/** Centre and size; a timed resize moves linearly over server ticks (20 a second). */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double fromSize = 59999968;
    private double toSize = 59999968;
    private long fromTick;
    private long durationTicks;
    private double damageAmount = 0.2;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setCenter(Location center) {
        setCenter(center.getX(), center.getZ());
    }

    public double getSize() {
        long now = Bukkit.getServer().getCurrentTick();
        if (durationTicks <= 0 || now >= fromTick + durationTicks) return toSize;
        double done = (now - fromTick) / (double) durationTicks;
        return fromSize + (toSize - fromSize) * done;
    }

    public void setSize(double size) {
        setSize(size, 0);
    }

    public void setSize(double size, long seconds) {
        fromSize = getSize();
        toSize = size;
        fromTick = Bukkit.getServer().getCurrentTick();
        durationTicks = seconds * 20;
    }

    public void setDamageAmount(double damage) {
        damageAmount = damage;
    }
}
