/*
 * Tests of the panel's cell actions. Each test opens a panel under a random window id and sends
 * actions with rising sequence numbers through Worlds.act. It then reads the results from
 * Worlds.snapshot, the view sent back to the client, and from Worlds.cache and Worlds.amount, the
 * server state. Refused actions must return their own result and leave the cache object untouched.
 * Settings packets are acknowledged by sequence, and a FinalSettings packet gets a receipt even
 * when it is refused.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.interaction.CacheActions;
import dev.dalreto.feedmepackages.interaction.CacheActions.Action;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.network.PanelPackets;
import dev.dalreto.feedmepackages.registry.FmpRegistries;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The panel's cell actions as the client sends them, answered by the server. */
class PanelActionsTest {
    @TempDir Path run;

    @AfterEach
    void disconnect() { host.ClientSide.disconnect(); }

    @Test
    void templatesDepositsTakesAndResetsChangeTheCellAndASnapshotComesBack() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            var window = UUID.randomUUID();
            // A wearer's fresh cache opens with 9 slots.
            assertEquals(9, Worlds.openPanel(player, window).totalSlots());
            var diamond = ItemVariantKey.of(new ItemStack(Items.DIAMOND), player.registryAccess()).encoded();

            assertEquals(CacheActions.Result.OK, Worlds.act(player, window, 1, Action.SET_GHOST, 2, diamond, 0, 0));
            assertEquals(diamond, Worlds.snapshot(player).cells().get(2).template());

            player.containerMenu.setCarried(new ItemStack(Items.DIAMOND, 20));
            assertEquals(CacheActions.Result.OK, Worlds.act(player, window, 2, Action.DEPOSIT, 2, "", 0, 0));
            assertTrue(player.containerMenu.getCarried().isEmpty());
            assertEquals(20, Worlds.snapshot(player).cells().get(2).amount());

            // The take asks for 64 but only gets the 20 that are present, which empties cell 2.
            assertEquals(CacheActions.Result.OK, Worlds.act(player, window, 3, Action.TAKE, 2, "", 64, 0));
            assertEquals(20, player.containerMenu.getCarried().getCount());
            assertEquals(0, Worlds.amount(player, 2));
            // The filter can be cleared because cell 2 is empty, unlike cell 0 below, which still
            // holds sticks.
            assertEquals(CacheActions.Result.OK, Worlds.act(player, window, 4, Action.CLEAR_FILTER, 2, "", 0, 0));
            assertEquals("", Worlds.snapshot(player).cells().get(2).template());
        }
    }

    @Test
    void refusedActionsLeaveTheCellAsItWasAndAnswerWithTheirResult() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            var window = UUID.randomUUID();
            Worlds.openPanel(player, window);
            Worlds.store(player, 0, Items.STICK, 5);
            var stick = ItemVariantKey.of(new ItemStack(Items.STICK), player.registryAccess()).encoded();
            var before = Worlds.cache(player);

            // Sticks already sit in cell 0, so a second stick filter in cell 1 counts as a
            // duplicate.
            assertEquals(CacheActions.Result.DUPLICATE_FILTER, Worlds.act(player, window, 1, Action.SET_GHOST, 1, stick, 0, 0));
            assertEquals(CacheActions.Result.FILTER_OCCUPIED, Worlds.act(player, window, 2, Action.CLEAR_FILTER, 0, "", 0, 0));
            assertEquals(CacheActions.Result.INVALID_ITEM, Worlds.act(player, window, 3, Action.SET_GHOST, 1, "{nonsense", 0, 0));
            // A take of 1 from cell 4, which holds nothing here, is an invalid request.
            assertEquals(CacheActions.Result.INVALID_REQUEST, Worlds.act(player, window, 4, Action.TAKE, 4, "", 1, 0));
            // A pendant never goes into a cache, and trying is an advancement.
            player.containerMenu.setCarried(FmpRegistries.PENDANT.toStack());
            // Depositing a pendant is refused, yet the attempt still grants the self_reference
            // advancement.
            assertEquals(CacheActions.Result.DENIED, Worlds.act(player, window, 5, Action.DEPOSIT, 3, "", 0, 0));
            var selfReference = host.server().getAdvancements().get(
                    ResourceLocation.fromNamespaceAndPath("create_feed_me_packages", "self_reference"));
            assertTrue(player.getAdvancements().getOrStartProgress(selfReference).isDone());
            // Another window's action is stale.
            player.containerMenu.setCarried(ItemStack.EMPTY);
            // An action from any window other than the open one is answered STALE.
            assertEquals(CacheActions.Result.STALE, Worlds.act(player, UUID.randomUUID(), 6, Action.RESET_REQUEST, 0, "", 0, 0));
            // Getting the very same cache object back shows that none of the refused actions
            // replaced it.
            assertTrue(before == Worlds.cache(player));
        }
    }

    @Test
    void settingsAreAcknowledgedAndFinalSettingsGetAReceipt() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            var window = UUID.randomUUID();
            Worlds.store(player, 0, Items.STICK, 5);
            var snapshot = Worlds.openPanel(player, window);
            var cell = snapshot.cells().get(0);
            var settings = new CellSettings(32, 96, 8, -1, 4);
            // Sequence 7 targets cell 0 and carries its current template and filter revision, so
            // it matches the cell and is accepted.
            PacketDistributor.sendToServer(new PanelPackets.Settings(window, snapshot.session(), 7, 0, cell.template(),
                    cell.filterRevision(), settings));
            assertEquals(7, Worlds.snapshot(player).acknowledged());
            assertTrue(Worlds.snapshot(player).accepted());
            assertEquals(settings, Worlds.snapshot(player).cells().get(0).settings());

            // Settings for a filter the cell no longer has are refused with a receipt saying so.
            PacketDistributor.sendToServer(new PanelPackets.FinalSettings(new PanelPackets.Settings(window, snapshot.session(), 8, 0,
                    cell.template(), cell.filterRevision() + 1, new CellSettings(1, 2, 1, -1, 1))));
            var receipt = Worlds.last(player, PanelPackets.FinalSettingsReceipt.class);
            assertEquals(8, receipt.sequence());
            assertEquals(CacheActions.Result.STALE, receipt.result());
            assertFalse(Worlds.snapshot(player).accepted());
            // The cache keeps the settings from sequence 7.
            assertEquals(settings, Worlds.cache(player).state().cells().get(0).settings());

            PacketDistributor.sendToServer(new PanelPackets.Address(window, snapshot.session(), "Alex's port"));
            assertEquals("Alex's port", Worlds.snapshot(player).address());
        }
    }
}
