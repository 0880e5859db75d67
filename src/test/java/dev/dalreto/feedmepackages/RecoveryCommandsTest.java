/*
 * Tests the operator commands under /fmp recovery on a return whose courier launch was left
 * uncertain. Each test uses ReturnTest.surplus to queue 60 cobblestone for Alex and sets
 * failAfterStoring so the launch fails after storing. It then ticks 40 so the cargo is held in
 * escrow, and drives the commands with host.command, whose return value is the command's result,
 * reading the replies that come back. The last test lists the hold from a separate JVM started on
 * the same run directory, with commands typed on its console.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yision.phantom.logistics.courier.AirCourierTaskManager;
import com.yision.phantom.registry.AllItems;

import dev.dalreto.feedmepackages.service.AccessGate;

import java.nio.file.Path;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Operators settle returns whose outcome is unknown, typing at the host's console. */
class RecoveryCommandsTest {
    @TempDir Path run;

    private static String last(host.ModHost host) {
        // Only the newest reply line is returned; earlier lines stay in host.replies().
        return host.replies().getLast();
    }

    @Test
    void listInspectAndConfirmSentAnswerAsTheCommandSays() {
        try (var host = Worlds.start(run)) {
            var player = ReturnTest.surplus(host);
            AirCourierTaskManager.failAfterStoring = new IllegalStateException("courier lost");
            host.tick(40);
            var cache = AccessGate.resolve(player).handle().cacheId();
            var hold = Worlds.ledger(host).returnEscrow(cache);

            // The bare command succeeds and prints its usage.
            assertEquals(1, host.command("fmp recovery"));
            assertTrue(last(host).startsWith("Usage: /fmp recovery"));
            host.command("fmp recovery list");
            assertEquals("cache " + cache + " handoff " + hold.id() + ": uncertain", last(host));
            host.command("fmp recovery inspect " + cache);
            // inspect's detail is the second-to-last reply, naming the transport and the address.
            assertTrue(host.replies().get(host.replies().size() - 2).contains("transport phantom; address Alex"));

            // A random handoff id never matches the hold, so the command fails and asks for a
            // fresh inspect.
            assertEquals(0, host.command("fmp recovery confirm-sent " + cache + " " + java.util.UUID.randomUUID() + " courier seen"));
            assertEquals("That handoff id is out of date; inspect the cache again", last(host));
            // Evidence of only spaces counts as none and is refused.
            assertEquals(0, host.command("fmp recovery confirm-sent " + cache + " " + hold.id() + "    "));
            assertTrue(last(host).startsWith("Evidence required"));
            // retry-refund is refused until the return has been recorded as not sent.
            assertEquals(0, host.command("fmp recovery retry-refund " + cache + " " + hold.id()));
            assertTrue(last(host).startsWith("This return is not recorded as not sent"));

            assertEquals(1, host.command("fmp recovery confirm-sent " + cache + " " + hold.id() + " courier seen at Alex's"));
            assertEquals("Recorded as sent", last(host));
            // Once it is confirmed sent, the cell settles at 100 minus the 60 sent, which is 40.
            // The cache is active again, and inspect fails because nothing is left unresolved.
            assertEquals(40, Worlds.amount(player, 0));
            assertEquals(AccessGate.Status.ACTIVE, AccessGate.resolve(player).status());
            assertEquals(0, host.command("fmp recovery inspect " + cache));
            assertEquals("No unresolved return for that cache", last(host));
        }
    }

    @Test
    void confirmNotSentRefundsTheCarrierOrWaitsForRetryRefund() {
        try (var host = Worlds.start(run)) {
            var player = ReturnTest.surplus(host);
            AirCourierTaskManager.failAfterStoring = new IllegalStateException("courier lost");
            host.tick(40);
            var cache = AccessGate.resolve(player).handle().cacheId();
            var hold = Worlds.ledger(host).returnEscrow(cache);
            // The carrier's slot is taken, so the refund cannot happen yet.
            player.getInventory().setItem(5, new ItemStack(Items.DIAMOND));
            assertEquals(1, host.command("fmp recovery confirm-not-sent " + cache + " " + hold.id() + " no courier arrived"));
            assertTrue(last(host).startsWith("Recorded as not sent; the refund is pending"));
            assertEquals(AccessGate.Status.RETURN_REFUND, AccessGate.resolve(player).status());
            // A second confirm-not-sent on the same hold is refused.
            assertEquals(0, host.command("fmp recovery confirm-not-sent " + cache + " " + hold.id() + " again"));
            assertTrue(last(host).startsWith("This return is already recorded as not sent"));

            player.getInventory().setItem(5, ItemStack.EMPTY);
            // With slot 5 free again, the retry puts the carrier back, keeps all 100 cobblestone
            // in the cell and clears the escrow.
            assertEquals(1, host.command("fmp recovery retry-refund " + cache + " " + hold.id()));
            assertEquals("Recorded as not sent; the cargo was refunded", last(host));
            assertTrue(player.getInventory().getItem(5).is(AllItems.MINI_PHANTOM.get()));
            assertEquals(100, Worlds.amount(player, 0));
            assertNull(Worlds.ledger(host).returnEscrow(cache));
        }
    }

    @Test
    void aHeldReturnIsListedAfterTheHostIsStartedAgainInANewProcess() throws Exception {
        String cache;
        try (var host = Worlds.start(run)) {
            var player = ReturnTest.surplus(host);
            AirCourierTaskManager.failAfterStoring = new IllegalStateException("courier lost");
            host.tick(40);
            cache = AccessGate.resolve(player).handle().cacheId().toString();
        }
        // A child JVM on the same classpath runs host.ModHost on the run directory, so the listing
        // can only come from what the first host saved.
        var start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "host.ModHost", run.toString()).redirectErrorStream(true).start();
        // Closing the writer ends the child's console input after stop.
        try (var console = start.outputWriter()) {
            console.write("fmp recovery list\nstop\n");
        }
        // Reading all output before waitFor keeps the child from blocking on a full pipe; it must
        // then exit with 0.
        var output = new String(start.getInputStream().readAllBytes());
        assertEquals(0, start.waitFor());
        assertTrue(output.contains("Unresolved returns: 1"), output);
        assertTrue(output.contains("cache " + cache + " handoff "), output);
    }
}
