/*
 * Wraps the one getCapability lookup in LivingEntityShoot.consumeAmmoFromPlayer, where guns that
 * fire from the inventory draw each shot's ammo. The native handler is fetched first.
 * TaczMaterials.append then gets the shooter, the gun and the shot's need, and the method takes
 * its ammo from whatever append returns.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.dalreto.feedmepackages.compat.tacz.TaczMaterials;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.EntityCapability;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Guns that fire straight from the inventory take each shot's ammo here. The method looks up the
 * shooter's item handler exactly once, and that handler gets the cache slots appended.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.entity.shooter.LivingEntityShoot", remap = false)
public abstract class TaczShootSourcesMixin {
    /**
     * The gun and the amount the shot needs are both the method's own arguments.
     */
    @WrapOperation(method = "consumeAmmoFromPlayer(ILnet/minecraft/world/item/ItemStack;Z)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;getCapability"
                    + "(Lnet/neoforged/neoforge/capabilities/EntityCapability;Ljava/lang/Object;)Ljava/lang/Object;"),
            remap = false)
    private Object fmp$consume(LivingEntity shooter, EntityCapability<?, ?> capability, Object context,
                               Operation<Object> original, @Local(argsOnly = true) int needed,
                               @Local(argsOnly = true) ItemStack gun) {
        // Each @Local is picked by type among the method's parameters: the int is the shot's need
        // and the ItemStack is the gun. For example, a shot that needs 1 round asks append for 1.
        return TaczMaterials.append(shooter, gun, original.call(shooter, capability, context), needed);
    }
}
