/*
 * Checks that FmpConfig reads switches, per-level capacities and item lists from the server config
 * file. It also checks that FmpConfig picks up edits after a reload and returns to defaults once
 * the host closes. Each test writes the file, creating the serverconfig directory first, before
 * the host starts, so the values are in place when the host loads them.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ModHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FmpConfigTest {
    @TempDir Path run;

    private Path file() { return run.resolve("world/serverconfig/create_feed_me_packages-server.toml"); }

    private void write(String text) throws Exception {
        Files.createDirectories(file().getParent());
        Files.writeString(file(), text);
    }

    @Test
    void switchesCapacitiesAndListsAreReadFromTheFile() throws Exception {
        write("""
                [compatibility]
                tacz_ammo = false
                [cache]
                level_1_slots = 12
                level_5_groups = 40
                [content]
                denied_items = ["minecraft:dirt", "#minecraft:logs"]
                allowed_items = ["minecraft:oak_log"]
                """);
        try (ModHost host = ModHost.start(run)) {
            assertFalse(FmpConfig.taczAmmoEnabled());
            // The file never mentions this switch, so it keeps its default of true.
            assertTrue(FmpConfig.maidEnabled());
            assertEquals(12, FmpConfig.rules().capacity(1).slots());
            // Only level 1's slots are set in the file, so its groups stay at the default of 2.
            assertEquals(2, FmpConfig.rules().capacity(1).groups());
            assertEquals(40, FmpConfig.rules().capacity(5).groups());
            // A tag entry starting with "#" is kept as written, alongside plain item ids.
            assertEquals(Set.of("minecraft:dirt", "#minecraft:logs"), FmpConfig.rules().denied());
            assertEquals(Set.of("minecraft:oak_log"), FmpConfig.rules().allowed());

            // A changed file shows after a reload.
            Files.writeString(file(), Files.readString(file()).replace("level_1_slots = 12", "level_1_slots = 20"));
            host.reloadConfigs();
            assertEquals(20, FmpConfig.rules().capacity(1).slots());
        }
        // Unloading puts every switch and level back to the defaults.
        assertTrue(FmpConfig.taczAmmoEnabled());
        // After the host closes, level 1 reads 9 even though the file still says 20.
        assertEquals(9, FmpConfig.rules().capacity(1).slots());
    }

    @Test
    void rejectedValuesFallBackToTheirDefaults() throws Exception {
        write("""
                [cache]
                level_2_slots = 500
                [content]
                denied_items = ["Not A Location"]
                """);
        try (ModHost host = ModHost.start(run)) {
            // 500 is rejected for level 2's slots, so the default of 16 is used and written back
            // into the file.
            assertEquals(16, FmpConfig.rules().capacity(2).slots());
            // An entry that is not a valid resource location is dropped, which leaves the denied
            // set empty.
            assertEquals(Set.of(), FmpConfig.rules().denied());
            assertTrue(Files.readString(file()).contains("level_2_slots = 16"));
        }
    }
}
