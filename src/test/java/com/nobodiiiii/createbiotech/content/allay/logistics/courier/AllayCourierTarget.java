// Test fake of Create: Biotech's courier destinations: an allay port or a player.
package com.nobodiiiii.createbiotech.content.allay.logistics.courier;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * A marker interface with two record implementations: a port given by dimension, block position
 * and sub-level id, or a player given by id and dimension.
 */
public interface AllayCourierTarget {
    record AllayPortTarget(ResourceKey<Level> dimension, BlockPos pos, UUID subLevelId) implements AllayCourierTarget {}

    record PlayerTarget(UUID playerId, ResourceKey<Level> dimension) implements AllayCourierTarget {}
}
