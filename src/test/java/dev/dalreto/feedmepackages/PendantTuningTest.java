/*
 * Tests for tuning a pendant. The pendant is used on a block entity that carries Create's
 * LogisticallyLinkedBehaviour, and a successful use stores that network's UUID in the pendant's
 * NETWORK component. Wearing a copy of the tuned pendant makes AccessGate resolve the player's
 * handle to that network. A network that is locked under another owner refuses the tuning, and a
 * block with no link ignores the pendant.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.service.AccessGate;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PendantTuningTest {
    @TempDir Path run;

    private static InteractionResult useOnLink(net.minecraft.server.level.ServerPlayer player, BlockPos pos) {
        var hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // The held item's useOn is called directly with a hit on the block's top face.
        return player.getMainHandItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    @Test
    void aPendantUsedOnALinkTakesItsNetworkAndTheWornPendantCarriesIt() {
        try (var host = Worlds.start(run)) {
            var player = host.join("Steve");
            var level = host.server().overworld();
            var network = UUID.randomUUID();
            var link = new SmartBlockEntity(new BlockPos(1, 64, 1));
            link.addBehaviour(new LogisticallyLinkedBehaviour(link, network));
            level.setBlockEntity(link);
            player.setItemInHand(InteractionHand.MAIN_HAND, FmpRegistries.PENDANT.toStack());
            assertEquals(InteractionResult.SUCCESS, useOnLink(player, link.getBlockPos()));
            var pendant = player.getMainHandItem();
            assertEquals(network, pendant.get(FmpRegistries.NETWORK.get()));

            // A copy is worn while the original stays in the hand.
            Worlds.wear(player, pendant.copy());
            assertEquals(network, AccessGate.resolve(player).handle().networkId());
        }
    }

    @Test
    void aLockedNetworkRefusesAnotherPlayerAndPlainBlocksDoNothing() {
        try (var host = Worlds.start(run)) {
            var player = host.join("Alex");
            var network = UUID.randomUUID();
            var link = new SmartBlockEntity(new BlockPos(2, 64, 2));
            link.addBehaviour(new LogisticallyLinkedBehaviour(link, network));
            host.server().overworld().setBlockEntity(link);
            // The owner is a fresh random UUID, never Alex, so the lock applies to Alex.
            Create.LOGISTICS.network(network).owner = UUID.randomUUID();
            Create.LOGISTICS.network(network).locked = true;
            player.setItemInHand(InteractionHand.MAIN_HAND, FmpRegistries.PENDANT.toStack());
            assertEquals(InteractionResult.FAIL, useOnLink(player, link.getBlockPos()));
            assertNull(player.getMainHandItem().get(FmpRegistries.NETWORK.get()));
            // The refusal leaves the pendant untuned and tells the player why.
            assertFalse(player.clientMessages().isEmpty());

            // There is no link block entity at (9,64,9), so the pendant passes instead of failing.
            assertEquals(InteractionResult.PASS, useOnLink(player, new BlockPos(9, 64, 9)));
        }
    }
}
