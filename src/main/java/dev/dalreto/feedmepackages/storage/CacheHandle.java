/*
 * Identifies a cache and its accessor for ledger calls; constructing one throws
 * NullPointerException when the cache or player id is missing.
 */
package dev.dalreto.feedmepackages.storage;

import java.util.Objects;
import java.util.UUID;

/**
 * Names the cache an accessor reaches: the cache, the wearer (a player or a maid) and the
 * logistics network of the worn pendant, which is null while the pendant is not tuned.
 */
public record CacheHandle(UUID cacheId, UUID playerId, UUID networkId) {
    public CacheHandle {
        Objects.requireNonNull(cacheId);
        Objects.requireNonNull(playerId);
    }
}
