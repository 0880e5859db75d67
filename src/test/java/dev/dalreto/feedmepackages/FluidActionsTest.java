/*
 * Drives the panel's fluid actions on the server through Worlds.act with a fresh window id. It
 * checks the bucket swapped on the cursor, the fluid cell's amount and the snapshot the panel
 * receives. The first test is one ordered sequence in which each step depends on the state the
 * step before left. The second checks the refusal results and that a refused action leaves item
 * stock alone. The number after the window rises by one per action.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.interaction.CacheActions;
import dev.dalreto.feedmepackages.interaction.CacheActions.Action;
import dev.dalreto.feedmepackages.item.ItemVariantKey;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The panel's fluid actions: deposit from the cursor, fill the cursor, take a hold and place it into the inventory. */
class FluidActionsTest {
    @TempDir Path run;

    @AfterEach
    void disconnect() { host.ClientSide.disconnect(); }

    /**
     * Fluid amounts live in a separate state from item cells, indexed by the same slot numbers.
     */
    private static int fluid(net.minecraft.server.level.ServerPlayer player, int slot) {
        return Worlds.cache(player).fluids().state().cells().get(slot).amount();
    }

    @Test
    void depositFillTakeAndPlaceMoveFluidBetweenContainersAndTheCache() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            var window = UUID.randomUUID();
            Worlds.openPanel(player, window);

            player.containerMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
            // Depositing the water bucket into slot 1 leaves an empty bucket on the cursor and
            // 1000 in the cell, which the snapshot marks as fluid.
            assertEquals(CacheActions.Result.OK, Worlds.act(player, window, 1, Action.DEPOSIT_FLUID, 1, "", 0, 0));
            assertTrue(player.containerMenu.getCarried().is(Items.BUCKET));
            assertEquals(1000, fluid(player, 1));
            assertTrue(Worlds.snapshot(player).cells().get(1).fluid());

            // The fill reverses the deposit: the empty bucket becomes a water bucket again and the
            // cell drops to 0.
            assertEquals(CacheActions.Result.OK, Worlds.act(player, window, 2, Action.FILL_FLUID, 1, "", 0, 0));
            assertTrue(player.containerMenu.getCarried().is(Items.WATER_BUCKET));
            assertEquals(0, fluid(player, 1));

            // Depositing again gives the take something to draw. The cursor is then cleared and an
            // empty bucket placed in inventory slot 7 as the target.
            assertEquals(CacheActions.Result.OK, Worlds.act(player, window, 3, Action.DEPOSIT_FLUID, 1, "", 0, 0));
            player.containerMenu.setCarried(ItemStack.EMPTY);
            player.getInventory().setItem(7, new ItemStack(Items.BUCKET));
            // The take moves 1000 out of the cell into a hold instead of into a container.
            assertEquals(CacheActions.Result.OK, Worlds.act(player, window, 4, Action.TAKE_FLUID, 1, "", 1000, 0));
            assertEquals(1000, Worlds.snapshot(player).hold().amount());
            var bucket = ItemVariantKey.of(new ItemStack(Items.BUCKET), player.registryAccess()).encoded();
            // The bucket is named by its encoded variant key and inventory slot 7. The final 4 is
            // the number of the take action, which is how the place names its hold.
            assertEquals(CacheActions.Result.OK, Worlds.act(player, window, 5, Action.PLACE_FLUID, 1, bucket, 7, 4));
            assertTrue(player.getInventory().getItem(7).is(Items.WATER_BUCKET));
            assertEquals(0, fluid(player, 1));
        }
    }

    @Test
    void fluidActionsRefuseWhatTheCellCannotDo() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            var window = UUID.randomUUID();
            Worlds.openPanel(player, window);
            Worlds.store(player, 0, Items.STICK, 3);
            // A slot with an item filter cannot take fluid, and an empty cell has nothing to fill with.
            player.containerMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
            // Slot 0 holds sticks, so it cannot take fluid.
            assertEquals(CacheActions.Result.FILTER_OCCUPIED, Worlds.act(player, window, 1, Action.DEPOSIT_FLUID, 0, "", 0, 0));
            player.containerMenu.setCarried(new ItemStack(Items.BUCKET));
            assertEquals(CacheActions.Result.INVALID_ITEM, Worlds.act(player, window, 2, Action.FILL_FLUID, 1, "", 0, 0));
            // A place without the hold it names is stale.
            player.containerMenu.setCarried(ItemStack.EMPTY);
            // 9 is a number no take action used, so no hold matches it.
            assertEquals(CacheActions.Result.STALE, Worlds.act(player, window, 3, Action.PLACE_FLUID, 1, "", 0, 9));
            // None of the refused actions touched the sticks in slot 0.
            assertEquals(3, Worlds.amount(player, 0));
        }
    }
}
