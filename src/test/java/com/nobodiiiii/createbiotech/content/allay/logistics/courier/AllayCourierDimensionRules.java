// Test fake of Create: Biotech's rule for which dimensions a courier may fly to: any.
package com.nobodiiiii.createbiotech.content.allay.logistics.courier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * canTarget ignores both the source level and the destination key and always returns true, so
 * every dimension check made through it passes.
 */
public final class AllayCourierDimensionRules {
    private AllayCourierDimensionRules() {}

    public static boolean canTarget(ServerLevel from, ResourceKey<Level> to) { return true; }
}
