// Test fake of Create: Mobile Packages' helpers: a bee port serves 64 blocks around it.
package de.theidler.create_mobile_packages;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * isWithinRange ignores the level and measures between block centres. Positions (0,0,0) and
 * (64,0,0) are exactly 64 apart and pass; (65,0,0) fails.
 */
public final class CMPHelper {
    private CMPHelper() {}

    public static boolean isWithinRange(Level level, BlockPos first, BlockPos second) {
        return first.getCenter().distanceTo(second.getCenter()) <= 64;
    }
}
