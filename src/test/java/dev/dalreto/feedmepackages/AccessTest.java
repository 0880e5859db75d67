/*
 * Integration tests of AccessGate, which decides whether a player's worn pendant gives them a
 * usable cache. Each test starts a host world in a JUnit temporary directory and closes it with
 * try-with-resources. Players join by name, and Worlds.wearer returns one already wearing a
 * pendant. The tests follow the status from not worn to active, check that stacked, preview and
 * unknown-cache pendants are refused, and check that separate players get separate caches.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.service.AccessGate;

import java.nio.file.Path;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import top.theillusivec4.curios.api.CuriosApi;

class AccessTest {
    /**
     * JUnit gives each test a new temporary directory, which the host uses as its run folder.
     */
    @TempDir Path run;

    @Test
    void aWornPendantCreatesAndBindsACache() {
        try (var host = Worlds.start(run)) {
            var player = host.join("Steve");
            assertEquals(AccessGate.Status.NOT_WORN, AccessGate.resolve(player).status());
            Worlds.wear(player, FmpRegistries.PENDANT.toStack());
            var access = AccessGate.resolve(player);
            assertEquals(AccessGate.Status.ACTIVE, access.status());
            // Wearing the pendant writes a cache id into its IDENTITY component. The gate must
            // report that same id, and the ledger must hold the cache.
            var cache = Worlds.pendant(player).get(FmpRegistries.IDENTITY.get());
            assertEquals(cache, access.handle().cacheId());
            assertNotNull(Worlds.ledger(host).find(cache));
            // The worn stack itself is the terminal, and the same cache comes back on the next look.
            assertSame(Worlds.pendant(player), access.terminals().getFirst().stack());
            assertEquals(cache, AccessGate.resolve(player).handle().cacheId());
        }
    }

    @Test
    void statusesForSeveralStackedAndLockedPendants() {
        try (var host = Worlds.start(run)) {
            var player = Worlds.wearer(host, "Alex");
            // A second pendant in a cosmetic slot is not a terminal; in the real slot it is refused.
            var curios = CuriosApi.getCuriosInventory(player).orElseThrow();
            curios.getCurios().get("necklace").getCosmeticStacks().setStackInSlot(0, FmpRegistries.PENDANT.toStack());
            // Still ACTIVE: the copy in the cosmetic slot is ignored, and the pendant from wearer
            // still works.
            assertEquals(AccessGate.Status.ACTIVE, AccessGate.resolve(player).status());
            // Cleared so the cosmetic copy cannot affect the cases that follow.
            curios.getCurios().get("necklace").getCosmeticStacks().setStackInSlot(0, ItemStack.EMPTY);

            // A pendant stack with a count of 2 in the worn slot is refused.
            var stacked = FmpRegistries.PENDANT.toStack(2);
            Worlds.wear(player, stacked);
            assertEquals(AccessGate.Status.INVALID_IDENTITY, AccessGate.resolve(player).status());

            var preview = FmpRegistries.PENDANT.toStack();
            // Setting the PREVIEW flag to true marks a pendant that the gate does not accept.
            preview.set(FmpRegistries.PREVIEW.get(), true);
            Worlds.wear(player, preview);
            assertEquals(AccessGate.Status.INVALID_IDENTITY, AccessGate.resolve(player).status());

            // A pendant naming a cache that does not exist cannot be used.
            var forged = FmpRegistries.PENDANT.toStack();
            forged.set(FmpRegistries.IDENTITY.get(), java.util.UUID.randomUUID());
            Worlds.wear(player, forged);
            assertEquals(AccessGate.Status.INVALID_IDENTITY, AccessGate.resolve(player).status());

            // An item that is not a pendant counts as nothing worn, not as an invalid pendant.
            Worlds.wear(player, new ItemStack(Items.DIAMOND));
            assertEquals(AccessGate.Status.NOT_WORN, AccessGate.resolve(player).status());
        }
    }

    @Test
    void twoPlayersNeverShareACacheAndTheGateGrantsTheFirstAdvancement() {
        try (var host = Worlds.start(run)) {
            var one = Worlds.wearer(host, "One");
            var two = Worlds.wearer(host, "Two");
            assertTrue(!AccessGate.resolve(one).handle().cacheId().equals(AccessGate.resolve(two).handle().cacheId()));
            // The root advancement in the mod's namespace must already be done for a player the
            // gate has resolved.
            var root = host.server().getAdvancements().get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "create_feed_me_packages", "root"));
            assertTrue(one.getAdvancements().getOrStartProgress(root).isDone());
        }
    }
}
