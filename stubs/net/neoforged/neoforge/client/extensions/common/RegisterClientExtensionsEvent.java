// Stand-in for NeoForge's RegisterClientExtensionsEvent (not served here): collects items' client extensions into the poster's map.
package net.neoforged.neoforge.client.extensions.common;

import java.util.Map;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;

public class RegisterClientExtensionsEvent extends Event {
    private final Map<Item, IClientItemExtensions> items;

    public RegisterClientExtensionsEvent(Map<Item, IClientItemExtensions> items) {
        this.items = items;
    }

    public void registerItem(IClientItemExtensions extensions, Item... targets) {
        // In this stub a second registration for the same item overwrites the first; NeoForge
        // throws on duplicates.
        for (Item item : targets) items.put(item, extensions);
    }
}
