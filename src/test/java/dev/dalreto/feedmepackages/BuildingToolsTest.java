/*
 * Checks that three building mods take blocks from a player's cache. The Construction Wand's
 * container handler treats the worn pendant as a container. Building Gadgets counts the cache and
 * fills whole requests or nothing. Effortless Building bills a multi-block placement from the hand
 * and then the cache, and reverts placements nobody paid for. Each test gives a pendant wearer
 * stone in cache slot 0 and checks the cached amount afterwards.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.compat.effortless.EffortlessMaterials;
import dev.dalreto.feedmepackages.compat.effortless.EffortlessOperation;
import dev.dalreto.feedmepackages.compat.gadgets.GadgetMaterials;
import dev.dalreto.feedmepackages.compat.wand.WandMaterials;
import dev.dalreto.feedmepackages.network.CompatibilityStatus;

import dev.polaris_light.constructionwand.ConstructionWand;
import dev.polaris_light.constructionwand.containers.ContainerTrace;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Construction Wand, Building Gadgets 2 and Effortless Building place blocks paid from the cache. */
class BuildingToolsTest {
    @TempDir Path run;

    @Test
    void aConstructionWandSeesTheWornPendantAsAContainerOfTheCachesBlocks() {
        try (var game = Worlds.start(run)) {
            Mods.load("constructionwand");
            // WandMaterials is initialized again after Construction Wand is loaded; the status
            // check confirms the hook is READY before it is used.
            Mods.restart(WandMaterials.class, "initialized", WandMaterials::initialize);
            assertEquals(CompatibilityStatus.State.READY, CompatibilityStatus.wand());
            var player = Worlds.wearer(game, "Steve");
            Worlds.store(player, 0, Items.STONE, 10);
            var handler = ConstructionWand.containerManager.handlers.getFirst();
            var stone = new ItemStack(Items.STONE);
            var pendant = Worlds.pendant(player);

            assertTrue(handler.matches(player, stone, pendant));
            // A copy of the pendant does not match; only the worn stack itself counts as the
            // container.
            assertFalse(handler.matches(player, stone, pendant.copy()));
            assertEquals(10, handler.countItems(player, new ContainerTrace(), stone, pendant));
            // Asked for 14 it gives the 10 there are, and 4 are still wanted from elsewhere.
            assertEquals(4, handler.useItems(player, new ContainerTrace(), stone, pendant, 14));
            assertEquals(0, Worlds.amount(player, 0));
        }
    }

    @Test
    void buildingGadgetsCountTheCacheAndTakeAWholeBuildFromItOrNothing() {
        try (var game = Worlds.start(run)) {
            Mods.shaped("MixinConsumptionShapes", "gadgetsReady");
            var player = Worlds.wearer(game, "Steve");
            Worlds.store(player, 0, Items.STONE, 10);
            // The count adds the 3 passed in to the cache's 10, which gives 13.
            assertEquals(13, GadgetMaterials.count(player, new ItemStack(Items.STONE), 3));

            var tooMany = new ArrayList<>(List.of(new ItemStack(Items.STONE, 12)));
            // A request for 12 against 10 cached stone is all or nothing: the list keeps its entry
            // and the cache keeps all 10.
            GadgetMaterials.fill(player, tooMany, false);
            assertEquals(1, tooMany.size());
            assertEquals(10, Worlds.amount(player, 0));

            var wanted = new ArrayList<>(List.of(new ItemStack(Items.STONE, 4)));
            // All 4 are available, so the whole request is taken, the list empties and 6 stone
            // remain.
            GadgetMaterials.fill(player, wanted, false);
            assertTrue(wanted.isEmpty());
            assertEquals(6, Worlds.amount(player, 0));
        }
    }

    @Test
    void effortlessBuildingPaysFromTheCacheAfterTheInventoryAndUndoesWhatNobodyPaidFor() {
        try (var game = Worlds.start(run)) {
            Mods.shaped("MixinConsumptionShapes", "effortlessReady");
            var player = Worlds.wearer(game, "Steve");
            var level = player.serverLevel();
            Worlds.store(player, 0, Items.STONE, 1);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STONE));
            // Counts 2: one stone in the main hand plus one in cache slot 0.
            assertEquals(2, EffortlessMaterials.count(player, Items.STONE, 1));

            // A line of three, as the placement packet's handler runs it, for two blocks in hand and cache.
            var undo = new HashMap<BlockPos, Object>();
            // try-with-resources closes the operation even if an assertion inside it fails.
            try (var operation = EffortlessOperation.open(player)) {
                for (int x = 0; x < 3; x++) {
                    var pos = new BlockPos(x, 64, 0);
                    operation.position(pos);
                    // The state before each placement is kept in undo, so settle can restore the
                    // blocks nobody paid for.
                    var before = BlockSnapshot.create(level.dimension(), level, pos);
                    level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
                    operation.placement(before, Blocks.STONE.defaultBlockState(), null, Items.STONE, true);
                    undo.put(pos, before);
                }
                operation.billing(true);
                var hand = player.getMainHandItem();
                EffortlessOperation.paidInventory(player, hand.copy());
                hand.shrink(1);
                // Of the three blocks placed, consume reports 2 paid: the hand's stone, already
                // recorded, and the cache's single stone.
                assertEquals(2, EffortlessMaterials.consume(player, Items.STONE, 3, 1));
                operation.billing(false);
                // settle reverts the unpaid block at x=2 and removes it from undo, which keeps the
                // two paid entries.
                operation.settle(undo);
            }
            assertEquals(0, Worlds.amount(player, 0));
            assertEquals(2, undo.size());
            assertTrue(level.getBlockState(new BlockPos(1, 64, 0)).getBlock() == Blocks.STONE);
            assertTrue(level.getBlockState(new BlockPos(2, 64, 0)).isAir());
        }
    }
}
