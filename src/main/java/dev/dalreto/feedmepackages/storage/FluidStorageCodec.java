/*
 * Serializes a cache's fluid side (cells, capacity rules, supply orders and package residuals) to
 * NBT and reads it back under strict validation. write always emits version 3, while read accepts
 * versions 1 to 3 and rejects unknown keys, mistyped fields, duplicates and residuals that would
 * not reproduce unchanged. Reading needs an existing CacheState as context. Its cell count and
 * capacity must agree with the stored data, its id, level and revision are reused, and its orders
 * count toward the shared order limit. Residual packages flagged as unavailable are kept as raw
 * tags, so a later write stores them unchanged.
 */
package dev.dalreto.feedmepackages.storage;

import dev.dalreto.feedmepackages.compat.fluidlogistics.FluidPackages;
import dev.dalreto.feedmepackages.domain.CacheState;
import dev.dalreto.feedmepackages.domain.Cell;
import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.domain.SupplyOrder;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Fluid cache codec for fluid cells, capacity rules, orders, and package residuals.
 */
final class FluidStorageCodec {
    private FluidStorageCodec() {}

    /**
     * Orders are written in the iteration order of the state's order map, while residuals are
     * sorted by encoded variant through the TreeMap below.
     */
    static CompoundTag write(CacheFluids fluids, HolderLookup.Provider registries) {
        var tag = new CompoundTag();
        tag.putInt("version", 3);
        tag.put("cells", writeCells(fluids.state()));
        tag.put(CapacityCodec.KEY, CapacityCodec.write(fluids.state()));
        var orders = new ListTag();
        for (var order : fluids.state().orders().values()) {
            var row = new CompoundTag();
            row.putUUID("id", order.id());
            row.putUUID("player", order.player());
            row.putString("variant", order.variant().encoded());
            row.putLong("revision", order.filterRevision());
            row.putInt("remaining", order.remaining());
            row.putBoolean("uncertain", order.uncertain());
            orders.add(row);
        }
        tag.put("orders", orders);
        var residuals = new ListTag();
        var packages = new TreeMap<String, Tag>();
        fluids.residuals().forEach((variant, box) -> packages.put(variant.encoded(), box.save(registries)));
        // Suspended residuals are put after live ones, so when both share an encoded variant the
        // raw suspended tag is the one written.
        fluids.suspendedResiduals().forEach((variant, raw) -> packages.put(variant.encoded(), raw));
        packages.forEach((variant, raw) -> {
            var row = new CompoundTag();
            row.putString("variant", variant);
            row.put("package", raw);
            residuals.add(row);
        });
        tag.put("residuals", residuals);
        return tag;
    }

