// Stand-in for Create Phantom's flight math (not served here).
package com.yision.phantom.logistics.courier.flight;

import net.minecraft.world.phys.Vec3;

public final class AirCourierFlightMath {
    private AirCourierFlightMath() {}

    /** A unit direction; a zero vector points along +x. */
    public static Vec3 sanitizeNonNegativeDirection(Vec3 direction) {
        double length = direction.length();
        return length < 1.0E-7 ? new Vec3(1, 0, 0) : direction.scale(1 / length);
    }
}
