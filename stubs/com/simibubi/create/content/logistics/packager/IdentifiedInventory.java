// Stand-in for Create's IdentifiedInventory (not served here): an inventory a request must not take stock from.
package com.simibubi.create.content.logistics.packager;

import net.neoforged.neoforge.items.IItemHandler;

public record IdentifiedInventory(IItemHandler handler) {
}
