/*
 * Pairs a material variant with a revision number, rejecting a null variant or negative revision.
 */
package dev.dalreto.feedmepackages.domain;

import java.util.Objects;

public record ParcelRoute<K extends MaterialVariant>(K variant, long revision) {
    public ParcelRoute {
        Objects.requireNonNull(variant);
        if (revision < 0) throw new IllegalArgumentException("Negative route revision");
    }
}
