/*
 * Once GenericOrder.set has written order data onto a package box, passes that same box to
 * FactoryLogistics.stamp.
 */
package dev.dalreto.feedmepackages.mixin;

import dev.dalreto.feedmepackages.compat.FactoryLogistics;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "ru.zznty.create_factory_abstractions.generic.support.GenericOrder", remap = false)
public abstract class FactoryOrderStampMixin {
    /**
     * TAIL puts the call before the method's final return, after set has made its own changes to
     * the box.
     */
    @Inject(method = "set", at = @At("TAIL"))
    private static void fmp$seal(HolderLookup.Provider registries, ItemStack box, int orderId, int linkIndex,
                                 boolean finalLink, int index, boolean finalPackage, @Coerce Object context,
                                 CallbackInfo ci) {
        // Only the box is used; the other parameters are there only to match the target signature.
        FactoryLogistics.stamp(box);
    }
}
