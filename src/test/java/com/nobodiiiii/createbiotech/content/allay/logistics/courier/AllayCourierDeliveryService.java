// Test fake of Create: Biotech's end of a delivery: its outcome and the drops when it fails.
package com.nobodiiiii.createbiotech.content.allay.logistics.courier;

import com.nobodiiiii.createbiotech.content.allay.entity.courier.AllayCourierEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Defines a delivery result record and two package-private drop helpers. The helpers have empty
 * bodies, so a failed delivery here drops nothing and leaves the level unchanged.
 */
public final class AllayCourierDeliveryService {
    private AllayCourierDeliveryService() {}

    public record DeliveryResult(boolean finished, boolean returnCarrier, boolean packageDelivered) {}

    static void dropCarrierOnly(ServerLevel level, Vec3 at) {}

    static void failAndDrop(ItemStack box, AllayCourierEntity.Mission mission, ServerLevel level, Vec3 at) {}
}
