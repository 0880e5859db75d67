/*
 * Checks that cache stock survives a world restart and how the ledger file behaves when it is
 * damaged on disk. Each test starts a host on the same run directory and reads the compressed
 * ledger only after that host's try block has ended. Some tests then edit the ledger's NBT with
 * NbtIo and start a second host, which then reads the edited file. They check AccessGate statuses
 * and compare the file on disk before and after, to see what the second host wrote back.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.service.AccessGate;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {
    /**
     * JUnit gives each test a fresh directory, and every host started in one test shares it, so a
     * later start sees the world an earlier one left.
     */
    @TempDir Path run;

    private Path ledgerFile() { return run.resolve("world/data/create_feed_me_packages_ledger.dat"); }

    private CompoundTag read() throws Exception {
        // An unlimited accounter keeps the read from being refused for size, so the test sees the
        // whole ledger whatever it holds.
        return NbtIo.readCompressed(ledgerFile(), NbtAccounter.unlimitedHeap());
    }

    @Test
    void stockIsThereAgainAfterARestartOnTheSameWorld() {
        // Declared outside the first try block so the id from the first session can be compared in
        // the second.
        java.util.UUID cache;
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Steve");
            Worlds.store(player, 0, Items.COBBLESTONE, 100);
            cache = AccessGate.resolve(player).handle().cacheId();
        }
        try (var host = Worlds.start(run)) {
            // join rather than wearer, so the pendant the player has must come from saved player
            // data rather than a fresh equip.
            var player = host.join("Steve");
            // The pendant was saved with the player, and the cache with the world.
            var access = AccessGate.resolve(player);
            assertEquals(AccessGate.Status.ACTIVE, access.status());
            // The same id shows the pendant still points at the cache from the first session
            // rather than a newly created one.
            assertEquals(cache, access.handle().cacheId());
            assertEquals(100, Worlds.amount(player, 0));
            assertEquals("minecraft:cobblestone", Worlds.cache(player).state().cells().get(0).filter().toString());
        }
    }

    @Test
    void aConflictingRowIsolatesItsOwnGroupOnlyAndIsWrittenBackUnchanged() throws Exception {
        try (var host = Worlds.start(run)) {
            Worlds.store(Worlds.wearer(host, "One"), 0, Items.DIAMOND, 5);
            Worlds.store(Worlds.wearer(host, "Two"), 0, Items.STICK, 7);
        }
        // After the first session the ledger holds two rows under data/caches, one for each
        // player's cache.
        var file = read();
        var caches = file.getCompound("data").getList("caches", Tag.TAG_COMPOUND);
        // A second row claiming the first cache's id conflicts with it.
        var copy = caches.getCompound(0).copy();
        caches.add(copy);
        NbtIo.writeCompressed(file, ledgerFile());
        try (var host = Worlds.start(run)) {
            var one = host.join("One");
            var two = host.join("Two");
            // Only One's group is locked by the duplicate; Two's row still resolves and keeps its
            // 7 sticks.
            assertEquals(AccessGate.Status.STORAGE_LOCKED, AccessGate.resolve(one).status());
            assertEquals(AccessGate.Status.ACTIVE, AccessGate.resolve(two).status());
            assertEquals(7, Worlds.amount(two, 0));
            // Changing Two's group makes the next save write fresh data, so the final file shows
            // how the isolated rows are carried through that write.
            Worlds.store(two, 0, Items.STICK, 1);
        }
        // The isolated rows go back to disk as they were, beside the changed group.
        var after = read().getCompound("data").getList("caches", Tag.TAG_COMPOUND);
        // Three rows: the two identical conflicting rows for One plus Two's changed row.
        assertEquals(3, after.size());
        // Both conflicting rows still equal the copied original, so neither was edited or dropped.
        assertTrue(after.stream().filter(row -> row.equals(copy)).count() == 2);
    }

    @Test
    void anUnreadableLedgerLocksStorageAndIsKeptAsRead() throws Exception {
        try (var host = Worlds.start(run)) {
            Worlds.store(Worlds.wearer(host, "Steve"), 0, Items.DIAMOND, 3);
        }
        var file = read();
        // A compound where a list of rows is expected leaves the caches entry unreadable.
        file.getCompound("data").put("caches", new CompoundTag());
        NbtIo.writeCompressed(file, ledgerFile());
        try (var host = Worlds.start(run)) {
            var player = host.join("Steve");
            assertEquals(AccessGate.Status.STORAGE_LOCKED, AccessGate.resolve(player).status());
            assertTrue(Worlds.ledger(host).problem().isPresent());
            // Forces a save while the ledger is in its problem state, so the checks below show
            // what such a save writes.
            Worlds.ledger(host).setDirty();
        }
        // The data written back equals what was read, and caches is still the compound rather than
        // being replaced by a list.
        assertEquals(file.getCompound("data"), read().getCompound("data"));
        assertTrue(read().getCompound("data").get("caches") instanceof CompoundTag);
        assertTrue(!(read().getCompound("data").get("caches") instanceof ListTag));
    }
}
