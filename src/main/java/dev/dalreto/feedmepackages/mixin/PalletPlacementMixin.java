/*
 * Wraps three calls inside NeoForge's onPlaceItemIntoWorld: the item's useOn, and the single-block
 * and multi-block placement events. WorldPlacement.observed sees the result of useOn first.
 * Whichever placement event then fires has its result passed through WorldPlacement.veto with the
 * same UseOnContext, so the two steps can be linked by that context. The target calls useOn before
 * the events, so for one placement observed runs before veto.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.dalreto.feedmepackages.consumption.WorldPlacement;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets a pallet placement charge its cache while NeoForge still holds the block snapshots, and
 * decide whether the placement event stands.
 */
@Mixin(value = CommonHooks.class, remap = false)
public abstract class PalletPlacementMixin {
    @WrapOperation(method = "onPlaceItemIntoWorld", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/Item;useOn(Lnet/minecraft/world/item/context/UseOnContext;)Lnet/minecraft/world/InteractionResult;"))
    private static InteractionResult fmp$observe(Item item, UseOnContext context, Operation<InteractionResult> original) {
        // The original use runs unchanged. observed only sees its result, which is passed on as
        // is.
        var result = original.call(item, context);
        WorldPlacement.observed(context, result);
        return result;
    }

    /**
     * The UseOnContext is taken from the target's own parameters (argsOnly), so it is the same
     * object that observed was given for this placement.
     */
    @WrapOperation(method = "onPlaceItemIntoWorld", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforge/event/EventHooks;onBlockPlace(Lnet/minecraft/world/entity/Entity;Lnet/neoforged/neoforge/common/util/BlockSnapshot;Lnet/minecraft/core/Direction;)Z"))
    private static boolean fmp$veto(Entity entity, BlockSnapshot snapshot, Direction face, Operation<Boolean> original,
                                    @Local(argsOnly = true) UseOnContext context) {
        // The native event is fired first, so its listeners still run. veto gets that boolean, and
        // its answer replaces it as the value the target acts on.
        return WorldPlacement.veto(context, original.call(entity, snapshot, face));
    }

    /**
     * Same as the single-block case, for placements that put down several blocks at once. The
     * snapshot list reaches the native event untouched.
     */
    @WrapOperation(method = "onPlaceItemIntoWorld", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforge/event/EventHooks;onMultiBlockPlace(Lnet/minecraft/world/entity/Entity;Ljava/util/List;Lnet/minecraft/core/Direction;)Z"))
    private static boolean fmp$vetoMany(Entity entity, List<BlockSnapshot> snapshots, Direction face,
                                        Operation<Boolean> original, @Local(argsOnly = true) UseOnContext context) {
        return WorldPlacement.veto(context, original.call(entity, snapshots, face));
    }
}
