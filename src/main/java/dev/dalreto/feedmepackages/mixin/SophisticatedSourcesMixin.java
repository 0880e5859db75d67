/*
 * Redirects a Sophisticated Core recipe-transfer handler so that, while
 * SophisticatedMaterials.current() returns a transfer, slot lookups, missing-stack lookups,
 * inventory overflow, recipe marking and menu syncing all go through that transfer or are
 * suppressed. Each handler reads current() on its own, so they all act on the same transfer for as
 * long as it is active. When current() is null, every handler calls the original code unchanged.
 * The target class is named by string and marked @Pseudo, so these hooks only take effect when
 * that class exists.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dalreto.feedmepackages.compat.sophisticated.SophisticatedMaterials;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Routes Sophisticated recipe transfers through the active staged transfer, when there is one. */
@Pseudo
@Mixin(
        targets = "net.p3pp3rf1y.sophisticatedcore.compat.recipeviewers.common.CraftingContainerRecipeTransferHandlerServer",
        remap = false)
public abstract class SophisticatedSourcesMixin {

    /** Swaps source slot lookups for the staged transfer's view of the slot. */
    @WrapOperation(
            method = {"getSlotWithStack(Lnet/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase;Ljava/lang/Iterable;Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/world/inventory/Slot;",
                    "addStack"},
            at = @At(value = "INVOKE",
                    target = "Lnet/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase;getSlot(I)Lnet/minecraft/world/inventory/Slot;"),
            remap = false)
    private static Slot fmp$stagedSource(@Coerce AbstractContainerMenu self, int index, Operation<Slot> original) {
        // The real lookup always runs first, so the staged transfer receives the actual slot to
        // wrap instead of only an index.
        var slot = original.call(self, index);
        var transfer = SophisticatedMaterials.current();
        // A null transfer means no staged transfer is running, and the original slot is returned
        // untouched.
        return transfer == null ? slot : transfer.slot(slot);
    }

    /** Swaps grid slot lookups for the staged transfer's view of the slot. */
    @WrapOperation(
            method = {"clearAndPutItemsIntoGrid", "putItemIntoGrid"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/inventory/AbstractContainerMenu;getSlot(I)Lnet/minecraft/world/inventory/Slot;"),
            remap = false)
    private static Slot fmp$stagedTarget(AbstractContainerMenu menu, int index, Operation<Slot> original) {
        // This target already takes AbstractContainerMenu, so no coercion is needed here, unlike
        // the source-slot hook.
        var slot = original.call(menu, index);
        var transfer = SophisticatedMaterials.current();
        return transfer == null ? slot : transfer.slot(slot);
    }

    /** When no slot holds the requested stack, falls back to the staged transfer's source. */
    @Inject(method = "getSlotWithStack(Lnet/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase;Lnet/minecraft/world/item/ItemStack;Ljava/util/List;Ljava/util/List;)Lnet/minecraft/world/inventory/Slot;",
            at = @At("RETURN"), cancellable = true, remap = false)
    private static void fmp$cacheSource(
            @Coerce Object menu,
            ItemStack requested,
            List<Integer> craftingSlots,
            List<Integer> inventorySlots,
            CallbackInfoReturnable<Slot> cir) {
        var transfer = SophisticatedMaterials.current();
        // Only a null result is replaced; a slot the original search found is kept even while a
        // transfer is active.
        if (transfer == null || cir.getReturnValue() != null) {
            return;
        }
        // The transfer decides which slot the requested stack maps to, based on the stack alone,
        // since the two index lists are not passed on.
        cir.setReturnValue(transfer.fallback(requested));
    }

    /** During a staged transfer, items are not added to the player inventory; the transfer records the overflow instead. */
    @WrapOperation(
            method = "putIntoInventory",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Inventory;add(Lnet/minecraft/world/item/ItemStack;)Z"),
            remap = false)
    private static boolean fmp$refuseOverflow(Inventory inventory, ItemStack stack, Operation<Boolean> original) {
        var transfer = SophisticatedMaterials.current();
        if (transfer == null) {
            return original.call(inventory, stack);
        }
        // No stack is passed to overflow(); the call is only a signal that the caller hit the
        // inventory-add path.
        transfer.overflow();
        // Returning true reports the stack as fully accepted, so the caller proceeds as if the add
        // had succeeded, yet the player inventory is never changed.
        return true;
    }

    /** Skips marking the recipe as used while a staged transfer is active. */
    @WrapOperation(
            method = {"lambda$clearAndPutItemsIntoGrid$0",
                    "lambda$clearAndPutItemsIntoGrid$2"},
            at = @At(value = "INVOKE",
                    target = "Lnet/p3pp3rf1y/sophisticatedcore/common/gui/ICraftingContainer;setRecipeUsed(Lnet/minecraft/resources/ResourceLocation;)V"),
            remap = false)
    private static void fmp$deferRecipe(@Coerce Object crafting, ResourceLocation recipe, Operation<Void> original) {
        // Both wrapped lambdas skip setRecipeUsed whenever a transfer is active, whatever the
        // recipe id.
        if (SophisticatedMaterials.current() != null) {
            return;
        }
        original.call(crafting, recipe);
    }

    /** Skips broadcasting menu changes while a staged transfer is active. */
    @WrapOperation(
            method = "setItems",
            at = @At(value = "INVOKE",
                    target = "Lnet/p3pp3rf1y/sophisticatedcore/common/gui/StorageContainerMenuBase;broadcastChanges()V"),
            remap = false)
    private static void fmp$deferSync(@Coerce AbstractContainerMenu menu, Operation<Void> original) {
        if (SophisticatedMaterials.current() == null) {
            original.call(menu);
        }
    }
}
