/*
 * Hooks the save and load pair of a class that may be absent (@Pseudo), so that data MaidReturn
 * keeps in memory survives a save. The write side adds to the tag the target has already built.
 * The read side runs after the target has built the object and hands that object, together with
 * the raw tag, back to MaidReturn. Both hooks go through MaidReturn, so the key written and the
 * key read stay paired there.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.dalreto.feedmepackages.compat.maid.MaidReturn;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carries a bee's return trip to a maid through a save. MaidReturn keeps that trip only in memory,
 * so it is written into the bee's own tag and read back when the bee is loaded.
 */
@Pseudo
@Mixin(targets = "de.theidler.create_mobile_packages.robo.VirtualRobo", remap = false)
public abstract class MobileStorageMixin {
    /**
     * The tag the bee just wrote gets the return maid added, if this bee has one.
     */
    @ModifyReturnValue(method = "serializeNBT()Lnet/minecraft/nbt/CompoundTag;", at = @At("RETURN"), remap = false)
    private CompoundTag fmp$writeReturn(CompoundTag tag) {
        // At run time this is the target instance, so MaidReturn is given the bee itself. The tag
        // is changed in place, and the same object is returned.
        MaidReturn.writeReturn(this, tag);
        return tag;
    }

    /**
     * The loaded bee gets its return maid back from the same tag. The shape check allows no codec
     * but ItemStack.CODEC in the loader, so the bee is read key by key and the extra key does not
     * disturb it. A null bee or a tag without the key leaves no return maid.
     */
    @Inject(method = "deserializeNBT(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/nbt/CompoundTag;)"
            + "Lde/theidler/create_mobile_packages/robo/VirtualRobo;", at = @At("RETURN"), remap = false)
    private static void fmp$readReturn(ServerLevel level, CompoundTag tag, CallbackInfoReturnable<Object> cir) {
        // The return value is the object the target's loader built. Reading at RETURN means the
        // bee already exists when its maid is attached.
        MaidReturn.readReturn(cir.getReturnValue(), tag);
    }
}
