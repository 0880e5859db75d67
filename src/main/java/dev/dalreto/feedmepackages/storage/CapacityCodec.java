/*
 * Converts a cache state's capacity, retained slot ceilings and requested cell controls to and
 * from a versioned NBT compound. write emits version 1 with one row per map entry, and read looks
 * for that compound under KEY in a holder, rebuilding a CacheState around cells and orders the
 * caller has already decoded. Reading is strict: unknown fields, missing or mistyped values,
 * another version, duplicate slots or more rows than cells all throw IllegalArgumentException. A
 * holder without KEY falls back to the shorter CacheState constructor.
 */
package dev.dalreto.feedmepackages.storage;

import dev.dalreto.feedmepackages.domain.CacheCapacity;
import dev.dalreto.feedmepackages.domain.CacheState;
import dev.dalreto.feedmepackages.domain.Cell;
import dev.dalreto.feedmepackages.domain.CellControls;
import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.domain.MaterialVariant;
import dev.dalreto.feedmepackages.domain.SupplyOrder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

final class CapacityCodec {
  static final String KEY = "capacity_rules";

  private CapacityCodec() {}

  static CompoundTag write(CacheState<?> state) {
    CompoundTag tag = new CompoundTag();
    tag.putInt("version", 1);
    tag.putInt("slots", state.capacity().slots());
    tag.putInt("groups", state.capacity().groups());
    ListTag retained = new ListTag();
    state.retainedCeilings().forEach((slot, ceiling) -> {
      CompoundTag row = new CompoundTag();
      row.putInt("slot", slot);
      row.putInt("ceiling", ceiling);
      retained.add(row);
    });
    tag.put("retained", retained);
    // Each row stores the slot, the control range and all five CellSettings values under short
    // keys that read maps back one to one.
    ListTag controls = new ListTag();
    state.requestedControls().forEach((slot, value) -> {
      CompoundTag row = new CompoundTag();
      row.putInt("slot", slot);
      row.putInt("min", value.minimum());
      row.putInt("max", value.maximum());
      row.putInt("lower", value.settings().lower());
      row.putInt("upper", value.settings().upper());
      row.putInt("batch", value.settings().batch());
      row.putInt("pending", value.settings().pendingLimit());
      row.putInt("return_batch", value.settings().returnBatch());
      controls.add(row);
    });
    tag.put("requested", controls);
    return tag;
  }

  static <K extends MaterialVariant> CacheState<K> read(CompoundTag holder,
      UUID id, int level, long revision, List<Cell<K>> cells, Map<UUID, SupplyOrder<K>> orders) {
    // A holder without capacity data is accepted and leaves capacity, ceilings and controls to the
    // five-argument constructor.
    if (!holder.contains(KEY)) return new CacheState<>(id, level, revision, cells, orders);
    require(holder, KEY, Tag.TAG_COMPOUND);
    CompoundTag tag = holder.getCompound(KEY);
    fields(tag, Set.of("version", "slots", "groups", "retained", "requested"));
    for (String key : List.of("version", "slots", "groups")) require(tag, key, Tag.TAG_INT);
    if (tag.getInt("version") != 1) throw new IllegalArgumentException("Unknown capacity provenance version");
    CacheCapacity capacity = new CacheCapacity(tag.getInt("slots"), tag.getInt("groups"));
    HashMap<Integer, Integer> retained = new HashMap<>();
    HashMap<Integer, CellControls> requested = new HashMap<>();
    // Row counts are capped at the cell count, so with four cells a fifth retained row is
    // rejected.
    for (Tag raw : rows(tag, "retained", cells.size())) {
      CompoundTag row = (CompoundTag) raw;
      fields(row, Set.of("slot", "ceiling"));
      require(row, "slot", Tag.TAG_INT);
      require(row, "ceiling", Tag.TAG_INT);
      // Map.put returns the earlier value, so a non-null result means the slot appeared twice.
      if (retained.put(row.getInt("slot"), row.getInt("ceiling")) != null) throw new IllegalArgumentException("Duplicate retained slot");
    }
    for (Tag raw : rows(tag, "requested", cells.size())) {
      CompoundTag row = (CompoundTag) raw;
      // return_batch is allowed but optional, and a row without it reads with a return batch of 1;
      // every other key must be a present int.
      Set<String> requiredKeys = Set.of("slot", "min", "max", "lower", "upper", "batch", "pending");
      fields(row, Set.of("slot", "min", "max", "lower", "upper", "batch", "pending", "return_batch"));
      for (String key : requiredKeys) require(row, key, Tag.TAG_INT);
      if (row.contains("return_batch")) require(row, "return_batch", Tag.TAG_INT);
      int returnBatch = row.contains("return_batch") ? row.getInt("return_batch") : 1;
      CellSettings settings = new CellSettings(
          row.getInt("lower"), row.getInt("upper"), row.getInt("batch"),
          row.getInt("pending"), returnBatch);
      CellControls controls = new CellControls(row.getInt("min"), row.getInt("max"), settings);
      if (requested.put(row.getInt("slot"), controls) != null) {
        throw new IllegalArgumentException("Duplicate requested slot");
      }
    }
    return new CacheState<>(id, level, revision, cells, orders, capacity, retained, requested);
  }

  private static ListTag rows(CompoundTag tag, String name, int cellCount) {
    require(tag, name, Tag.TAG_LIST);
    // The cast holds because require has already checked the list tag type.
    ListTag list = (ListTag) tag.get(name);
    // Rows must fit the cell count and hold only compounds
    if (list.size() > cellCount || (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND)) {
      throw new IllegalArgumentException("Invalid capacity provenance rows");
    }
    return list;
  }

  /**
   * Only rejects extra keys; presence and type of each key are checked by require.
   */
  private static void fields(CompoundTag tag, Set<String> keys) {
    if (!keys.containsAll(tag.getAllKeys())) throw new IllegalArgumentException("Unknown capacity provenance fields");
  }

  /**
   * contains with a type needs the key to exist with exactly that tag type, so a long stored where
   * an int is expected fails.
   */
  private static void require(CompoundTag tag, String key, int type) {
    if (!tag.contains(key, type)) throw new IllegalArgumentException("Missing or mistyped capacity field: " + key);
  }
}
