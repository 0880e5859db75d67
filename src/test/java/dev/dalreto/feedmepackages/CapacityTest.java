/*
 * Checks that a cache's capacity follows the server config file and the stored count of expansion
 * links. The first server session edits the config text, reloads it and resolves the player's
 * access again before each read of the cache state. It then closes, and the test patches the saved
 * ledger NBT directly. A second session on the same run directory reads the new link count back
 * from disk.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.domain.CacheCapacity;
import dev.dalreto.feedmepackages.service.AccessGate;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CapacityTest {
    @TempDir Path run;

    /**
     * The edits below rewrite this file's text, so they rely on the world having written the exact
     * line "level_1_slots = 9" here.
     */
    private Path config() { return run.resolve("world/serverconfig/create_feed_me_packages-server.toml"); }

    @Test
    void capacityFollowsTheConfigAndTheExpansionLinks() throws Exception {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            // A fresh wearer starts with nine slots and two groups.
            assertEquals(new CacheCapacity(9, 2), Worlds.cache(player).state().capacity());
            assertEquals(9, Worlds.cache(player).state().cells().size());
            // Slot 8 is the last of the nine, so it falls outside the capacity once that shrinks
            // to six.
            Worlds.store(player, 8, Items.DIAMOND, 100);

            Files.writeString(config(), Files.readString(config()).replace("level_1_slots = 9", "level_1_slots = 6"));
            host.reloadConfigs();
            // The reload is followed by AccessGate.resolve before any read, and the assertions
            // after it depend on that order.
            AccessGate.resolve(player);
            var shrunk = Worlds.cache(player).state();
            assertEquals(new CacheCapacity(6, 2), shrunk.capacity());
            // Stock beyond the new capacity stays, but its slot can no longer take more.
            assertEquals(100, shrunk.cells().get(8).amount());
            assertFalse(shrunk.writable(8));
            // The fluid side of the cache takes the same slot count from the same setting.
            assertEquals(6, Worlds.cache(player).fluids().state().capacity().slots());

            Files.writeString(config(), Files.readString(config()).replace("level_1_slots = 6", "level_1_slots = 12"));
            host.reloadConfigs();
            AccessGate.resolve(player);
            assertEquals(12, Worlds.cache(player).state().cells().size());
            // Growing to twelve makes slot 8 writable again, and its 100 diamonds are untouched.
            assertTrue(Worlds.cache(player).state().writable(8));
        }
        // Two expansion links add five slots each.
        var file = run.resolve("world/data/create_feed_me_packages_ledger.dat");
        // The ledger file is read only after the first session has closed, so it holds the cache
        // created above.
        var tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        tag.getCompound("data").getList("caches", Tag.TAG_COMPOUND).getCompound(0).putInt("links", 2);
        NbtIo.writeCompressed(tag, file);
        try (var host = Worlds.start(run)) {
            var player = host.join("Steve");
            AccessGate.resolve(player);
            // The config file still says 12 from the last edit, so 12 base slots plus 2 links × 5
            // gives 22, and the groups stay at 2.
            assertEquals(new CacheCapacity(22, 2), Worlds.cache(player).state().capacity());
        }
    }
}
