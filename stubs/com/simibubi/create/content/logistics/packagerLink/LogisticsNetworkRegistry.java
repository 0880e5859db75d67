// Stand-in for Create's tracking of linked packagers (not served here): which packagers are on which network.
package com.simibubi.create.content.logistics.packagerLink;

import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;

public final class LogisticsNetworkRegistry {
    private LogisticsNetworkRegistry() {}

    // One set for all networks: a packager's frequency is read when asked, so relinking it needs no bookkeeping.
    private static final Set<PackagerBlockEntity> PACKAGERS = new LinkedHashSet<>();

    public static synchronized void register(PackagerBlockEntity packager) { PACKAGERS.add(packager); }

    public static synchronized void unregister(PackagerBlockEntity packager) { PACKAGERS.remove(packager); }

    /** Forgets every packager, e.g. between tests or when the server stops. */
    public static synchronized void clear() { PACKAGERS.clear(); }

    /** The packagers on the network, in the order they registered. */
    public static synchronized List<PackagerBlockEntity> packagers(UUID freqId) {
        List<PackagerBlockEntity> found = new ArrayList<>();
        for (PackagerBlockEntity packager : PACKAGERS) {
            if (freqId.equals(packager.networkId())) found.add(packager);
        }
        return found;
    }

    /** Total stock of items like the template on the network; a long, since many packagers can exceed an int. */
    public static long stock(UUID freqId, ItemStack template) {
        long total = 0;
        for (PackagerBlockEntity packager : packagers(freqId)) total += packager.stockOf(template);
        return total;
    }
}
