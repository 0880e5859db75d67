/*
 * Wraps fxntstorage's server handling of recipe transfers in FxntTransferContext scopes and lets
 * FxntMaterials stand in for the inventory. In handle, the viewer origin is captured before the
 * work is queued and then travels into the queued run. Around each collectAndPlace call,
 * FxntMaterials prepares a transfer, and the hooks report each backpack slot read and write to it
 * and let it decide each slot placement. The hooks find the active context through
 * FxntTransferContext.current(). If no context is active, or it has no transfer, they fall back to
 * the plain call.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dalreto.feedmepackages.compat.fxntstorage.FxntMaterials;
import dev.dalreto.feedmepackages.compat.fxntstorage.FxntTransferContext;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.network.TransferOrigin;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "net.fxnt.fxntstorage.network.packet.TransferRecipePacket", remap = false)
public abstract class FxntTransferMixin {
    @WrapOperation(method = "handle", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforge/network/handling/IPayloadContext;enqueueWork(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;"),
            remap = false)
    private CompletableFuture<Void> fmp$captureOrigin(IPayloadContext context, Runnable work,
                                                      Operation<CompletableFuture<Void>> original) {
        // The origin is claimed on the network thread and carried into the queued work
        var viewer = context.player() instanceof ServerPlayer player
                ? TransferOrigin.claim(player) : TransferOrigin.Viewer.UNKNOWN;
        // The queued runnable opens a context holding only the viewer, with no ingredients and no
        // transfer. The context is closed when work.run() returns or throws.
        return original.call(context, (Runnable) () -> {
            try (var scope = new FxntTransferContext(List.of(), null, false, viewer)) { work.run(); }
        });
    }

    @WrapMethod(method = "getMaxCraftableItems", remap = false)
    private int fmp$count(List<Ingredient> ingredients, Inventory inventory, IItemHandler backpack,
                          Operation<Integer> original) {
        // Only the inventory argument is swapped for FxntMaterials' counting view over these
        // ingredients; the backpack and the resulting count are left as they are.
        return original.call(ingredients, FxntMaterials.countView(inventory, ingredients), backpack);
    }

    @WrapMethod(method = "collectAndPlace", remap = false)
    private boolean fmp$provide(Ingredient ingredient, int slot, int amount, Inventory inventory,
                                IItemHandlerModifiable backpack, List<Slot> destinations,
                                Operation<Boolean> original) {
        // Resources close in reverse order, so the context closes before the transfer. A null
        // transfer is skipped by try-with-resources, and the context is then built with a null
        // transfer.
        try (var transfer = FxntMaterials.prepare(ingredient, slot, amount, inventory, backpack, destinations);
             var context = new FxntTransferContext(List.of(ingredient), transfer)) {
            // With no prepared transfer, the original runs against the player's real inventory;
            // otherwise it runs against the transfer's inventory.
            return original.call(ingredient, slot, amount, transfer == null ? inventory : transfer.inventory(),
                    backpack, destinations);
        }
    }

    @WrapOperation(method = "collectAndPlace", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforge/items/IItemHandlerModifiable;getStackInSlot(I)Lnet/minecraft/world/item/ItemStack;"),
            remap = false)
    private ItemStack fmp$observeRead(IItemHandlerModifiable source, int slot, Operation<ItemStack> original) {
        // The read is reported after the original call, with the exact stack it returned, and that
        // stack is returned unmodified.
        var stack = original.call(source, slot);
        var context = FxntTransferContext.current();
        if (context != null && context.transfer != null) context.transfer.read(source, slot, stack);
        return stack;
    }

    @WrapOperation(method = "collectAndPlace", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforge/items/IItemHandlerModifiable;setStackInSlot(ILnet/minecraft/world/item/ItemStack;)V"),
            remap = false)
    private void fmp$observeWrite(IItemHandlerModifiable source, int slot, ItemStack stack, Operation<Void> original) {
        // The copy is taken before the call, so the value reported is what was passed in, whatever
        // the handler later does with that stack object.
        var intendedRemainder = stack.copy();
        try {
            original.call(source, slot, stack);
        } finally {
            var context = FxntTransferContext.current();
            if (context != null && context.transfer != null) context.transfer.wrote(source, slot, intendedRemainder);
        }
    }

    @WrapOperation(method = "collectAndPlace", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/inventory/Slot;setByPlayer(Lnet/minecraft/world/item/ItemStack;)V"),
            remap = false)
    private void fmp$commitSource(Slot slot, ItemStack stack, Operation<Void> original) {
        var context = FxntTransferContext.current();
        // place gets the slot, the stack and a callback that performs the original setByPlayer
        // with whichever value place chooses. Without a transfer, the stack goes straight into the
        // slot.
        if (context != null && context.transfer != null)
            context.transfer.place(slot, stack, value -> original.call(slot, value));
        else original.call(slot, stack);
    }

    @WrapMethod(method = "lambda$handle$1", remap = false)
    private void fmp$releaseOwnPreview(IPayloadContext context, Operation<Void> original) {
        // The player's reservations on the open menu are cancelled before the original body runs,
        // so they are already released when the transfer starts reading slots.
        if (context.player() instanceof ServerPlayer player)
            CraftingReservations.cancel(player, player.containerMenu);
        // This context is built with no ingredients, no transfer and the flag true, and it stays
        // open for the whole original body, closing even if that body throws.
        try (var scope = new FxntTransferContext(List.of(), null, true)) {
            original.call(context);
        }
    }

    @WrapOperation(method = "lambda$handle$1", at = @At(value = "INVOKE",
            target = "Lnet/fxnt/fxntstorage/backpack/inventory/IBackpackContainer;setDataChanged()V"),
            remap = false)
    private void fmp$observePublication(@Coerce Object container, Operation<Void> original) {
        // nativePublished is called only after setDataChanged returns normally; if that call
        // throws, nothing is reported.
        original.call(container);
        FxntTransferContext.nativePublished();
    }
}
