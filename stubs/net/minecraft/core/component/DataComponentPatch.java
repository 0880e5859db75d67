// Stand-in for Minecraft's DataComponentPatch (not served here): the components a stack sets or removes
// beyond its item's defaults.
package net.minecraft.core.component;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    /** Present values are set; an empty Optional removes the default. */
    private final Map<DataComponentType<?>, Optional<?>> changes;

    public DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) { this.changes = Map.copyOf(changes); }

    public boolean isEmpty() { return changes.isEmpty(); }
    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() { return changes.entrySet(); }

    @Override public boolean equals(Object other) { return other instanceof DataComponentPatch patch && changes.equals(patch.changes); }
    @Override public int hashCode() { return changes.hashCode(); }
}
