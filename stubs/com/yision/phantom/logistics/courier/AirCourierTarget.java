// Stand-in for Create Phantom's courier targets (not served here): where an air courier flies a package.
package com.yision.phantom.logistics.courier;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface AirCourierTarget {
    ResourceKey<Level> dimension();

    record PhantomPortTarget(ResourceKey<Level> dimension, BlockPos pos) implements AirCourierTarget {}

    record PlayerTarget(UUID playerId, ResourceKey<Level> dimension) implements AirCourierTarget {}
}
