/*
 * An immutable redirect of parcel routes to a target. The constructor copies the map and rejects a
 * null target, an empty map, more than 36 (9 × 4) routes, or a negative revision.
 */
package dev.dalreto.feedmepackages.storage;

import dev.dalreto.feedmepackages.domain.ParcelRoute;
import dev.dalreto.feedmepackages.item.ItemVariantKey;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Redirects up to 36 parcel routes, each with a non-negative revision, to a target. */
public record ParcelRedirect(UUID target, Map<ParcelRoute<ItemVariantKey>, Long> variants) {
    public ParcelRedirect {
        Objects.requireNonNull(target);
        variants = Map.copyOf(variants);
        if (variants.isEmpty() || variants.size() > 9L * 4
                || variants.values().stream().anyMatch(revision -> revision < 0)) {
            throw new IllegalArgumentException("Invalid parcel redirect");
        }
    }
}
