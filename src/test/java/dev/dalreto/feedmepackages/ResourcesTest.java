/*
 * Checks what the mod ships as data and assets. Every literal translation key in the main sources
 * must have English text, and the twelve advancements must load, with the root granted only when a
 * pendant is worn. An item tag from a world data pack must also make CachePolicy refuse its item.
 */
package dev.dalreto.feedmepackages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.service.CachePolicy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The data and assets the mod ships: translations, advancements and the cache's tags. */
class ResourcesTest {
    @TempDir Path run;

    /**
     * Matches quoted keys with a known prefix and the mod's namespace, ending in a letter, digit
     * or underscore. The lookahead skips strings followed by a plus, since those are only the
     * first part of a key built at runtime. For example, "tooltip.create_feed_me_packages.amount"
     * matches, while the same text followed by + suffix does not.
     */
    private static final Pattern KEY = Pattern.compile("\"((?:key|item|message|command|advancement|screen|tooltip|gui|panel|compat|pallet|itemGroup)\\.create_feed_me_packages\\.[a-z0-9_.]*[a-z0-9_])\"(?!\\s*\\+)");

    @Test
    void everyWholeTranslationKeyInTheCodeHasEnglishText() throws IOException {
        List<String> missing;
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            missing = files.filter(file -> file.toString().endsWith(".java"))
                    .flatMap(file -> {
                        try {
                            return KEY.matcher(Files.readString(file)).results().map(match -> match.group(1));
                        } catch (IOException failure) {
                            // A lambda cannot throw IOException, so it is wrapped and fails the
                            // test when a file cannot be read.
                            throw new java.io.UncheckedIOException(failure);
                        }
                    })
                    .distinct().filter(key -> !Language.getInstance().has(key)).sorted().toList();
        }
        assertEquals(List.of(), missing);
    }

    @Test
    void theTwelveAdvancementsLoadAndTheRootIsGrantedWhenAPendantIsFirstWorn() {
        try (var host = Worlds.start(run)) {
            for (FmpAdvancement advancement : FmpAdvancement.values())
                assertTrue(host.server().getAdvancements().get(ResourceLocation.fromNamespaceAndPath("create_feed_me_packages",
                        advancement.name().toLowerCase(java.util.Locale.ROOT))) != null, advancement.name());
            assertEquals(12, FmpAdvancement.values().length);

            var root = host.server().getAdvancements().get(ResourceLocation.fromNamespaceAndPath("create_feed_me_packages", "root"));
            var bare = host.join("Alex");
            // A player joined without a pendant has not earned the root; the wearer has.
            assertFalse(bare.getAdvancements().getOrStartProgress(root).isDone());
            var wearer = Worlds.wearer(host, "Steve");
            assertTrue(wearer.getAdvancements().getOrStartProgress(root).isDone());
        }
    }

    @Test
    void anItemTaggedCacheDeniedByADataPackIsRefused() throws IOException {
        // A pack under the world's datapacks folder is loaded when the host starts, so the tag
        // adds dirt before the check. Stone, which is not tagged, is still admitted.
        var tag = run.resolve("world/datapacks/rules/data/create_feed_me_packages/tags/item/cache_denied.json");
        Files.createDirectories(tag.getParent());
        Files.writeString(tag, "{\"values\": [\"minecraft:dirt\"]}");
        try (var host = Worlds.start(run)) {
            var registries = host.server().registryAccess();
            assertFalse(CachePolicy.admits(ItemVariantKey.of(new ItemStack(Items.DIRT), registries), registries));
            assertTrue(CachePolicy.admits(ItemVariantKey.of(new ItemStack(Items.STONE), registries), registries));
        }
    }
}
