/*
 * Starts the host in a temporary run folder and checks, in one pass, that this mod is the first
 * loaded, that its server config spec is loaded and written into the world's serverconfig folder
 * with level_1_slots at 9, and that three host ticks move the server's tick count to exactly 3.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ModHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir Path run;

    @Test
    void theHostLoadsTheModAndItsServerConfig() throws Exception {
        try (ModHost host = ModHost.start(run)) {
            assertEquals("create_feed_me_packages", host.mods().getFirst().getModId());
            assertTrue(ModList.get().isLoaded("create_feed_me_packages"));
            assertTrue(FmpConfig.SERVER_SPEC.isLoaded());
            assertTrue(Files.readString(run.resolve("world/serverconfig/create_feed_me_packages-server.toml"))
                    .contains("level_1_slots = 9"));
            MinecraftServer server = host.server();
            host.tick(3);
            assertEquals(3, server.getTickCount());
        }
    }
}
