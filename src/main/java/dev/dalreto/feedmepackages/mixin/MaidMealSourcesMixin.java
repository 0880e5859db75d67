/*
 * Extends the maid meal tasks' start with cache food in three steps. The backpack lookup gets
 * cache slots appended after the native ones. The slot search tries native slots before the cache.
 * A whole start is dropped when a chosen cache meal can no longer be delivered. Both task classes
 * are targeted together through a start descriptor that names the maid type, and a bridge wrap
 * catches the failure around that descriptor's method.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dalreto.feedmepackages.compat.maid.MaidInventorySource;
import dev.dalreto.feedmepackages.consumption.AmmoService;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Lets a maid's meal task pick food from her cache once her backpack has none. MaidConsumptionPorts
 * pins start to exactly one backpack lookup, one slot search and one extraction, so the food she
 * eats is the one slot the search found.
 */
@Pseudo
@Mixin(targets = {
        "com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidWorkMealTask",
        "com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidHomeMealTask"
}, remap = false)
public abstract class MaidMealSourcesMixin {
    // Descriptor of the maid-typed start that both WrapOperations target.
    @Unique
    private static final String START =
            "start(Lnet/minecraft/server/level/ServerLevel;Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;J)V";

    /**
     * A cache meal that can no longer be served throws from its extraction instead of handing
     * over an empty stack, and the whole start is dropped here, so the task does not go on to eat
     * nothing. This wraps the compiler's bridge start(ServerLevel, LivingEntity, long), through
     * which the brain calls the task: @WrapMethod needs the exact parameter types, and EntityMaid
     * cannot be named here. The bridge is not part of the shape check, hence require = 0.
     */
    @WrapMethod(method = "start(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/LivingEntity;J)V",
            require = 0, remap = false)
    private void fmp$meal(ServerLevel level, LivingEntity maid, long time, Operation<Void> original) {
        // Only AmmoService.Unavailable is caught; any other failure still propagates from start.
        try {
            original.call(level, maid, time);
        } catch (AmmoService.Unavailable gone) {
            // The meal is skipped; the task tries again on a later tick.
        }
    }

    /**
     * The backpack the task searches gets one-item cache slots for food appended after the native
     * slots. meal returns the backpack unchanged when the maid has no cache.
     */
    @WrapOperation(method = START, at = @At(value = "INVOKE",
            target = "Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;"
                    + "getAvailableBackpackInv()Lnet/neoforged/neoforge/items/wrapper/CombinedInvWrapper;"),
            remap = false)
    private CombinedInvWrapper fmp$source(@Coerce LivingEntity maid, Operation<CombinedInvWrapper> original) {
        // The native backpack is fetched first and handed over, so the native slots keep their
        // positions.
        return MaidInventorySource.meal(maid, original.call(maid));
    }

    /**
     * Food in the backpack wins: the search runs over the native slots first and reaches the
     * cache slots only when none of them matched.
     */
    @WrapOperation(method = START, at = @At(value = "INVOKE",
            target = "Lcom/github/tartaricacid/touhoulittlemaid/util/ItemsUtil;"
                    + "findStackSlot(Lnet/neoforged/neoforge/items/IItemHandler;Ljava/util/function/Predicate;)I"),
            remap = false)
    private int fmp$nativeFirst(IItemHandler inventory, Predicate<ItemStack> accepts, Operation<Integer> original) {
        // The original search is passed in as a callback, so the native search itself is what runs
        // over each part.
        return MaidInventorySource.find(inventory, accepts, (source, filter) -> original.call(source, filter));
    }
}
