// Test fake of Factory Abstractions' packaging target: stock on a network that it packs into boxes.
package ru.zznty.create_factory_abstractions.generic.support;

import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public final class GenericPackageTarget {
    /**
     * Every target built joins this list in its constructor; findPackagersForRequest scans it and
     * skips stock on other networks, so tests using fresh network ids do not see each other's
     * targets.
     */
    static final List<GenericPackageTarget> ALL = new ArrayList<>();

    final UUID network;
    /**
     * Held by reference and drawn down by pack through split, so the stack passed in shrinks as
     * boxes are made.
     */
    final ItemStack stock;
    public final List<ItemStack> outbox = new ArrayList<>();

    public GenericPackageTarget(UUID network, ItemStack stock) {
        this.network = network;
        this.stock = stock;
        ALL.add(this);
    }

    /**
     * Never busy, so every request type is accepted.
     */
    public boolean isTooBusyFor(LogisticallyLinkedBehaviour.RequestType type) { return false; }

    /** One box per request, numbered within the order. */
    void pack(List<GenericRequest> requests, int orderId) {
        for (int index = 0; index < requests.size(); index++) {
            var request = requests.get(index);
            // split takes at most what is left, so a request larger than the stock gives a smaller
            // box.
            var box = PackageItem.containing(List.of(stock.split(request.count)));
            PackageItem.addAddress(box, request.address);
            GenericOrder.set(RegistryAccess.EMPTY, box, orderId, 0, true, index, index == requests.size() - 1, null);
            // Zeroing the count marks the request as fully packed for anyone reading getCount.
            request.count = 0;
            outbox.add(box);
        }
    }
}
