// Stand-in for Minecraft's Registry (not served here): values by location, and the tags loaded for them.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();
    ResourceLocation getKey(T value);
    T get(ResourceLocation location);
    boolean containsKey(ResourceLocation location);

    default Optional<T> getOptional(ResourceLocation location) {
        return containsKey(location) ? Optional.of(get(location)) : Optional.empty();
    }

    /** The tags that hold the value. */
    Stream<TagKey<T>> getTags(T value);

    /** Replaces the tag contents, as a data reload does. */
    void bindTags(java.util.Map<TagKey<T>, Set<T>> tags);

    <V extends T> V registerValue(ResourceLocation location, V value);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation location, T value) {
        return registry.registerValue(location, value);
    }
}
