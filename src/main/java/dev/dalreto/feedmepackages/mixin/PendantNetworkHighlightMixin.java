/*
 * Client-side tweak to the linked-network tick: when the local player's main-hand item is a
 * pendant that carries a network UUID, the tick sees a stock link stack tuned to that UUID instead
 * of the pendant. Any other held item, or a pendant with no network, passes through untouched. The
 * substitute stack is cached in two static fields and rebuilt only when the held pendant's network
 * changes.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedClientHandler;

import dev.dalreto.feedmepackages.item.PendantItem;
import dev.dalreto.feedmepackages.registry.FmpRegistries;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = LogisticallyLinkedClientHandler.class, remap = false)
public abstract class PendantNetworkHighlightMixin {
    /**
     * Network UUID that fmp$displayLink was last built for; null until a pendant with a network is
     * first held.
     */
    @Unique
    private static UUID fmp$displayFrequency;

    /**
     * Cached stock link stack; the same instance is returned on every tick while the network stays
     * the same.
     */
    @Unique
    private static ItemStack fmp$displayLink;

    /**
     * require = 0 lets the mixin apply without error when tick has no matching call.
     */
    @ModifyExpressionValue(method = "tick", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;getMainHandItem()Lnet/minecraft/world/item/ItemStack;"))
    private static ItemStack fmp$highlightHeldPendant(ItemStack held) {
        UUID network = held.getItem() instanceof PendantItem
                ? held.get(FmpRegistries.NETWORK.get()) : null;
        if (network == null) {
            return held;
        }
        // Holding pendant A and then pendant B rebuilds the stack for B; holding A on later ticks
        // reuses the cached stack, so no new stack is made each tick.
        if (!network.equals(fmp$displayFrequency)) {
            fmp$displayLink = AllBlocks.STOCK_LINK.asStack();
            // The UUID is written under "Freq" inside the block-entity data component of the fresh
            // stack.
            CustomData.update(DataComponents.BLOCK_ENTITY_DATA, fmp$displayLink,
                    tag -> tag.putUUID("Freq", network));
            fmp$displayFrequency = network;
        }
        return fmp$displayLink;
    }
}
