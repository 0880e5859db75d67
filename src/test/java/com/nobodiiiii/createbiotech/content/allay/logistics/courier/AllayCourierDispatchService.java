// Test fake of Create: Biotech's dispatch lookups; deliveries reach 64 blocks within a level.
package com.nobodiiiii.createbiotech.content.allay.logistics.courier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Offers static lookups for a package's destination. Both finders return null, so callers get no
 * target from them; only the distance check computes anything.
 */
public final class AllayCourierDispatchService {
    private AllayCourierDispatchService() {}

    public static AllayCourierTarget resolvePackageTarget(ServerLevel level, ItemStack box, Vec3 origin,
            ResourceKey<Level> dimension, BlockPos port) {
        return null;
    }

    static AllayCourierTarget findPlayer(ServerLevel level, String name, ItemStack box, Vec3 origin) {
        return null;
    }

    static boolean withinDeliveryDistance(ServerLevel from, ServerLevel to, Vec3 target, Vec3 origin) {
        // Levels are compared by reference, so different levels fail at once. For example, origin
        // (0,64,0) and target (0,64,64) are exactly 64 apart and pass; one block further fails.
        return from == to && target.distanceTo(origin) <= 64;
    }
}
