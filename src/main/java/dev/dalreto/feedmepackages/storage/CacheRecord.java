/*
 * Holds one cache as an immutable record whose item side and fluid side stay aligned. The compact
 * constructor checks that both sides agree on id, level, revision, capacity and cell count, and
 * copies every item residual. Each with-method builds a new record through that constructor, so
 * these checks hold again after every change. withState and withStates realign the fluid side to
 * the item state, while withFluids moves the item revision over to match the fluid one.
 */
package dev.dalreto.feedmepackages.storage;

import dev.dalreto.feedmepackages.domain.CacheState;
import dev.dalreto.feedmepackages.item.ItemVariantKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * One cache as the ledger holds it: the item side, the fluid side kept aligned with it, the owner
 * of a legacy personal cache, its expansion links and item material left over from parcels.
 * Records are immutable and are told apart by identity, so every change makes a new one.
 */
public record CacheRecord(CacheState<ItemVariantKey> state, CacheFluids fluids, UUID owner,
                          int expansionLinks, Map<ItemVariantKey, ItemStack> residuals) {
    public CacheRecord {
        Objects.requireNonNull(state);
        Objects.requireNonNull(fluids);
        var side = fluids.state();
        // Both sides share id, level, revision, capacity and cell count, so a slot means the same
        // cell on either side and one revision guards both.
        if (!side.id().equals(state.id()) || side.level() != state.level() || side.revision() != state.revision()
                || !side.capacity().equals(state.capacity()) || side.cells().size() != state.cells().size()) {
            throw new IllegalArgumentException("Fluid side is not aligned with the cache");
        }
        // Zero links is allowed; only a negative count is refused.
        if (expansionLinks < 0) throw new IllegalArgumentException("Negative expansion links");
        // Each residual is checked and copied, so later changes to the caller's stacks cannot
        // reach this record. A null key, a null stack or an empty stack fails the whole
        // construction.
        var copy = new HashMap<ItemVariantKey, ItemStack>();
        residuals.forEach((variant, stack) -> {
            if (variant == null || stack == null || stack.isEmpty()) throw new IllegalArgumentException("Invalid item residual");
            copy.put(variant, stack.copy());
        });
        // Assigning the parameter in a compact constructor sets the field, so the stored map is
        // this unmodifiable copy.
        residuals = Collections.unmodifiableMap(copy);
    }

    /** A copy, or EMPTY when nothing of that variant is left over. */
    public ItemStack residual(ItemVariantKey variant) {
        var stack = residuals.get(variant);
        return stack == null ? ItemStack.EMPTY : stack.copy();
    }

    /** Returns fresh copies because ItemStack is mutable. */
    @Override
    public Map<ItemVariantKey, ItemStack> residuals() {
        var copy = new HashMap<ItemVariantKey, ItemStack>();
        residuals.forEach((variant, stack) -> copy.put(variant, stack.copy()));
        return Collections.unmodifiableMap(copy);
    }

    /** The fluid side follows the new item state's level, capacity, cell count and revision. */
    public CacheRecord withState(CacheState<ItemVariantKey> next) {
        return new CacheRecord(next, fluids.align(next), owner, expansionLinks, residuals);
    }

    /** The item side takes the fluid revision, so a writer holding the older revision is refused. */
    public CacheRecord withFluids(CacheFluids next) {
        return new CacheRecord(state.withRevision(next.state().revision()), next, owner, expansionLinks, residuals);
    }

    public CacheRecord withStates(CacheState<ItemVariantKey> items, CacheFluids next) {
        // Here the item state leads, as in withState: the given fluids are realigned to it, so
        // their own revision is replaced by the item one.
        return new CacheRecord(items, next.align(items), owner, expansionLinks, residuals);
    }

    public CacheRecord withResidual(ItemVariantKey variant, ItemStack stack) {
        var next = new HashMap<>(residuals);
        // An empty stack removes the entry because the constructor refuses empty residuals. A
        // stack that is kept is copied by the constructor.
        if (stack.isEmpty()) next.remove(variant);
        else next.put(variant, stack);
        return new CacheRecord(state, fluids, owner, expansionLinks, next);
    }

    /**
     * Only the owner changes. The residual field map is passed on and copied again by the
     * constructor.
     */
    CacheRecord withOwner(UUID next) {
        return new CacheRecord(state, fluids, next, expansionLinks, residuals);
    }
}