    /**
     * The checks made here throw IllegalArgumentException. Cell values outside int range throw
     * ArithmeticException from Math.toIntExact, and an unparseable package throws
     * NoSuchElementException from orElseThrow.
     */
    static CacheFluids read(
            CompoundTag tag, CacheState<?> context, HolderLookup.Provider registries) {
        // fields only rejects extra keys; the presence and type of each key are enforced
        // separately by require.
        fields(tag, Set.of("version", "cells", "orders", "residuals", CapacityCodec.KEY));
        require(tag, "version", Tag.TAG_INT);
        int version = tag.getInt("version");
        // Versions differ only in cell rows: version 1 has no volume_controls, version 2 adds
        // lower and upper, and version 3 adds batch and return_batch.
        if (version < 1 || version > 3) {
            throw new IllegalArgumentException("Unsupported fluid storage version");
        }
        require(tag, "cells", Tag.TAG_COMPOUND);
        var cells = tag.getCompound("cells");
        fields(cells, Set.of("extent", "entries"));
        var orders = new HashMap<UUID, SupplyOrder<FluidVariantKey>>();
        var orderRows = compounds(tag, "orders");
        // The 1024 limit covers stored orders plus those already in the context state. For
        // example, 1000 stored orders against 30 existing ones gives 1030, which fails.
        if (orderRows.size() + context.orders().size() > 1024) {
            throw new IllegalArgumentException("Too many shared orders");
        }
        for (var entry : orderRows) {
            var row = (CompoundTag) entry;
            fields(row, Set.of("id", "player", "variant", "revision", "remaining", "uncertain"));
            // UUIDs written by putUUID are stored as int arrays, hence the TAG_INT_ARRAY type
            // check.
            require(row, "id", Tag.TAG_INT_ARRAY);
            require(row, "player", Tag.TAG_INT_ARRAY);
            require(row, "variant", Tag.TAG_STRING);
            require(row, "revision", Tag.TAG_LONG);
            require(row, "remaining", Tag.TAG_INT);
            require(row, "uncertain", Tag.TAG_BYTE);
            // The flag is stored as a byte, so any value other than 0 or 1 is rejected rather than
            // being read as true by getBoolean.
            if (row.getByte("uncertain") != 0 && row.getByte("uncertain") != 1) {
                throw new IllegalArgumentException("Invalid fluid order flag");
            }
            var id = row.getUUID("id");
            var order = new SupplyOrder<>(
                    id,
                    row.getUUID("player"),
                    FluidVariantKey.decode(row.getString("variant"), registries),
                    row.getLong("revision"),
                    row.getInt("remaining"),
                    row.getBoolean("uncertain"));
            // A repeated order id is rejected instead of letting the later row replace the earlier
            // one.
            if (orders.put(id, order) != null) {
                throw new IllegalArgumentException("Duplicate fluid order");
            }
        }
        // Cells and capacity are checked against the context before any residual is read.
        var state = readCells(tag, cells, context, orders, registries, version);
        var residuals = new HashMap<FluidVariantKey, ItemStack>();
        var suspended = new HashMap<FluidVariantKey, CompoundTag>();
        var seen = new HashSet<FluidVariantKey>();
        for (var entry : compounds(tag, "residuals")) {
            var row = (CompoundTag) entry;
            fields(row, Set.of("variant", "package"));
            require(row, "variant", Tag.TAG_STRING);
            require(row, "package", Tag.TAG_COMPOUND);
            var key = FluidVariantKey.decode(row.getString("variant"), registries);
            // Duplicates are compared on the decoded key, not on the stored string.
            if (!seen.add(key)) throw new IllegalArgumentException("Duplicate fluid residual");
            var raw = row.getCompound("package");
            // A package may only carry id, count and components.
            fields(raw, Set.of("id", "count", "components"));
            // A residual flagged unavailable is kept as its raw tag without being parsed, and it
            // must carry a components compound.
            if (FluidPackages.unavailableResidual(raw)) {
                require(raw, "components", Tag.TAG_COMPOUND);
                suspended.put(key, raw);
                continue;
            }
            var box = ItemStack.parse(registries, row.getCompound("package")).orElseThrow();
            // The parsed stack must save back to exactly the stored compound. Any field that the
            // item codec would drop, normalise or default therefore makes the load fail rather
            // than silently change the residual.
            if (!box.save(registries).equals(row.getCompound("package"))) {
                throw new IllegalArgumentException("Fluid residual cannot round-trip without alteration");
            }
            if (residuals.put(key, box) != null) throw new IllegalArgumentException("Duplicate fluid residual");
        }
        return new CacheFluids(state, residuals, suspended);
    }

    /**
     * Returns the named list after requiring that its elements are compounds. An empty list is
     * accepted whatever its recorded element type.
     */
    private static ListTag compounds(CompoundTag tag, String key) {
        require(tag, key, Tag.TAG_LIST);
        var rows = (ListTag) tag.get(key);
        if (!rows.isEmpty() && rows.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Invalid fluid list: " + key);
        }
        return rows;
    }

    /**
     * extent records the full slot count, while only non-empty cells get a row, and readCells
     * refills the skipped slots with Cell.empty(). For example, four slots with one filled write
     * extent 4 and a single entry.
     */
    private static CompoundTag writeCells(CacheState<FluidVariantKey> state) {
        var result = new CompoundTag();
        result.putInt("extent", state.cells().size());
        var entries = new ListTag();
        for (int slot = 0; slot < state.cells().size(); slot++) {
            var cell = state.cells().get(slot);
            if (cell.equals(Cell.empty())) continue;
            var row = new CompoundTag();
            row.putInt("slot", slot);
            // A missing filter key stands for a null filter when read back.
            if (cell.filter() != null) row.putString("filter", cell.filter().encoded());
            row.putLong("amount", cell.amount());
            row.putLong("min", cell.minimum());
            row.putLong("max", cell.maximum());
            row.putLong("revision", cell.filterRevision());
            var controls = new CompoundTag();
            controls.putInt("lower", cell.settings().lower());
            controls.putInt("upper", cell.settings().upper());
            controls.putInt("batch", cell.settings().batch());
            controls.putInt("return_batch", cell.settings().returnBatch());
            row.put("volume_controls", controls);
            entries.add(row);
        }
        result.put("entries", entries);
        return result;
    }

