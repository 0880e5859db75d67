/*
 * Wraps the effortless building server handler for place-build-mode packets so that one whole
 * placement runs inside an EffortlessOperation scope opened for the sending player. Inside that
 * handler, five wrappers fetch the scope through EffortlessOperation.current() and report to it:
 * each position checked, each setBlock together with a snapshot taken before it, item consumption,
 * item returns, and the final undo record. When no scope is current, each wrapper calls straight
 * through. The inner hooks see the scope only while fmp$batch's try-with-resources is open around
 * the original handler. Because of @Pseudo, nothing is applied when the target class is absent.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dalreto.feedmepackages.compat.effortless.EffortlessOperation;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "neoforge.nl.requios.effortlessbuilding.network.PacketHandler", remap = false)
public abstract class EffortlessBuildMixin {
    /**
     * The one descriptor shared by all six injections, so every wrapper targets the same handler;
     * editing this signature retargets all of them at once.
     */
    private static final String PLACE = "handlePlaceBuildMode(Lneoforge/nl/requios/effortlessbuilding/network/PlaceBuildModePacket;Lnet/minecraft/server/level/ServerPlayer;)V";

    @WrapMethod(method = PLACE, remap = false)
    private static void fmp$batch(@Coerce Object packet, ServerPlayer player, Operation<Void> original) {
        // close() runs whether the handler returns or throws, so the scope lasts exactly as long
        // as this one packet's handling.
        try (var scope = EffortlessOperation.open(player)) {
            original.call(packet, player);
        }
    }

    @WrapOperation(method = PLACE, at = @At(value = "INVOKE",
            target = "Lneoforge/nl/requios/effortlessbuilding/buildmode/BuildSettings;canPlaceAt(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lneoforge/nl/requios/effortlessbuilding/buildmode/BuildSettings$ReplaceMode;Lnet/minecraft/world/item/ItemStack;)Z"),
            remap = false)
    private static boolean fmp$position(Level level, BlockPos pos, @Coerce Object mode, ItemStack filter,
                                        Operation<Boolean> original) {
        var scope = EffortlessOperation.current();
        // The position is reported before the original canPlaceAt check runs, so rejected
        // positions are reported too.
        if (scope != null) scope.position(pos);
        return original.call(level, pos, mode, filter);
    }

    @WrapOperation(method = PLACE, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z"),
            remap = false)
    private static boolean fmp$placed(ServerLevel level, BlockPos pos, BlockState state, int flags,
                                      Operation<Boolean> original) {
        var scope = EffortlessOperation.current();
        // Without a scope there is no snapshot and no report, just the plain setBlock.
        if (scope == null) return original.call(level, pos, state, flags);
        // The snapshot must be taken before the original call, because afterwards the position
        // already holds the new state.
        var before = BlockSnapshot.create(level.dimension(), level, pos);
        boolean result = false;
        try {
            // Assigning inside the return lets the finally block see true on a successful
            // placement rather than the default false.
            return result = original.call(level, pos, state, flags);
        } finally {
            // Reported even when setBlock throws, with result left false
            scope.placement(before, state, level.getBlockEntity(pos), state.getBlock().asItem(), result);
        }
    }

    @WrapOperation(method = PLACE, at = @At(value = "INVOKE",
            target = "Lneoforge/nl/requios/effortlessbuilding/utilities/InventoryHelper;giveOrDropItems(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/Item;I)V"),
            remap = false)
    private static void fmp$return(Player player, Item item, int amount, Operation<Void> original) {
        var scope = EffortlessOperation.current();
        // The return is only offered when the player is a ServerPlayer. The scope gets a callback
        // that performs the original give-or-drop. If deferReturn answers true, the immediate call
        // is skipped; otherwise the items are given now.
        if (scope != null && player instanceof ServerPlayer server
                && scope.deferReturn(server, () -> original.call(player, item, amount))) return;
        original.call(player, item, amount);
    }

    @WrapOperation(method = PLACE, at = @At(value = "INVOKE",
            target = "Lneoforge/nl/requios/effortlessbuilding/utilities/InventoryHelper;consumeItems(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/item/Item;I)I"),
            remap = false)
    private static int fmp$charge(Player player, Item item, int amount, Operation<Integer> original) {
        var scope = EffortlessOperation.current();
        // Players that are not server players, or that the scope does not own, are charged by the
        // plain call with no billing flag.
        if (scope == null || !(player instanceof ServerPlayer server) || !scope.owns(server)) return original.call(player, item, amount);
        // billing(true) hands back the previous flag, and the finally block restores it, so a
        // nested or throwing consume leaves the flag as it was found.
        boolean before = scope.billing(true);
        try { return original.call(player, item, amount); }
        finally { scope.billing(before); }
    }

    @WrapOperation(method = PLACE, at = @At(value = "INVOKE",
            target = "Lneoforge/nl/requios/effortlessbuilding/utilities/UndoManager;recordOperation(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/resources/ResourceKey;Ljava/util/Map;)V"),
            remap = false)
    private static void fmp$history(ServerPlayer player, ResourceKey<Level> dimension, Map<BlockPos, ?> changes,
                                    Operation<Void> original) {
        var scope = EffortlessOperation.current();
        // settle runs before the emptiness check below, so whatever it leaves in changes decides
        // whether an undo entry is written.
        if (scope != null && scope.owns(player)) scope.settle(changes);
        // No undo entry is recorded when nothing is left to record
        if (!changes.isEmpty()) original.call(player, dimension, changes);
    }
}
