/*
 * Wraps JEI's server-side setItems so that, for menus CraftingService supports, the whole edit
 * runs inside a cursor reservation scope and a crafting-grid edit scope. Both scopes open before
 * the original call and close through try-with-resources in reverse order, grid then cursor, even
 * when the call throws.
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
public abstract class JeiServerEditMixin {

    @WrapMethod(method = "setItems", remap = false)
    private static void fmp$nativeEdit(Player player, List<?> operations, List<?> inputs,
                                       List<?> inventory, boolean maximum, boolean completeSets,
                                       Operation<Void> original) {
        // Non-server players and unsupported menus skip both scopes and run the original as is.
        if (player instanceof ServerPlayer server &&
                CraftingService.supported(server.containerMenu)) {
            // Both scopes are keyed to the player's currently open menu, the same one the edit
            // will change.
            try (CursorReservations.Scope cursor =
                     CursorReservations.beforeClick(server, server.containerMenu);
                 CraftingReservations.Scope grid =
                     CraftingReservations.beginGridEdit(server, server.containerMenu)) {
                original.call(player, operations, inputs, inventory, maximum, completeSets);
            }
            // Returning here keeps the original from running a second time.
            return;
        }
        original.call(player, operations, inputs, inventory, maximum, completeSets);
    }
}
