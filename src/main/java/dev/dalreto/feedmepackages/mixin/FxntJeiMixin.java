/*
 * Hooks Create: Storage's three JEI transfer handlers at two points. Where a handler fetches the
 * player inventory, it can get a read-only preview that also holds cache stacks for the recipe's
 * ingredients, so the transfer check counts them. Where the handler sends its transfer packet, the
 * send is bracketed by origin messages naming JEI. Both wraps target all three transferRecipe
 * methods through descriptors built from one shared tail.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.client.ClientCompatibility;
import dev.dalreto.feedmepackages.client.ClientMaterials;
import dev.dalreto.feedmepackages.client.ClientTransferOrigin;
import dev.dalreto.feedmepackages.compat.fxntstorage.FxntMaterials;
import dev.dalreto.feedmepackages.network.TransferOrigin;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The JEI side of Create: Storage's transfers. Each handler reads the player inventory once to
 * decide whether the recipe can be moved, and sends one transfer packet; the server side is
 * FxntTransferMixin.
 */
@Pseudo
@Mixin(targets = {
        "net.fxnt.fxntstorage.compat.jei.JEICraftingTransferHandler",
        "net.fxnt.fxntstorage.compat.jei.JEIStonecuttingTransferHandler",
        "net.fxnt.fxntstorage.compat.jei.JEIBackpackCraftingTransferHandler"
}, remap = false)
public abstract class FxntJeiMixin {
    // The shared tail of every transferRecipe descriptor: recipe holder, slots view, player, two
    // booleans, and the transfer-error return type.
    @Unique
    private static final String REST = "Lnet/minecraft/world/item/crafting/RecipeHolder;"
            + "Lmezz/jei/api/gui/ingredient/IRecipeSlotsView;Lnet/minecraft/world/entity/player/Player;ZZ)"
            + "Lmezz/jei/api/recipe/transfer/IRecipeTransferError;";
    /**
     * One descriptor per handler, with the menu type MixinCraftingShapes.hasFxntPreview derives from
     * the class name; each handler has only its own.
     */
    @Unique
    private static final String CRAFTING = "transferRecipe(Lnet/minecraft/world/inventory/CraftingMenu;" + REST;
    // Same tail, with the stonecutter menu as the first parameter.
    @Unique
    private static final String STONECUTTING = "transferRecipe(Lnet/minecraft/world/inventory/StonecutterMenu;" + REST;
    // Same tail, with Create: Storage's backpack menu as the first parameter.
    @Unique
    private static final String BACKPACK = "transferRecipe(Lnet/fxnt/fxntstorage/backpack/client/menu/BackpackMenu;" + REST;

    /**
     * The handler checks the recipe against an availability-only copy of the inventory with the
     * cache stacks appended, so JEI offers transfers the server can fill from the cache. Nothing
     * is taken here. The copy is used only while JEI crafting is on and the server reports
     * Create: Storage ready.
     */
    @WrapOperation(method = {CRAFTING, STONECUTTING, BACKPACK}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Player;getInventory()Lnet/minecraft/world/entity/player/Inventory;"),
            remap = false)
    private Inventory fmp$preview(Player player, Operation<Inventory> original,
                                  @Local(argsOnly = true) RecipeHolder<?> recipe) {
        // The real inventory is fetched first and is returned as it is whenever the preview is
        // off.
        Inventory inventory = original.call(player);
        // Both conditions must hold; either one switched off leaves the handler on the plain
        // inventory.
        if (!FmpConfig.jeiCraftingEnabled() || !ClientCompatibility.fxntSourcesAvailable()) return inventory;
        // Only the client's crafting stacks matching this recipe's ingredients feed the preview.
        return FxntMaterials.preview(inventory, ClientMaterials.craftingStacks(), recipe.value().getIngredients());
    }

    /**
     * The transfer packet goes out between a start and an end message that declare JEI as its
     * origin, which the server claims before it lets the transfer draw from the cache.
     */
    @WrapOperation(method = {CRAFTING, STONECUTTING, BACKPACK}, at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforge/network/PacketDistributor;sendToServer(Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;[Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;)V"),
            remap = false)
    private void fmp$origin(CustomPacketPayload packet, CustomPacketPayload[] rest, Operation<Void> original) {
        // The original send runs inside the callback, so the start and end messages bracket
        // exactly this one packet.
        ClientTransferOrigin.send(TransferOrigin.Viewer.JEI, () -> original.call(packet, rest));
    }
}
