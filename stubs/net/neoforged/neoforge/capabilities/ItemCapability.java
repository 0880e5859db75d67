// Stand-in for NeoForge's ItemCapability (not served here): names something an item stack can offer, such as a
// fluid handler, and keeps the providers registered for items.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private record Provider<T, C>(Predicate<Item> items, BiFunction<ItemStack, C, T> provider) {}

    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final List<Provider<T, C>> providers = new CopyOnWriteArrayList<>();

    private ItemCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    /**
     * In this stub every call makes a new instance; NeoForge gives back the instance already made
     * for the same name and classes.
     */
    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        return new ItemCapability<>(name, typeClass, contextClass);
    }

    /** Stand-in for registering an item capability: the provider answers for every item the test accepts. */
    public void registerItems(Predicate<Item> items, BiFunction<ItemStack, C, T> provider) {
        providers.add(new Provider<>(items, provider));
    }

    /** The first non-null answer of a provider registered for the stack's item, or null. */
    public T getCapability(ItemStack stack, C context) {
        for (Provider<T, C> provider : providers) {
            if (!provider.items.test(stack.getItem())) continue;
            T found = provider.provider.apply(stack, context);
            if (found != null) return found;
        }
        return null;
    }

    public ResourceLocation name() { return name; }
    public Class<T> typeClass() { return typeClass; }
    public Class<C> contextClass() { return contextClass; }
}
