/*
 * Checks that a legacy personal pendant in a player's inventory is replaced by an ordinary pendant
 * bound to the same cache. A first session stores 12 diamonds, records the cache id and the
 * player, then takes the pendant off. Between sessions the ledger file is patched to mark that
 * cache as the player's own. The second session puts a legacy pendant in slot 4 and ticks.
 * Afterwards the ledger's personal entry is gone, a completed retirement holds the same receipt
 * stamped on the new pendant, and wearing that pendant opens the old stock.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.service.AccessGate;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyRetirementTest {
    @TempDir Path run;

    @Test
    void aLegacyPersonalPendantBecomesAnOrdinaryPendantWithItsCache() throws Exception {
        UUID cache;
        UUID owner;
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.DIAMOND, 12);
            cache = AccessGate.resolve(player).handle().cacheId();
            owner = player.getUUID();
            // Removing the worn pendant means the second session's only pendant is the legacy one
            // placed below.
            Worlds.wear(player, net.minecraft.world.item.ItemStack.EMPTY);
        }
        // Make the cache the player's legacy personal cache, as older worlds stored it.
        var file = run.resolve("world/data/create_feed_me_packages_ledger.dat");
        var tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        tag.getCompound("data").getList("caches", Tag.TAG_COMPOUND).getCompound(0).putUUID("owner", owner);
        NbtIo.writeCompressed(tag, file);
        try (var host = Worlds.start(run)) {
            var player = host.join("Steve");
            var legacy = FmpRegistries.PERSONAL_PENDANT.toStack();
            legacy.set(FmpRegistries.OWNER.get(), owner);
            player.getInventory().setItem(4, legacy);
            var ledger = Worlds.ledger(host);
            // The patched ledger must list a personal cache for the owner before any tick runs.
            assertNotNull(ledger.personal(owner));
            // The swap happens during these ticks, not when the item is placed.
            host.tick(20);

            var delivered = player.getInventory().getItem(4);
            assertTrue(delivered.is(FmpRegistries.PENDANT.get()));
            assertEquals(cache, delivered.get(FmpRegistries.IDENTITY.get()));
            assertNull(delivered.get(FmpRegistries.OWNER.get()));
            assertNull(ledger.personal(owner));
            assertTrue(ledger.retirement(owner).completed());
            assertEquals(delivered.get(FmpRegistries.RETIREMENT_RECEIPT.get()), ledger.retirement(owner).receipt());

            Worlds.wear(player, delivered.copy());
            // The delivered pendant resolves to the same cache, so the 12 diamonds stored in the
            // first session are reachable again.
            assertEquals(AccessGate.Status.ACTIVE, AccessGate.resolve(player).status());
            assertEquals(12, Worlds.amount(player, 0));
        }
    }
}
