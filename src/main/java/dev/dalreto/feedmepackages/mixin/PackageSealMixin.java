/*
 * Hooks the static PackageItem.setOrder, which stamps order data on a package stack, and passes
 * each finished box to DispatchScope.onCreated. Every argument except the box is ignored here, and
 * whether the box belongs to a scope is left to DispatchScope.
 */
package dev.dalreto.feedmepackages.mixin;

import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;

import dev.dalreto.feedmepackages.logistics.DispatchScope;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Seals the boxes Create's own packagers make for a request sent from a dispatch scope.
 */
@Mixin(value = PackageItem.class, remap = false)
public abstract class PackageSealMixin {
    /**
     * Packagers set the order data last, after the contents and the address, so at TAIL the box
     * is complete.
     */
    @Inject(method = "setOrder", at = @At("TAIL"))
    private static void fmp$seal(ItemStack box, int orderId, int linkIndex, boolean isFinalLink, int fragmentIndex,
                                 boolean isFinal, PackageOrderWithCrafts orderContext, CallbackInfo ci) {
        // Runs for every packaged order, not only scoped ones. The box is the same stack that
        // setOrder wrote to.
        DispatchScope.onCreated(box);
    }
}
