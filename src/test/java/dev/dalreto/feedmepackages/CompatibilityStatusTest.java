package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.network.CompatibilityStatus;

import java.nio.file.Path;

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
            game.tick(40);
            host.ClientSide.tick();

            var sent = NetworkRegistry.sentTo(player).stream().filter(CompatibilityStatus.Message.class::isInstance).toList();
            // Sent on the first check and not again while nothing changes.
            assertEquals(1, sent.size());
            for (var integration : CompatibilityStatus.Message.class.getRecordComponents()) {
                assertEquals(CompatibilityStatus.State.ABSENT, integration.getAccessor().invoke(sent.getFirst()), integration.getName());
            }
            assertTrue(client.clientMessages().isEmpty());
        }
    }
}
