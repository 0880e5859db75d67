/*
 * Extends Building Gadgets' material handling with the cache at two points. When materials are
 * removed, the gadget's own inventory search runs first, and GadgetMaterials.fill then takes
 * whatever is still missing from the cache. When materials are counted, the native inventory count
 * gets the cache's share added on top.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.dalreto.feedmepackages.compat.gadgets.GadgetMaterials;

import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets Building Gadgets take and count materials from the cache after the player's own inventory.
 * GadgetBuildMixin guards the placements these takes pay for.
 */
@Pseudo
@Mixin(targets = "com.direwolf20.buildinggadgets2.util.BuildingUtils", remap = false)
public abstract class GadgetSourcesMixin {
    /**
     * removeStacksFromInventory calls the inventory search exactly once. The search strikes what
     * the inventory supplied from the list it is given, so after it the list holds only what is
     * still missing; fill then covers all of that from the cache or leaves the list as it is.
     * The simulate flag is passed through, so a simulated take commits nothing.
     */
    @WrapOperation(method = "removeStacksFromInventory(Lnet/minecraft/world/entity/player/Player;Ljava/util/List;"
            + "ZLnet/minecraft/core/GlobalPos;Lnet/minecraft/core/Direction;)Z",
            at = @At(value = "INVOKE", target = "Lcom/direwolf20/buildinggadgets2/util/BuildingUtils;checkInventoryForItems"
                    + "(Lnet/minecraft/world/entity/player/Inventory;Ljava/util/List;Z)V"),
            remap = false)
    private static void fmp$fill(Inventory inventory, List<ItemStack> remaining, boolean simulate,
                                 Operation<Void> original, @Local(argsOnly = true) Player player) {
        // The inventory runs first, so the cache is drawn on only for what the player's own items
        // could not cover.
        original.call(inventory, remaining, simulate);
        // It receives the same list, now shortened to the shortfall, along with the same simulate
        // flag.
        GadgetMaterials.fill(player, remaining, simulate);
    }

    /**
     * The native count is passed on, so count adds the cache to it rather than replacing it.
     */
    @ModifyReturnValue(method = "countItemStacks(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/ItemStack;)I",
            at = @At("RETURN"), remap = false)
    private static int fmp$count(int original, @Local(argsOnly = true) Player player,
                                 @Local(argsOnly = true) ItemStack prototype) {
        // Both the player and the queried prototype come from the method's own arguments.
        return GadgetMaterials.count(player, prototype, original);
    }
}
