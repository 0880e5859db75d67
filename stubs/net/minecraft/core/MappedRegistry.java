// Stand-in for Minecraft's MappedRegistry (not served here): values kept by location in registration order.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private volatile Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    /**
     * Registration is never frozen here, so values can be added at any time, unlike Minecraft,
     * whose registries throw once frozen after startup.
     */
    @Override
    public synchronized <V extends T> V registerValue(ResourceLocation location, V value) {
        if (byLocation.containsKey(location)) throw new IllegalStateException("Duplicate registration " + location);
        byLocation.put(location, value);
        byValue.put(value, location);
        return value;
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceLocation location = byValue.get(value);
        return location != null ? location : defaultKey;
    }

    @Override
    public T get(ResourceLocation location) {
        T value = byLocation.get(location);
        return value != null || defaultKey == null ? value : byLocation.get(defaultKey);
    }

    @Override public boolean containsKey(ResourceLocation location) { return byLocation.containsKey(location); }

    @Override
    public Stream<TagKey<T>> getTags(T value) {
        return tags.entrySet().stream().filter(entry -> entry.getValue().contains(value)).map(Map.Entry::getKey);
    }

    @Override public void bindTags(Map<TagKey<T>, Set<T>> tags) { this.tags = Map.copyOf(tags); }

    @Override public Iterator<T> iterator() { return byLocation.values().iterator(); }
}