    private static CacheState<FluidVariantKey> readCells(
            CompoundTag holder, CompoundTag tag, CacheState<?> context,
            Map<UUID, SupplyOrder<FluidVariantKey>> orders,
            HolderLookup.Provider registries, int version) {
        require(tag, "extent", Tag.TAG_INT);
        // The stored extent must equal the context's cell count; data is never resized to fit.
        if (tag.getInt("extent") != context.cells().size()) {
            throw new IllegalArgumentException("Fluid cell count differs from cache");
        }
        // Slots without a row start as Cell.empty(), matching the cells that writeCells skips.
        var cells = new ArrayList<Cell<FluidVariantKey>>(
                Collections.nCopies(context.cells().size(), Cell.empty()));
        var used = new HashSet<Integer>();
        for (var entry : compounds(tag, "entries")) {
            var row = (CompoundTag) entry;
            // Version 1 rows may not carry volume_controls. Later versions allow it, and the check
            // below then requires it.
            fields(row, version == 1
                    ? Set.of("slot", "filter", "amount", "min", "max", "revision")
                    : Set.of(
                            "slot", "filter", "amount", "min", "max", "revision",
                            "volume_controls"));
            require(row, "slot", Tag.TAG_INT);
            for (var key : List.of("amount", "min", "max", "revision")) {
                require(row, key, Tag.TAG_LONG);
            }
            int slot = row.getInt("slot");
            // used rejects a second row for the same slot, for example two rows both with slot 2.
            if (slot < 0 || slot >= cells.size() || !used.add(slot)) {
                throw new IllegalArgumentException("Invalid or duplicate fluid slot");
            }
            // filter is optional, but when present it must be a string.
            if (row.contains("filter")) require(row, "filter", Tag.TAG_STRING);
            var key = row.contains("filter")
                    ? FluidVariantKey.decode(row.getString("filter"), registries)
                    : null;
            // min and max are stored as longs but must fit an int, or toIntExact throws.
            int min = Math.toIntExact(row.getLong("min"));
            int max = Math.toIntExact(row.getLong("max"));
            // Version 1 derives settings from the filter and the bounds; later versions replace
            // them with the stored controls.
            var settings = CellSettings.fromGroups(key, min, max);
            if (version >= 2) {
                require(row, "volume_controls", Tag.TAG_COMPOUND);
                var controls = row.getCompound("volume_controls");
                fields(
                        controls,
                        version >= 3
                                ? Set.of("lower", "upper", "batch", "return_batch")
                                : Set.of("lower", "upper"));
                require(controls, "lower", Tag.TAG_INT);
                require(controls, "upper", Tag.TAG_INT);
                if (version >= 3) {
                    require(controls, "batch", Tag.TAG_INT);
                    require(controls, "return_batch", Tag.TAG_INT);
                }
                // Version 2 rows default batch and return_batch to 1. The pending limit is not
                // stored, so it is always set to UNBOUNDED_PENDING.
                settings = new CellSettings(
                        controls.getInt("lower"),
                        controls.getInt("upper"),
                        version >= 3 ? controls.getInt("batch") : 1,
                        CellSettings.UNBOUNDED_PENDING,
                        version >= 3 ? controls.getInt("return_batch") : 1);
            }
            cells.set(slot, new Cell<>(
                    key,
                    Math.toIntExact(row.getLong("amount")),
                    min,
                    max,
                    row.getLong("revision"),
                    settings));
        }
        // CapacityCodec reads its section from the top-level tag rather than from cells, and takes
        // its identity fields from the context.
        var state = CapacityCodec.read(
                holder,
                context.id(),
                context.level(),
                context.revision(),
                cells,
                orders);
        // The decoded capacity must match the live cache exactly.
        if (!state.capacity().equals(context.capacity())) {
            throw new IllegalArgumentException("Fluid capacity differs from cache");
        }
        return state;
    }
    /**
     * contains with a specific type id requires that exact tag type, so an int field stored as a
     * long fails.
     */
    private static void require(CompoundTag tag, String key, int type) {
        if (!tag.contains(key, type)) {
            throw new IllegalArgumentException("Missing or mistyped fluid field: " + key);
        }
    }
    /**
     * No key is required here; keys are only restricted to the allowed set, so an empty tag
     * passes.
     */
    private static void fields(CompoundTag tag, Set<String> allowed) {
        if (!allowed.containsAll(tag.getAllKeys())) {
            throw new IllegalArgumentException("Unknown fluid storage fields");
        }
    }
}
