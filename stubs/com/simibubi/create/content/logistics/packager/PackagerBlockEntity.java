// Stand-in for Create's PackagerBlockEntity (not served here): a packager on a network that packs its stock into boxes.
package com.simibubi.create.content.logistics.packager;

import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;
import com.simibubi.create.content.logistics.packagerLink.LogisticsNetworkRegistry;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;

public class PackagerBlockEntity extends SmartBlockEntity {
    public static final int SLOTS = 27;
    /** More queued requests than this and the packager turns new ones away. */
    public static final int QUEUE_LIMIT = 4;

    private final ItemStackHandler inventory = new ItemStackHandler(SLOTS) {
        @Override protected void onContentsChanged(int slot) { setChanged(); }
    };
    private final LogisticallyLinkedBehaviour link;
    private final List<PackagingRequest> queue = new ArrayList<>();
    // Finished boxes wait here until the host (Create's frogports) or a test takes them.
    private final List<ItemStack> outbox = new ArrayList<>();
    private boolean busy;

    /** A packager linked to the network freqId; it registers itself there at once. */
    public PackagerBlockEntity(BlockPos pos, UUID freqId) {
        super(pos);
        link = new LogisticallyLinkedBehaviour(this, freqId);
        addBehaviour(link);
        LogisticsNetworkRegistry.register(this);
    }

    /** Broken or unloaded: its stock leaves the network. */
    public void setRemoved() { LogisticsNetworkRegistry.unregister(this); }

    /** The network this packager is linked to now. */
    public UUID networkId() { return link.freqId; }

    public ItemStackHandler inventory() { return inventory; }

    public IdentifiedInventory identifiedInventory() { return new IdentifiedInventory(inventory); }

    public List<PackagingRequest> queue() { return queue; }

    public List<ItemStack> outbox() { return outbox; }

    /** Lets a test or the host hold the packager busy regardless of its queue. */
    public void setBusy(boolean busy) { this.busy = busy; }

    public boolean isTooBusyFor(LogisticallyLinkedBehaviour.RequestType type) { return busy || queue.size() > QUEUE_LIMIT; }

    /** How many items like the template (same item and components) this packager holds. */
    public int stockOf(ItemStack template) {
        int total = 0;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack present = inventory.getStackInSlot(slot);
            if (ItemStack.isSameItemSameComponents(present, template)) total += present.getCount();
        }
        return total;
    }

    /**
     * Packs one box from the head of the queue. Requests of the same order and link share the box, up to nine
     * stacks; requests that are done or whose stock ran out leave the queue, keeping what they could not pack.
     */
    public void attemptToSend(List<PackagingRequest> queued) {
        queued.removeIf(request -> request.isEmpty() || stockOf(request.item()) <= 0);
        if (queued.isEmpty()) return;
        PackagingRequest head = queued.get(0);
        List<ItemStack> contents = new ArrayList<>();
        for (Iterator<PackagingRequest> it = queued.iterator(); it.hasNext() && contents.size() < PackageItem.SLOTS; ) {
            PackagingRequest request = it.next();
            if (!request.sameLinkAs(head)) continue;
            int maxStack = Math.max(1, request.item().getMaxStackSize());
            int room = (PackageItem.SLOTS - contents.size()) * maxStack;
            int taken = extract(request.item(), Math.min(request.getCount(), room));
            request.subtract(taken);
            // Full stacks first, then the rest; each stack fits the item's own stack size.
            for (int left = taken; left > 0; left -= maxStack) contents.add(request.item().copyWithCount(Math.min(left, maxStack)));
            if (request.isEmpty() || stockOf(request.item()) <= 0) it.remove();
        }
        // Drop what can no longer be packed first, so the last box that is really made is marked final.
        queued.removeIf(request -> request.sameLinkAs(head) && (request.isEmpty() || stockOf(request.item()) <= 0));
        boolean isFinal = queued.stream().noneMatch(request -> request.sameLinkAs(head));
        ItemStack box = PackageItem.containing(contents);
        PackageItem.addAddress(box, head.address());
        PackageItem.setOrder(box, head.orderId(), head.linkIndex(), head.isFinalLink(), head.nextFragment(), isFinal, head.context());
        outbox.add(box);
        setChanged();
    }

    /** Takes up to amount matching items out of the inventory and returns how many it took. */
    private int extract(ItemStack template, int amount) {
        int taken = 0;
        for (int slot = 0; slot < inventory.getSlots() && taken < amount; slot++) {
            if (ItemStack.isSameItemSameComponents(inventory.getStackInSlot(slot), template)) {
                taken += inventory.extractItem(slot, amount - taken, false).getCount();
            }
        }
        return taken;
    }
}
