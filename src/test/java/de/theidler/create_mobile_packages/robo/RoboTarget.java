// Test fake of Create: Mobile Packages' bee destination, as far as the bee above asks it.
package de.theidler.create_mobile_packages.robo;

import net.minecraft.world.phys.Vec3;

/**
 * A bee destination: a position to fly to, and a check that it accepts a given bee.
 */
public interface RoboTarget {
    Vec3 getTargetPos();

    boolean isValid(VirtualRobo robo);
}
