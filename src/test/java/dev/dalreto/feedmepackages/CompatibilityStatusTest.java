/*
 * Checks how the server reports each optional integration's state to a connected client, and
 * whether that client warns. Each test starts a world, joins a player and connects a simulated
 * client. It runs server ticks and then a client tick, so that what the server sent has been
 * handled before the assertions. The second test adds a mod to the loading list and restores the
 * earlier list in a finally block, so later tests see the original set.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.network.CompatibilityStatus;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompatibilityStatusTest {
    @TempDir Path run;

    @AfterEach
    void disconnect() { host.ClientSide.disconnect(); }

    @Test
    void withNoOtherModLoadedEveryIntegrationIsReportedAbsentOnceAndTheClientDoesNotWarn() throws Exception {
        try (var game = Worlds.start(run)) {
            var player = game.join("Steve");
            var client = host.ClientSide.connect(player);
            // Forty ticks give the server repeated chances to resend, so finding a single message
            // shows it was not repeated.
            game.tick(40);
            host.ClientSide.tick();

            var sent = NetworkRegistry.sentTo(player).stream().filter(CompatibilityStatus.Message.class::isInstance).toList();
            // Sent on the first check and not again while nothing changes.
            assertEquals(1, sent.size());
            // Reflects over every record component of the message, so an integration added to the
            // record is checked here without any edit. The component's name labels a failure.
            for (var integration : CompatibilityStatus.Message.class.getRecordComponents()) {
                assertEquals(CompatibilityStatus.State.ABSENT, integration.getAccessor().invoke(sent.getFirst()), integration.getName());
            }
            // With every integration absent there is no mismatch to warn about.
            assertTrue(client.clientMessages().isEmpty());
        }
    }

    @Test
    void anIntegrationTheServerCallsReadyButTheClientCannotUseIsReportedAsMismatched() {
        // Records the loaded mod ids before Mods.load changes the list, so the finally block can
        // put them back.
        var before = LoadingModList.get().getMods().stream().map(ModInfo::getModId).toList();
        try (var game = Worlds.start(run)) {
            // EMI's transfer hooks fit, but none of its preview hooks applied on this client.
            Mods.load("emi");
            Mods.shaped("MixinCraftingShapes", "emiTransferReady");
            var player = game.join("Steve");
            var client = host.ClientSide.connect(player);
            game.tick(20);
            // The server reports READY, so the warning checked below comes from the client's own
            // check.
            assertEquals(CompatibilityStatus.State.READY, Worlds.last(player, CompatibilityStatus.Message.class).emi());
            host.ClientSide.tick();

            var warning = Component.translatable("gui.create_feed_me_packages.compat.mismatch", "EMI").getString();
            // Exactly one client message is expected: the translated mismatch text with "EMI" as
            // its argument.
            assertEquals(List.of(warning), client.clientMessages().stream().map(Component::getString).toList());
        } finally {
            LoadingModList.set(before);
        }
    }
}
