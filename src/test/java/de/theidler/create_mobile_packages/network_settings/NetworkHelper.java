// Test fake of Create: Mobile Packages' network members: the players each network lists.
package de.theidler.create_mobile_packages.network_settings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps a static map from network id to the set of its member players; the map is shared by every
 * caller and lasts as long as the class.
 */
public final class NetworkHelper {
    private static final Map<UUID, Set<UUID>> MEMBERS = new HashMap<>();

    private NetworkHelper() {}

    /**
     * Creates the set the first time a network is seen. Adding the same player twice has no
     * effect.
     */
    public static void join(UUID network, UUID player) { MEMBERS.computeIfAbsent(network, any -> new HashSet<>()).add(player); }

    /**
     * An unknown network gives an immutable empty set; a known one gives the live set, which later
     * joins change.
     */
    public static Set<UUID> getPlayerUUIDs(UUID network) { return MEMBERS.getOrDefault(network, Set.of()); }
}
