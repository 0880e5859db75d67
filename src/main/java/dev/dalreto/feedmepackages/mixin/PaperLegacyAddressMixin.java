package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.lang.reflect.Method;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Resolves courier addresses written as {@code @PlayerName} through the plain name when no
 * target matches the address itself.
 *
 * <p>The resolved target is only accepted when its entity is a player with exactly that name, so a
 * reused alias cannot redirect the package.
 */
@Pseudo
@Mixin(targets = "com.kreidev.cmpackagecouriers.plane.CardboardPlaneManager", remap = false)
public abstract class PaperLegacyAddressMixin {
    /**
     * Looked up once from the runtime class of the first alias resolved, then reused for every
     * later alias. This assumes all targets share that class.
     */
    @Unique
    private static Method fmp$entity;

    @WrapOperation(method = "addPlane(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/phys/Vec3;FFLnet/minecraft/world/item/ItemStack;Z)Z", at = @At(value = "INVOKE", target = "Lcom/kreidev/cmpackagecouriers/CourierTarget;getActiveTarget(Ljava/lang/String;)Lcom/kreidev/cmpackagecouriers/CourierTarget;"), remap = false)
    private static @Coerce Object fmp$playerAlias(String address, Operation<Object> original) {
        Object exact = original.call(address);
        // An exact match always wins. Addresses without a leading "@" keep the original result,
        // null included.
        if (exact != null || !address.startsWith("@")) {
            return exact;
        }
        // For example "@Steve" is retried as "Steve".
        Object alias = original.call(address.substring(1));
        if (alias == null) {
            return null;
        }
        try {
            if (fmp$entity == null) {
                fmp$entity = alias.getClass().getMethod("getEntity");
            }
            // The alias counts only if its entity is a Player whose profile name equals the
            // address without "@", compared case-sensitively.
            return fmp$entity.invoke(alias) instanceof Player player
                    && player.getGameProfile().getName().equals(address.substring(1))
                    ? alias : null;
        } catch (ReflectiveOperationException exception) {
            // A reflection failure is thrown, not turned into a missing target.
            throw new IllegalStateException("Cannot resolve the native courier player target",
                    exception);
        }
    }
}
