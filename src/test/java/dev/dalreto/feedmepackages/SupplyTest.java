/*
 * Drives the supply loop end to end: a player wearing a pendant keeps items in a cache cell, the
 * pendant is tuned to a packager network, and host ticks let the server request the shortfall from
 * that network as a package addressed to the player. The first test checks the size of the
 * request, the stock drawn from the network, the order the cache records, and that a pending order
 * stops a second request. The second test checks that nothing is asked for while the network has
 * no stock or is locked, and that the request goes out once it is unlocked.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.packagerLink.LogisticsNetworkRegistry;

import dev.dalreto.feedmepackages.domain.CellSettings;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupplyTest {
    @TempDir Path run;

    /**
     * Clears the packagers registered during the test so that the next test starts with none on
     * its networks.
     */
    @AfterEach
    void forgetPackagers() { LogisticsNetworkRegistry.clear(); }

    @Test
    void aCellBelowItsLowerThresholdIsRequestedAndReservedBeforeSending() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            var network = UUID.randomUUID();
            var packager = Worlds.packager(host, network, new ItemStack(Items.COBBLESTONE, 200));
            Worlds.store(player, 0, Items.COBBLESTONE, 10);
            // Of these settings the test relies on 64 as the level to fill to and 16 as the batch;
            // with 10 stored, the shortage is 64 - 10 = 54.
            Worlds.supply(player, network, 0, new CellSettings(64, -1, 16, -1, 1));
            host.tick(20);

            // The shortage of 54 is more than one batch of 16, so all of it is requested.
            var box = packager.outbox().getFirst();
            assertEquals(1, packager.outbox().size());
            assertEquals("@Steve", PackageItem.getAddress(box));
            assertEquals(54, PackageItem.getContents(box).getStackInSlot(0).getCount());
            // 200 in stock less the 54 packed leaves 146 on the network.
            assertEquals(146, LogisticsNetworkRegistry.stock(network, new ItemStack(Items.COBBLESTONE)));
            var orders = Worlds.cache(player).state().orders().values();
            assertEquals(1, orders.size());
            // Sending the package does not shrink the order: all 54 still count as remaining.
            assertEquals(54, orders.iterator().next().remaining());
            // The order counts as pending, so the next round asks for nothing more.
            host.tick(20);
            assertEquals(1, packager.outbox().size());
        }
    }

    @Test
    void nothingIsRequestedWithoutANetworkOrStockOrWhileTheNetworkIsLocked() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Alex");
            var network = UUID.randomUUID();
            Worlds.store(player, 0, Items.STICK, 1);
            // With 1 stick stored, 32 as the level and a batch of 1, the shortage is 31, which the
            // last assertion expects.
            Worlds.supply(player, network, 0, new CellSettings(32, -1, 1, -1, 1));
            // No packager is on the network yet, so this round requests nothing and records no
            // order.
            host.tick(20);
            assertTrue(Worlds.cache(player).state().orders().isEmpty());

            var packager = Worlds.packager(host, network, new ItemStack(Items.STICK, 64));
            // A random owner that is not the player, together with the lock, must keep the outbox
            // empty on the next round.
            com.simibubi.create.Create.LOGISTICS.network(network).owner = UUID.randomUUID();
            com.simibubi.create.Create.LOGISTICS.network(network).locked = true;
            host.tick(20);
            assertTrue(packager.outbox().isEmpty());

            com.simibubi.create.Create.LOGISTICS.network(network).locked = false;
            host.tick(20);
            // Once the lock is lifted, the next round requests the whole shortage of 32 - 1 = 31
            // sticks.
            assertEquals(31, PackageItem.getContents(packager.outbox().getFirst()).getStackInSlot(0).getCount());
        }
    }
}
