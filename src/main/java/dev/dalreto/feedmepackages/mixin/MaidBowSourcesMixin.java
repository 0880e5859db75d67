/*
 * Routes a maid's bow ammo lookup through MaidInventorySource. Wrapping getArrow marks the maid as
 * the current actor on this thread; the getAvailableInv wrap then builds one bow inventory source
 * and caches it for that actor, so lookups later in the same getArrow call reuse it. findArrow's
 * slot search is handed to MaidInventorySource.find. getArrow saves and restores both
 * thread-locals, so a nested call leaves the outer call's state intact.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dalreto.feedmepackages.compat.maid.MaidInventorySource;
import dev.dalreto.feedmepackages.consumption.AmmoService;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "com.github.tartaricacid.touhoulittlemaid.entity.task.TaskBowAttack", remap = false)
public abstract class MaidBowSourcesMixin {

    /**
     * Inventory source cached for the getArrow call running on this thread; cleared at the start
     * of each call.
     */
    @Unique
    private static final ThreadLocal<CombinedInvWrapper> fmp$inventory = new ThreadLocal<>();

    /**
     * Maid whose getArrow call is running on this thread; the cache is only used for this exact
     * entity.
     */
    @Unique
    private static final ThreadLocal<LivingEntity> fmp$actor = new ThreadLocal<>();

    @WrapMethod(method = "getArrow", remap = false)
    private AbstractArrow fmp$arrow(@Coerce LivingEntity maid, float distance,
                                     Operation<AbstractArrow> original) {
        // Outer values are saved so a nested getArrow can put them back in finally.
        CombinedInvWrapper previous = fmp$inventory.get();
        LivingEntity actor = fmp$actor.get();
        // Clearing the cache forces this call to build its own source on the first
        // getAvailableInv.
        fmp$inventory.remove();
        fmp$actor.set(maid);
        try {
            AbstractArrow result = original.call(maid, distance);
            // Only runs when getAvailableInv was reached in this call and produced a
            // MaidInventorySource.
            if (fmp$inventory.get() instanceof MaidInventorySource source) {
                source.validateFreeArrow();
            }
            return result;
        } catch (AmmoService.Unavailable changed) {
            return null;
        } finally {
            // Restores the outer call's values, or removes the entries when there were none.
            if (previous == null) {
                fmp$inventory.remove();
            }
            else {
                fmp$inventory.set(previous);
            }
            if (actor == null) {
                fmp$actor.remove();
            }
            else {
                fmp$actor.set(actor);
            }
        }
    }

    @WrapOperation(method = {"getArrow", "findArrow"},
        at = @At(value = "INVOKE",
            target = "Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;" +
                "getAvailableInv(Z)Lnet/neoforged/neoforge/items/wrapper/CombinedInvWrapper;"),
        remap = false)
    private CombinedInvWrapper fmp$source(@Coerce LivingEntity maid, boolean handsFirst,
                                           Operation<CombinedInvWrapper> original) {
        // Reuse is by identity, so a different maid during the same call gets its own source.
        if (fmp$actor.get() == maid && fmp$inventory.get() != null) {
            return fmp$inventory.get();
        }
        CombinedInvWrapper source = MaidInventorySource.bow(maid,
            original.call(maid, handsFirst));
        // Caching happens only inside this maid's getArrow; a findArrow reached any other way
        // builds a fresh source on every call.
        if (fmp$actor.get() == maid) {
            fmp$inventory.set(source);
        }
        return source;
    }

    @WrapOperation(method = "findArrow", at = @At(value = "INVOKE",
            target = "Lcom/github/tartaricacid/touhoulittlemaid/util/ItemsUtil;" +
                "findStackSlot(Lnet/neoforged/neoforge/items/IItemHandler;" +
                "Ljava/util/function/Predicate;)I"),
        remap = false)
    private int fmp$nativeProviders(IItemHandler inv, Predicate<ItemStack> accepts,
                                     Operation<Integer> original) {
        // The original search is handed in as a callback, so MaidInventorySource.find can run it
        // on any handler and filter it chooses.
        return MaidInventorySource.find(inv, accepts,
            (source, filter) -> original.call(source, filter));
    }
}
