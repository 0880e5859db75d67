/*
 * Wraps JEI's server-side setItemsWithResult the same way: for menus CraftingService supports, the
 * edit runs inside a cursor reservation scope and a crafting-grid edit scope, and its boolean
 * result is passed back unchanged. try-with-resources closes the grid scope and then the cursor
 * scope after the call returns or throws.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.consumption.CraftingService;
import dev.dalreto.feedmepackages.interaction.CursorReservations;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "mezz.jei.common.transfer.BasicRecipeTransferHandlerServer", remap = false)
public abstract class JeiServerResultEditMixin {

    @WrapMethod(method = "setItemsWithResult", remap = false)
    private static boolean fmp$nativeEdit(Player player,
                                          List<?> operations,
                                          List<?> inputs,
                                          List<?> inventory,
                                          boolean maximum,
                                          boolean completeSets,
                                          Operation<Boolean> original) {
        // Non-server players and unsupported menus go straight to the original with no scopes.
        if (player instanceof ServerPlayer server &&
                CraftingService.supported(server.containerMenu)) {
            // Scopes are opened on the player's current menu before JEI moves any items.
            try (CursorReservations.Scope cursor =
                     CursorReservations.beforeClick(server, server.containerMenu);
                 CraftingReservations.Scope grid =
                     CraftingReservations.beginGridEdit(server, server.containerMenu)) {
                // Returning from inside the try closes both scopes after the result is computed,
                // and the original runs only once.
                return original.call(player, operations, inputs, inventory, maximum,
                    completeSets);
            }
        }
        return original.call(player, operations, inputs, inventory, maximum, completeSets);
    }
}
