/*
 * Extends effortless building's inventory helpers so the item counts and consumption it sees pass
 * through EffortlessMaterials, which gets the player, the item and the helper's own result and
 * returns the value used in its place. Every stack shrink inside consumeItems is also reported to
 * EffortlessOperation as a payment taken from the player's inventory.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.dalreto.feedmepackages.compat.effortless.EffortlessMaterials;
import dev.dalreto.feedmepackages.compat.effortless.EffortlessOperation;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "neoforge.nl.requios.effortlessbuilding.utilities.InventoryHelper", remap = false)
public abstract class EffortlessSourcesMixin {
    @ModifyReturnValue(method = "findTotalItemsInInventory(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/Item;)I", at = @At("RETURN"), remap = false)
    private static int fmp$count(int original, Player player, Item item) {
        // The helper's own total is passed in, and whatever count returns becomes the method's
        // result.
        return EffortlessMaterials.count(player, item, original);
    }

    @ModifyReturnValue(method = "consumeItems(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/Item;I)I", at = @At("RETURN"), remap = false)
    private static int fmp$take(int original, Player player, Item item, int requested) {
        // Both the requested amount and the helper's own result go to consume, and its answer
        // replaces the return value.
        return EffortlessMaterials.consume(player, item, requested, original);
    }

    @WrapOperation(method = "consumeItems(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/Item;I)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;shrink(I)V"), remap = false)
    private static void fmp$receipt(ItemStack stack, int amount, Operation<Void> original,
                                    @Local(argsOnly = true) Player player) {
        // shrink changes the stack in place, so a copy taken beforehand is the only record of the
        // count and item before removal.
        var before = stack.copy();
        original.call(stack, amount);
        // For example, a stack that goes from 10 to 7 gives removed = 3.
        int removed = before.getCount() - stack.getCount();
        // A report is made only when something was removed and the stack either emptied or is
        // still the same item with the same components. The emptiness test is needed because an
        // emptied stack is not treated as the same item. The report uses the pre-shrink item at
        // the removed count, which is 3 in the example above.
        if (removed > 0 && (stack.isEmpty() || ItemStack.isSameItemSameComponents(before, stack)))
            EffortlessOperation.paidInventory(player, before.copyWithCount(removed));
    }
}
