/*
 * Tests ReceiveService taking sealed Create packages into the wearer's cache. The parcel helper
 * builds a box and runs DispatchScope.onCreated inside a scope that holds a ParcelSeal, which
 * attaches the PARCEL_SEAL component. The tests then check that a proper parcel fills its cell and
 * ends the cache's order, and that a parcel for someone else, one whose contents were altered, or
 * one with no seal is refused and left unchanged. They also check that overflow is held as a
 * residual until there is room, and that a parcel in the player's inventory is taken in on a tick.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.packagerLink.LogisticsNetworkRegistry;

import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.logistics.DispatchScope;
import dev.dalreto.feedmepackages.logistics.ParcelSeal;
import dev.dalreto.feedmepackages.logistics.ReceiveService;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.service.AccessGate;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReceiveTest {
    @TempDir Path run;

    @AfterEach
    void forgetPackagers() { LogisticsNetworkRegistry.clear(); }

    /** A box for the cell's open order, sealed the way the packager hook seals it while the request is sent. */
    private static ItemStack parcel(ServerPlayer player, ServerPlayer recipient, int slot, ItemStack contents) {
        var state = Worlds.cache(player).state();
        // Uses the cache's first open order, or a random id when there is none, so the seal can
        // still be built in tests with no supply order.
        var order = state.orders().values().stream().findFirst().map(o -> o.id()).orElse(UUID.randomUUID());
        var box = PackageItem.containing(List.of(contents));
        PackageItem.addAddress(box, "@" + recipient.getGameProfile().getName());
        // The seal names the cache, the recipient and the order, plus the encoded variant of the
        // contents and the current filter revision of the slot's cell; its address repeats the one
        // written on the box.
        var seal = new ParcelSeal(UUID.randomUUID(), state.id(), recipient.getUUID(), order,
                ItemVariantKey.of(contents, player.registryAccess()).encoded(), state.cells().get(slot).filterRevision(),
                "@" + recipient.getGameProfile().getName(), false, "");
        // onCreated is static and takes its seal from the open scope; closing the scope right
        // after keeps that seal off any other box.
        try (var scope = new DispatchScope(dev.dalreto.feedmepackages.storage.CacheLedger.get(player.getServer()), player.registryAccess(), seal)) {
            DispatchScope.onCreated(box);
        }
        return box;
    }

    @Test
    void aSealedParcelForTheWearerLandsInTheCacheAndEndsItsOrder() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            var network = UUID.randomUUID();
            var packager = Worlds.packager(host, network, new ItemStack(Items.DIAMOND, 64));
            Worlds.store(player, 0, Items.DIAMOND, 1);
            // The cell should end at 33 once the parcel is taken in: the 1 diamond already stored
            // plus what the packager sends.
            Worlds.supply(player, network, 0, new CellSettings(33, -1, 1, -1, 1));
            // Twenty ticks let the supply request reach the packager, so its outbox holds a box.
            host.tick(20);
            var box = packager.outbox().getFirst();
            // The packager's own box carries no seal, so the test seals a box with the same
            // contents.
            assertFalse(box.has(FmpRegistries.PARCEL_SEAL.get()));
            box = parcel(player, player, 0, PackageItem.getContents(box).getStackInSlot(0));
            assertTrue(box.has(FmpRegistries.PARCEL_SEAL.get()));

            assertTrue(ReceiveService.receive(player, box));
            // receive empties the given stack in place, so the caller's copy is gone once it is
            // accepted.
            assertTrue(box.isEmpty());
            assertEquals(33, Worlds.amount(player, 0));
            assertTrue(Worlds.cache(player).state().orders().isEmpty());
        }
    }

    @Test
    void parcelsForSomeoneElseOrAlteredOrUnsealedAreRefusedUnchanged() {
        try (var host = Worlds.start(run)) {
            var steve = Worlds.wearer(host, "Steve");
            var alex = Worlds.wearer(host, "Alex");
            Worlds.store(steve, 0, Items.DIAMOND, 1);
            var forAlex = parcel(steve, alex, 0, new ItemStack(Items.DIAMOND, 5));
            var before = forAlex.copy();
            assertFalse(ReceiveService.receive(steve, forAlex));
            // A refused parcel must come back exactly as it was, count and components included.
            assertTrue(ItemStack.matches(before, forAlex));
            // Alex's own cache is not the one the seal names.
            assertFalse(ReceiveService.receive(alex, forAlex));

            var altered = parcel(steve, steve, 0, new ItemStack(Items.DIAMOND, 5));
            var contents = PackageItem.getContents(altered);
            // The contents are rewritten after sealing, so the box no longer matches what its seal
            // recorded.
            contents.setStackInSlot(0, new ItemStack(Items.DIAMOND, 50));
            altered.set(com.simibubi.create.AllDataComponents.PACKAGE_CONTENTS,
                    net.minecraft.world.item.component.ItemContainerContents.fromItems(List.of(contents.getStackInSlot(0))));
            assertFalse(ReceiveService.receive(steve, altered));

            var plain = PackageItem.containing(List.of(new ItemStack(Items.DIAMOND, 5)));
            assertFalse(ReceiveService.receive(steve, plain));
            // None of the refused parcels changed the cell, which still holds its 1 diamond.
            assertEquals(1, Worlds.amount(steve, 0));
        }
    }

    @Test
    void whatDoesNotFitIsKeptAsResidualAndResumesOnceThereIsRoom() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            // Level 1 holds two stacks per cell: 128 cobblestone.
            Worlds.store(player, 0, Items.COBBLESTONE, 100);
            // 100 stored plus 64 received is 164, but the cell holds 128, so 28 go in and 36 are
            // kept as a residual while the parcel still counts as accepted.
            assertTrue(ReceiveService.receive(player, parcel(player, player, 0, new ItemStack(Items.COBBLESTONE, 64))));
            assertEquals(128, Worlds.amount(player, 0));
            var variant = ItemVariantKey.of(new ItemStack(Items.COBBLESTONE), player.registryAccess());
            assertEquals(36, Worlds.cache(player).residual(variant).getCount());
            // Another parcel that would leave more behind waits while a residual exists.
            assertFalse(ReceiveService.receive(player, parcel(player, player, 0, new ItemStack(Items.COBBLESTONE, 64))));

            var access = AccessGate.resolve(player);
            var ledger = Worlds.ledger(host);
            var record = ledger.find(access.handle().cacheId());
            // Takes 50 out of cell 0 through a ledger edit; replace is given the revision read
            // here, so the edit applies to that exact state.
            var edit = record.state().edit();
            edit.extract(0, 50);
            ledger.replace(access.handle(), record.state().revision(), record.withState(edit.finish()));
            // The cell drops from 128 to 78, so one tick fits the 36 residual: 78 plus 36 is 114,
            // and the residual is cleared.
            host.tick(1);
            assertEquals(114, Worlds.amount(player, 0));
            assertTrue(Worlds.cache(player).residual(variant).isEmpty());
        }
    }

    @Test
    void aParcelCarriedInThePlayersInventoryIsTakenIn() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.DIAMOND, 1);
            player.getInventory().setItem(3, parcel(player, player, 0, new ItemStack(Items.DIAMOND, 9)));
            // One tick takes in the parcel from slot 3: 1 stored plus 9 received is 10, and the
            // slot is emptied.
            host.tick(1);
            assertEquals(10, Worlds.amount(player, 0));
            assertTrue(player.getInventory().getItem(3).isEmpty());
        }
    }
}
