// Test fake of Create: Mobile Packages' items: only the bee, held in an entry as its registrate holds it.
package de.theidler.create_mobile_packages.index;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Registers one plain item when the class loads and wraps it in an Entry, so callers write
 * ROBO_BEE.get() to reach it, as with a registry entry.
 */
public final class CMPItems {
    public static final Entry ROBO_BEE = new Entry(Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("create_mobile_packages", "robo_bee"), new Item(new Item.Properties())));

    private CMPItems() {}

    public record Entry(Item get) {}
}
