/*
 * Tests returning surplus cache stock with Create Phantom couriers. surplus builds the scene that
 * RecoveryCommandsTest also uses. Steve wears a pendant with 100 cobblestone, Alex is the return
 * address, and a MINI_PHANTOM in Steve's slot 5 is the carrier. The cell's second setting of 40 is
 * the level the cell is brought back to. One test checks that 60 leave the cache and reach Alex
 * once sent. The other checks that a launch failing after storing holds the cargo in escrow, with
 * the cache frozen.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.logistics.box.PackageItem;
import com.yision.phantom.logistics.courier.AirCourierTaskManager;
import com.yision.phantom.registry.AllItems;

import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.service.AccessGate;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Returns fly with Create Phantom's couriers, whose stand-in is loaded here alone. */
class ReturnTest {
    @TempDir Path run;

    static ServerPlayer surplus(host.ModHost host) {
        // Adding createphantom to the loading mod list makes the return path see that mod as
        // present; the set keeps the id from appearing twice.
        var ids = new HashSet<>(LoadingModList.get().getMods().stream().map(ModInfo::getModId).toList());
        ids.add("createphantom");
        LoadingModList.set(List.copyOf(ids));
        var player = Worlds.wearer(host, "Steve");
        host.join("Alex");
        Worlds.store(player, 0, Items.COBBLESTONE, 100);
        // After the return, the cell should hold 40 of its 100, so 60 are sent.
        Worlds.supply(player, UUID.randomUUID(), 0, new CellSettings(-1, 40, 1, -1, 1));
        Worlds.ledger(host).setReturnAddress(AccessGate.resolve(player).handle().cacheId(), "Alex");
        player.getInventory().setItem(5, AllItems.MINI_PHANTOM.asStack());
        return player;
    }

    @Test
    void surplusAboveTheUpperThresholdIsReturnedAndLeavesTheCacheOnceSent() {
        try (var host = Worlds.start(run)) {
            var player = surplus(host);
            // Forty ticks give the return time to launch its courier task.
            host.tick(40);
            var task = AirCourierTaskManager.tasks().getFirst();
            assertEquals("Alex", PackageItem.getAddress(task.box));
            assertEquals(60, PackageItem.getContents(task.box).getStackInSlot(0).getCount());
            assertEquals(40, Worlds.amount(player, 0));
            // The carrier is used up, and a sent return leaves no escrow behind.
            assertTrue(player.getInventory().getItem(5).isEmpty());
            assertNull(Worlds.ledger(host).returnEscrow(AccessGate.resolve(player).handle().cacheId()));

            AirCourierTaskManager.arrive(host.server());
            // Alex joined second, so he is the second player in the list; the package lands in his
            // first slot.
            var alex = host.server().getPlayerList().getPlayers().get(1);
            assertTrue(PackageItem.isPackage(alex.getInventory().getItem(0)));
        }
    }

    @Test
    void anUncertainLaunchHoldsTheCargoInEscrowUntilItsOutcomeIsKnown() {
        try (var host = Worlds.start(run)) {
            var player = surplus(host);
            AirCourierTaskManager.failAfterStoring = new IllegalStateException("courier lost");
            host.tick(40);
            var cache = AccessGate.resolve(player).handle().cacheId();
            var hold = Worlds.ledger(host).returnEscrow(cache);
            assertNotNull(hold);
            assertEquals(60, hold.amount());
            // The cache keeps the cargo, but it is frozen while the outcome is open.
            assertEquals(AccessGate.Status.RETURN_HELD, AccessGate.resolve(player).status());
            // While the hold is open the cell still holds all 100, and the status is RETURN_HELD.
            assertEquals(100, Worlds.cache(player).state().cells().get(0).amount());
            host.tick(40);
            // Further ticks leave the hold unchanged until an operator settles it.
            assertEquals(hold, Worlds.ledger(host).returnEscrow(cache));
        }
    }
}
