/*
 * Wraps the getCapability lookup in the gun script API's ammo check and ammo pull, so both see the
 * handler that TaczMaterials.append returns. The gun comes from the shadowed itemStack field
 * through fmp$gun. The amount asked for is 1 for the check and the method's int argument for the
 * pull. Both wrappers run the native lookup first and pass its result on, so append always starts
 * from the handler the script would have used.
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
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The script API that gun scripts use to check for and pull reload ammo. Each of its two methods
 * looks up the shooter's item handler exactly once, and that handler is what gets the cache
 * slots appended.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.item.ModernKineticGunScriptAPI", remap = false)
public abstract class TaczScriptSourcesMixin {
    @Unique
    private static final String CAPABILITY = "Lnet/minecraft/world/entity/LivingEntity;getCapability"
            + "(Lnet/neoforged/neoforge/capabilities/EntityCapability;Ljava/lang/Object;)Ljava/lang/Object;";

    /**
     * The gun the script is running for. The shape check requires this field, because neither
     * method takes the gun as an argument.
     */
    @Shadow
    private ItemStack itemStack;

    /**
     * Only presence is asked here, so one round is requested.
     */
    @WrapOperation(method = "hasAmmoToConsume()Z", at = @At(value = "INVOKE", target = CAPABILITY), remap = false)
    private Object fmp$check(LivingEntity shooter, EntityCapability<?, ?> capability, Object context,
                             Operation<Object> original) {
        // The amount passed to append is fixed at 1, because the check only needs to know whether
        // any round is there.
        return TaczMaterials.append(shooter, fmp$gun(), original.call(shooter, capability, context), 1);
    }

    /**
     * The int argument is the amount the reload still needs, which caps what the cache offers.
     */
    @WrapOperation(method = "consumeAmmoFromPlayer(I)I", at = @At(value = "INVOKE", target = CAPABILITY), remap = false)
    private Object fmp$consume(LivingEntity shooter, EntityCapability<?, ?> capability, Object context,
                               Operation<Object> original, @Local(argsOnly = true) int needed) {
        // needed is read from the target's own int parameter through @Local. For example, a reload
        // still short of 5 rounds asks append for 5.
        return TaczMaterials.append(shooter, fmp$gun(), original.call(shooter, capability, context), needed);
    }

    /**
     * An unset gun reads as empty, for which append hands back the native handler.
     */
    @Unique
    private ItemStack fmp$gun() {
        // The field is read on every call, so a gun set after construction is seen. A null field
        // becomes ItemStack.EMPTY instead of being passed on.
        return itemStack == null ? ItemStack.EMPTY : itemStack;
    }
}
