// Test fake of Factory Abstractions' logistics: plans an order over the network's targets and has them pack it.
package ru.zznty.create_factory_abstractions.generic.support;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.simibubi.create.content.logistics.packager.IdentifiedInventory;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public final class GenericLogisticsManager {
    /**
     * Counts orders across all calls in the JVM; each performPackageRequests takes the next id,
     * starting at 1, and nothing here resets it.
     */
    private static int orders;

    private GenericLogisticsManager() {}

    public static Multimap<GenericPackageTarget, GenericRequest> findPackagersForRequest(UUID network, GenericOrder order,
                                                                                         IdentifiedInventory ignored, String address) {
        // Linked keys keep targets in the order they first got a request, which fixes the order
        // they pack in.
        Multimap<GenericPackageTarget, GenericRequest> plan = MultimapBuilder.linkedHashKeys().arrayListValues().build();
        for (var wanted : order.stacks()) {
            // Each wanted stack is drawn from matching targets in registration order until
            // covered; wanting 54 from targets holding 40 and 30 plans 40, then 14.
            int missing = wanted.stack().getCount();
            for (var target : GenericPackageTarget.ALL) {
                // The ignored inventory is never read; only the network and the exact item with
                // its components decide a match.
                if (!target.network.equals(network) || !ItemStack.isSameItemSameComponents(target.stock, wanted.stack())) continue;
                int count = Math.min(target.stock.getCount(), missing);
                // A request holds a one-item template plus the count; stock is only taken later,
                // in pack.
                if (count > 0) plan.put(target, new GenericRequest(wanted.stack().copyWithCount(1), count, address));
                missing -= count;
            }
        }
        return plan;
    }

    public static void performPackageRequests(Multimap<GenericPackageTarget, GenericRequest> requests) {
        int order = ++orders;
        // All boxes from one call share the order id, and each target numbers its own boxes from
        // 0.
        requests.asMap().forEach((target, planned) -> target.pack(List.copyOf(planned), order));
    }
}
