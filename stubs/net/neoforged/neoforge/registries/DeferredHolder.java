// Stand-in for NeoForge's DeferredHolder (not served here): a value that exists once its registry has been filled.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T>, Holder<R> {
    private final ResourceKey<? extends Registry<R>> registry;
    private final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registry, ResourceLocation id) {
        this.registry = registry;
        this.id = id;
    }

    /**
     * The value is set only by DeferredRegister as it registers the entry, where NeoForge looks it
     * up in the filled registry.
     */
    void bind(T value) { this.value = value; }

    public ResourceLocation getId() { return id; }
    public ResourceKey<R> getKey() { return ResourceKey.create(registry, id); }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + id);
        return value;
    }

    @Override public R value() { return get(); }
}
