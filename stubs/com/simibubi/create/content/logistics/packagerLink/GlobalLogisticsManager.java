// Stand-in for Create's GlobalLogisticsManager (not served here): the networks by frequency.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GlobalLogisticsManager {
    public final Map<UUID, LogisticsNetwork> logisticsNetworks = new HashMap<>();

    public LogisticsNetwork network(UUID id) { return logisticsNetworks.computeIfAbsent(id, LogisticsNetwork::new); }
}
