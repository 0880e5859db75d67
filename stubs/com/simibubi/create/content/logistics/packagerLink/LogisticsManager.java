// Stand-in for Create's LogisticsManager (not served here): finds packagers on a network for a request and runs them.
package com.simibubi.create.content.logistics.packagerLink;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.simibubi.create.content.logistics.BigItemStack;
import com.simibubi.create.content.logistics.packager.IdentifiedInventory;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagingRequest;
import com.simibubi.create.content.logistics.stockTicker.PackageOrderWithCrafts;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.world.item.ItemStack;

public final class LogisticsManager {
    private LogisticsManager() {}

    /** Create gives each packager this many tries to pack what it was asked for. */
    public static final int MAX_ATTEMPTS = 100;

    private static final AtomicInteger NEXT_ORDER_ID = new AtomicInteger(1);

    private record Share(ItemStack item, int count) {}

    /**
     * Splits each requested amount over the network's packagers that hold the item, in registration order, never
     * planning more than their stock. Each packager becomes one link of a new order; the last link is final.
     * Nothing is reserved: the plan can be dropped without effect.
     */
    public static Multimap<PackagerBlockEntity, PackagingRequest> findPackagersForRequest(UUID freqId,
            PackageOrderWithCrafts order, IdentifiedInventory ignoredHandler, String address) {
        Multimap<PackagerBlockEntity, PackagingRequest> plan = MultimapBuilder.linkedHashKeys().arrayListValues().build();
        List<PackagerBlockEntity> packagers = new ArrayList<>();
        for (PackagerBlockEntity packager : LogisticsNetworkRegistry.packagers(freqId)) {
            if (ignoredHandler == null || ignoredHandler.handler() != packager.inventory()) packagers.add(packager);
        }
        Map<PackagerBlockEntity, List<Share>> shares = new LinkedHashMap<>();
        // What this call already planned from each packager, so one item listed twice is not counted twice.
        Map<PackagerBlockEntity, List<Share>> planned = new IdentityHashMap<>();
        for (BigItemStack wanted : order.stacks()) {
            if (wanted.stack.isEmpty() || wanted.count <= 0) continue;
            int missing = wanted.count;
            for (PackagerBlockEntity packager : packagers) {
                if (missing <= 0) break;
                int free = packager.stockOf(wanted.stack) - alreadyPlanned(planned.get(packager), wanted.stack);
                if (free <= 0) continue;
                Share share = new Share(wanted.stack.copyWithCount(1), Math.min(free, missing));
                shares.computeIfAbsent(packager, key -> new ArrayList<>()).add(share);
                planned.computeIfAbsent(packager, key -> new ArrayList<>()).add(share);
                missing -= share.count();
            }
        }
        if (shares.isEmpty()) return plan;
        int orderId = NEXT_ORDER_ID.getAndIncrement();
        int linkIndex = 0;
        for (Map.Entry<PackagerBlockEntity, List<Share>> entry : shares.entrySet()) {
            boolean finalLink = linkIndex == shares.size() - 1;
            PackagingRequest first = null;
            for (Share share : entry.getValue()) {
                // Siblings share the link's box numbering.
                PackagingRequest request = first == null
                        ? new PackagingRequest(share.item(), share.count(), address, orderId, linkIndex, finalLink, order)
                        : first.sibling(share.item(), share.count());
                if (first == null) first = request;
                plan.put(entry.getKey(), request);
            }
            linkIndex++;
        }
        return plan;
    }

    private static int alreadyPlanned(List<Share> shares, ItemStack item) {
        if (shares == null) return 0;
        int total = 0;
        for (Share share : shares) {
            if (ItemStack.isSameItemSameComponents(share.item(), item)) total += share.count();
        }
        return total;
    }

    /**
     * Queues the requests on their packagers and lets each pack, synchronously. What is still unpacked after the
     * attempts leaves the queue with its count, so it is reported as not sent rather than sent later.
     */
    public static void performPackageRequests(Multimap<PackagerBlockEntity, PackagingRequest> requests) {
        for (Map.Entry<PackagerBlockEntity, Collection<PackagingRequest>> entry : requests.asMap().entrySet()) {
            PackagerBlockEntity packager = entry.getKey();
            List<PackagingRequest> queue = packager.queue();
            queue.addAll(entry.getValue());
            for (int attempt = 0; attempt < MAX_ATTEMPTS && !queue.isEmpty(); attempt++) packager.attemptToSend(queue);
            // Identity removal: only these requests are dropped, not others queued on the packager.
            queue.removeIf(request -> entry.getValue().stream().anyMatch(ours -> ours == request));
        }
    }
}
