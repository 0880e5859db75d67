// Stand-in for Minecraft's ClientboundContainerSetContentPacket (not served here): a menu's whole contents and
// the cursor stack, as the server sends them to a client.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public class ClientboundContainerSetContentPacket {
    private final int containerId;
    private final int stateId;
    private final List<ItemStack> items;
    private final ItemStack carriedItem;

    public ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem) {
        this.containerId = containerId;
        this.stateId = stateId;
        // Copies, as the packet is what was sent at that moment.
        this.items = items.stream().map(ItemStack::copy).toList();
        this.carriedItem = carriedItem.copy();
    }

    public int getContainerId() { return containerId; }
    public int getStateId() { return stateId; }
    public List<ItemStack> getItems() { return items; }
    public ItemStack getCarriedItem() { return carriedItem; }
}
