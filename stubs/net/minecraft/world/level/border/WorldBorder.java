// Stand-in for Minecraft's WorldBorder (not served here): a square around a centre that blocks must lie within.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double getMinX() { return centerX - size / 2; }
    public double getMaxX() { return centerX + size / 2; }
    public double getMinZ() { return centerZ - size / 2; }
    public double getMaxZ() { return centerZ + size / 2; }

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    /**
     * Listeners are not told here; Minecraft notifies its border listeners of the new size.
     */
    public void setSize(double size) { this.size = size; }

    /** A block is inside when any part of it is. */
    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }
}
