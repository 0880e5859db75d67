/*
 * Holds the fluid side of a cache: a fluid-keyed CacheState plus, per fluid variant, either one
 * held package box or a suspended raw tag that FluidPackages reports as an unavailable residual.
 * The compact constructor validates and copies both maps, and the accessors and withers hand out
 * copies, so an instance cannot be changed through them. empty builds a blank fluid state from
 * another cache's state, and align later brings the fluid state up to that state's identity,
 * level, capacity, cell count and revision.
 */
package dev.dalreto.feedmepackages.storage;

import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.compat.fluidlogistics.FluidPackages;
import dev.dalreto.feedmepackages.domain.CacheEdit;
import dev.dalreto.feedmepackages.domain.CacheState;
import dev.dalreto.feedmepackages.domain.Cell;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public record CacheFluids(CacheState<FluidVariantKey> state, Map<FluidVariantKey, ItemStack> residuals, Map<FluidVariantKey, CompoundTag> suspendedResiduals) {
  /**
   * Throws on null keys or values, on residual boxes that are not a single package, and on
   * suspended tags that FluidPackages rejects or whose variant also has a held box, so a variant
   * sits in at most one of the two maps.
   */
  public CacheFluids {
    Objects.requireNonNull(state);
    HashMap<FluidVariantKey, ItemStack> copy = new HashMap<>();
    for (Map.Entry<FluidVariantKey, ItemStack> entry : residuals.entrySet()) {
      ItemStack box = entry.getValue();
      if (entry.getKey() == null || box == null || box.getCount() != 1 || !PackageItem.isPackage(box)) throw new IllegalArgumentException("Invalid fluid residual slot");
      copy.put(entry.getKey(), box.copy());
    }
    residuals = Collections.unmodifiableMap(copy);
    HashMap<FluidVariantKey, CompoundTag> suspended = new HashMap<>();
    for (Map.Entry<FluidVariantKey, CompoundTag> entry : suspendedResiduals.entrySet()) {
      if (entry.getKey() == null || entry.getValue() == null
          || residuals.containsKey(entry.getKey()) || !FluidPackages.unavailableResidual(entry.getValue())) {
        throw new IllegalArgumentException("Invalid suspended fluid residual");
      }
      suspended.put(entry.getKey(), entry.getValue().copy());
    }
    suspendedResiduals = Collections.unmodifiableMap(suspended);
  }

  public CacheFluids(CacheState<FluidVariantKey> state, Map<FluidVariantKey, ItemStack> residuals) {
    this(state, residuals, Map.of());
  }

  /**
   * Takes id, level, revision and capacity from the context and one empty cell per context cell
   * (nine cells give nine empty cells), with no orders, retained ceilings, requested controls or
   * residuals.
   */
  public static CacheFluids empty(CacheState<?> context) {
    return new CacheFluids(new CacheState<>(context.id(), context.level(), context.revision(), Collections.nCopies(context.cells().size(), Cell.empty()), Map.of(), context.capacity(), Map.of(), Map.of()), Map.of());
  }

  /**
   * Overrides the record accessor so callers get fresh stack copies and cannot change the stored
   * boxes.
   */
  public Map<FluidVariantKey, ItemStack> residuals() {
    HashMap<FluidVariantKey, ItemStack> copy = new HashMap<>();
    residuals.forEach((key, box) -> copy.put(key, box.copy()));
    return Collections.unmodifiableMap(copy);
  }

  /**
   * An absent variant yields ItemStack.EMPTY instead of null.
   */
  public ItemStack residual(FluidVariantKey variant) {
    ItemStack stack = residuals.get(variant);
    return stack == null ? ItemStack.EMPTY : stack.copy();
  }

  public Map<FluidVariantKey, CompoundTag> suspendedResiduals() {
    HashMap<FluidVariantKey, CompoundTag> copy = new HashMap<>();
    suspendedResiduals.forEach((key, raw) -> copy.put(key, raw.copy()));
    return Collections.unmodifiableMap(copy);
  }

  public boolean hasSuspendedResiduals() {
    return !suspendedResiduals.isEmpty();
  }

  public boolean hasResidual(FluidVariantKey variant) {
    return residuals.containsKey(variant) || suspendedResiduals.containsKey(variant);
  }

  public boolean anyResidual() {
    return !residuals.isEmpty() || hasSuspendedResiduals();
  }

  /**
   * True when any cell differs from Cell.empty(), any order exists, or any held or suspended
   * residual remains.
   */
  public boolean hasData() {
    return state.cells().stream().anyMatch(cell -> !cell.equals(Cell.empty())) || !state.orders().isEmpty() || anyResidual();
  }

  public CacheFluids withState(CacheState<FluidVariantKey> next) {
    return new CacheFluids(next, residuals, suspendedResiduals);
  }

  /**
   * An empty box removes the variant; any other box must pass the constructor's single-package
   * check, which also copies it. A suspended variant cannot be overwritten here.
   */
  public CacheFluids withResidual(FluidVariantKey variant, ItemStack box) {
    if (suspendedResiduals.containsKey(variant)) throw new IllegalStateException("Cannot replace a suspended parcel");
    HashMap<FluidVariantKey, ItemStack> next = new HashMap<>(residuals);
    if (box.isEmpty()) next.remove(variant);
    else next.put(variant, box);
    return new CacheFluids(state, next, suspendedResiduals);
  }

  /**
   * Rejects a changed id or a lower level, applies one upgrade per missing level (level 1 aligned
   * to 3 upgrades twice), resizes to the context capacity, pads with empty cells up to the
   * context's cell count and adopts the context revision, while residuals carry over unchanged.
   */
  CacheFluids align(CacheState<?> context) {
    if (!context.id().equals(state.id())) throw new IllegalArgumentException("Fluid cache identity changed");
    CacheEdit<FluidVariantKey> edit = state.edit();
    if (context.level() < state.level()) throw new IllegalArgumentException("Fluid cache level cannot decrease");
    for (int level = state.level(); level < context.level(); level++) edit.upgrade(context.capacity());
    edit.resize(context.capacity());
    CacheState<FluidVariantKey> next = edit.finish();
    if (next.cells().size() != context.cells().size()) {
      ArrayList<Cell<FluidVariantKey>> cells = new ArrayList<>(next.cells());
      while (cells.size() < context.cells().size()) cells.add(Cell.empty());
      next = new CacheState<>(next.id(), next.level(), next.revision(), cells, next.orders(), next.capacity(), next.retainedCeilings(), next.requestedControls());
    }
    return new CacheFluids(next.withRevision(context.revision()), residuals, suspendedResiduals);
  }
}
