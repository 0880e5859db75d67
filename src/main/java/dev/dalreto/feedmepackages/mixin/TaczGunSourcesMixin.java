/*
 * Wraps the single getCapability call in two reload checks of the gun item, canReload and
 * hasInventoryAmmo. The object the native lookup returns is given to TaczMaterials.append together
 * with the shooter and the gun. Whatever append returns replaces that object, so the rest of the
 * check counts over what append supplied. The method list and the target descriptor must stay in
 * step with what the shape check inspects.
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
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets the gun's own reload checks see cache ammo. Both checks look up the shooter's item handler
 * exactly once (MixinConsumptionShapes.hasTaczPorts), so that single lookup is the one port
 * wrapped here.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.api.item.gun.AbstractGunItem", remap = false)
public abstract class TaczGunSourcesMixin {
    /**
     * Descriptor of LivingEntity.getCapability with a context argument. Its return type is Object,
     * which is why the wrapper returns Object too.
     */
    @Unique
    private static final String CAPABILITY = "Lnet/minecraft/world/entity/LivingEntity;getCapability"
            + "(Lnet/neoforged/neoforge/capabilities/EntityCapability;Ljava/lang/Object;)Ljava/lang/Object;";

    /**
     * The native handler is fetched first and handed to append together with the gun argument.
     * These are yes/no checks, so one round of ammo is all that is asked for; append returns the
     * native handler unchanged when the cache cannot take part.
     */
    @WrapOperation(method = {
            "canReload(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;)Z",
            "hasInventoryAmmo(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;Z)Z"
    }, at = @At(value = "INVOKE", target = CAPABILITY), remap = false)
    private Object fmp$sources(LivingEntity shooter, EntityCapability<?, ?> capability, Object context,
                               Operation<Object> original, @Local(argsOnly = true) ItemStack gun) {
        // The native lookup runs first with its arguments unchanged. The gun comes from the
        // target's ItemStack parameter through @Local, because the capability call itself does not
        // carry it.
        return TaczMaterials.append(shooter, gun, original.call(shooter, capability, context), 1);
    }
}
