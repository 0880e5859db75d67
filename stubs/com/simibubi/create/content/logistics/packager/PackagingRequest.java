// Stand-in for Create's PackagingRequest (not served here): what one packager still has to pack for an order.
package com.simibubi.create.content.logistics.packager;

import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;
import net.minecraft.world.item.ItemStack;

public final class PackagingRequest {
    private final ItemStack item;
    private int count;
    private final String address;
    private final int orderId;
    private final int linkIndex;
    private final boolean finalLink;
    private final PackageOrderWithCrafts context;
    // Shared by every request of one order on one packager, so their boxes are numbered 0, 1, 2, ...
    private final int[] fragments;

    public PackagingRequest(ItemStack item, int count, String address, int orderId, int linkIndex, boolean finalLink,
            PackageOrderWithCrafts context) {
        this(item, count, address, orderId, linkIndex, finalLink, context, new int[1]);
    }

    private PackagingRequest(ItemStack item, int count, String address, int orderId, int linkIndex, boolean finalLink,
            PackageOrderWithCrafts context, int[] fragments) {
        if (count < 0) throw new IllegalArgumentException("Negative packaging count " + count);
        this.item = item.copyWithCount(1);
        this.count = count;
        this.address = address;
        this.orderId = orderId;
        this.linkIndex = linkIndex;
        this.finalLink = finalLink;
        this.context = context;
        this.fragments = fragments;
    }

    /** Another item of the same order on the same packager; its boxes continue this link's numbering. */
    public PackagingRequest sibling(ItemStack item, int count) {
        return new PackagingRequest(item, count, address, orderId, linkIndex, finalLink, context, fragments);
    }

    public ItemStack item() { return item; }
    /** Live: what is still to be packed, so after sending it is what was not sent. */
    public int getCount() { return count; }
    public boolean isEmpty() { return count <= 0; }
    public String address() { return address; }
    public int orderId() { return orderId; }
    public int linkIndex() { return linkIndex; }
    public boolean isFinalLink() { return finalLink; }
    public PackageOrderWithCrafts context() { return context; }

    public void subtract(int amount) { count = Math.max(0, count - amount); }

    /** True for requests whose items may share a box: same order, same link. */
    boolean sameLinkAs(PackagingRequest other) { return fragments == other.fragments; }

    int nextFragment() { return fragments[0]++; }

    @Override public String toString() { return count + " x " + item.getItem() + " -> " + address + " (order " + orderId + ", link " + linkIndex + ")"; }
}
