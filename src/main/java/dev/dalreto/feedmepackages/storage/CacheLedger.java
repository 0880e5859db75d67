/*
 * Keeps every cache in memory together with its side tables: parcel redirects, return addresses,
 * legacy retirements and return escrows. Each table is keyed by cache id or by owner and is saved
 * as a list in one compound tag. load indexes the tag into groups with LedgerPartitions; a group
 * with no conflict is decoded into a scratch ledger and merged in, and any other group is kept
 * raw, with its ids and owners marked isolated. Writers refuse to work while the whole ledger is
 * locked, and most also refuse isolated caches; every change calls setDirty so the world saves it.
 */
package dev.dalreto.feedmepackages.storage;

import dev.dalreto.feedmepackages.domain.CacheCapacity;
import dev.dalreto.feedmepackages.domain.CacheState;
import dev.dalreto.feedmepackages.domain.Cell;
import dev.dalreto.feedmepackages.domain.CellSettings;
import dev.dalreto.feedmepackages.domain.ParcelRoute;
import dev.dalreto.feedmepackages.domain.ReturnAddress;
import dev.dalreto.feedmepackages.domain.SupplyOrder;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.item.ItemVariantKey;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every cache of the world, saved with the overworld. Loading is strict: a group of rows that
 * conflicts or cannot be decoded is isolated and written back unchanged, and a tag that cannot be
 * indexed at all locks the whole storage and is written back as it was read.
 */
public final class CacheLedger extends SavedData {
    public static final String NAME = "create_feed_me_packages_ledger";
    /**
     * computeIfAbsent builds an empty ledger with the constructor when nothing is stored, and
     * otherwise hands the stored tag to load.
     */
    private static final Factory<CacheLedger> FACTORY = new Factory<>(CacheLedger::new, CacheLedger::load, null);

    /** The legacy retirement of one owner's personal cache. */
    public record Retirement(UUID owner, UUID cache, UUID receipt, boolean completed, boolean interrupted) {}

    /** Where a fluid parcel for a cache and filter revision lands now. */
    public record Target(UUID cacheId, long revision) {}

    /**
     * save starts its output from this header, and load replaces it with the header of the tag
     * that was read.
     */
    private CompoundTag header = LedgerPartitions.header(new CompoundTag());
    /**
     * Insertion-ordered maps, so rows are saved in the order their keys were first added; putting
     * an existing key again keeps its place.
     */
    private final Map<UUID, CacheRecord> caches = new LinkedHashMap<>();
    private final Map<UUID, ParcelRedirect> redirects = new LinkedHashMap<>();
    private final Map<UUID, String> addresses = new LinkedHashMap<>();
    private final Map<UUID, Retirement> retirements = new LinkedHashMap<>();
    private final Map<UUID, ReturnEscrow> escrows = new LinkedHashMap<>();
    /** Raw rows of isolated groups, kept to be written back as they were read. */
    private final List<LedgerPartitions.Group> isolated = new ArrayList<>();
    /**
     * Each isolated cache id, mapped to the reason its group was isolated. problem(UUID) reads it,
     * and writers check it.
     */
    private final Map<UUID, String> isolatedIds = new HashMap<>();
    /**
     * Owners named by isolated groups, reported through ownerIsolated.
     */
    private final Set<UUID> isolatedOwners = new HashSet<>();
    /**
     * Set only when the tag could not be indexed. While it is set every writer throws, and save
     * writes unreadable back.
     */
    private String problem;
    private CompoundTag unreadable;

    /**
     * Ledgers are made only here and in load, which also uses a fresh one as scratch space for
     * each group.
     */
    private CacheLedger() {}

    public static CacheLedger get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    /** The key that parcel proofs are made with, made once per world and kept with the ledger. */
    public byte[] sealSecret() {
        // The secret is made on the first call and marked dirty so it is saved. Every call returns
        // a clone, so a caller cannot change the stored bytes.
        if (!header.contains("seal_secret", Tag.TAG_BYTE_ARRAY)) {
            var secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            header.put("seal_secret", ByteArrayTag.valueOf(secret));
            setDirty();
        }
        return ((ByteArrayTag) header.get("seal_secret")).getAsByteArray().clone();
    }

    public Optional<String> problem() {
        return Optional.ofNullable(problem);
    }

    public Optional<String> problem(UUID cacheId) {
        return Optional.ofNullable(isolatedIds.get(cacheId));
    }

    public boolean ownerIsolated(UUID owner) {
        return isolatedOwners.contains(owner);
    }

    /** The stored record itself, or null for an unknown or isolated cache. */
    public CacheRecord find(UUID cacheId) {
        return caches.get(cacheId);
    }

    /**
     * Compare-and-set: the stored record must still have the expected revision and the new one a
     * later revision, so a writer that read an older record is refused.
     */
    public void replace(CacheHandle handle, long expectedRevision, CacheRecord next) {
        if (problem != null || isolatedIds.containsKey(handle.cacheId())) throw new IllegalStateException("Cache storage is locked");
        var current = caches.get(handle.cacheId());
        if (current == null) throw new IllegalStateException("Unknown cache");
        if (!next.state().id().equals(handle.cacheId())) throw new IllegalArgumentException("Record belongs to another cache");
        // A legacy personal cache accepts writes only through its owner's handle; an ordinary
        // cache has no owner and accepts any player.
        if (current.owner() != null && !current.owner().equals(handle.playerId())) throw new IllegalStateException("Cache belongs to another player");
        // Example: a writer that read revision 7 passes 7 and a record at revision 8. If another
        // write has already stored revision 8, the stored revision no longer matches and this
        // write throws.
        if (current.state().revision() != expectedRevision || next.state().revision() <= expectedRevision) {
            throw new IllegalStateException("Stale cache revision");
        }
        caches.put(handle.cacheId(), next);
        setDirty();
    }

    /** A new ordinary cache of level 1, empty on both sides; the policy then sets its capacity. */
    public UUID createOrdinary() {
        if (problem != null) throw new IllegalStateException("Cache storage is locked");
        UUID id;
        // Retries until the random id is free among loaded and isolated caches alike, so a new
        // cache never takes the id of a group kept raw.
        do id = UUID.randomUUID(); while (caches.containsKey(id) || isolatedIds.containsKey(id));
        // The cell list has the level 1 default slot count, with every cell empty.
        var cells = Collections.nCopies(CacheCapacity.defaults(1).slots(), Cell.<ItemVariantKey>empty());
        var state = new CacheState<>(id, 1, 0, cells, Map.of());
        // No owner, zero expansion links and no residuals.
        caches.put(id, new CacheRecord(state, CacheFluids.empty(state), null, 0, Map.of()));
        setDirty();
        return id;
    }

    /**
     * True for an ordinary cache. A cache that came from a legacy retirement is ordinary only once
     * the retirement completed, and only for the receipt written on that delivery.
     */
    public boolean ordinaryEntry(UUID cacheId, UUID receipt) {
        var cache = caches.get(cacheId);
        // A cache that still carries an owner is a legacy personal cache and is never an ordinary
        // entry.
        if (cache == null || cache.owner() != null) return false;
        for (var retirement : retirements.values()) {
            // Example: a retirement that has not completed returns false whatever the receipt is.
            // A completed one returns true only when the stack's receipt equals the stored one, so
            // a stack with no receipt fails.
            if (retirement.cache().equals(cacheId)) return retirement.completed() && retirement.receipt().equals(receipt);
        }
        return true;
    }

    public ReturnEscrow returnEscrow(UUID cacheId) {
        return escrows.get(cacheId);
    }

    public Collection<ReturnEscrow> unresolvedReturns() {
        return List.copyOf(escrows.values());
    }

    /** Holds a return in escrow; a cache has at most one. */
    public void holdReturn(ReturnEscrow hold) {
        if (problem != null || isolatedIds.containsKey(hold.handle().cacheId())) throw new IllegalStateException("Cache storage is locked");
        // putIfAbsent keeps the first escrow, so a second hold for the same cache throws and
        // leaves the first in place.
        if (escrows.putIfAbsent(hold.handle().cacheId(), hold) != null) throw new IllegalStateException("Return already held");
        setDirty();
    }

    /** The cargo left: the cache loses it and the escrow ends. */
    public void finishReturn(ReturnEscrow hold, HolderLookup.Provider registries) {
        // current throws unless this exact hold is still the one stored for its cache, so a hold
        // that was already finished, released or replaced cannot settle the cache again.
        current(hold);
        var cache = hold.handle().cacheId();
        // The record is replaced by what settled derives from the record stored now, before the
        // escrow is dropped.
        caches.put(cache, hold.settled(caches.get(cache), registries));
        escrows.remove(cache);
        setDirty();
    }

    /** The cargo stayed: the escrow ends and the cache keeps it. */
    public void releaseReturn(ReturnEscrow hold) {
        current(hold);
        escrows.remove(hold.handle().cacheId());
        setDirty();
    }

    public ReturnEscrow rejectReturn(ReturnEscrow hold) {
        current(hold);
        var rejected = hold.asRejected();
        // The rejected copy replaces the stored escrow under the same cache, so AccessGate then
        // reports RETURN_REFUND instead of RETURN_HELD.
        escrows.put(hold.handle().cacheId(), rejected);
        setDirty();
        return rejected;
    }

    private void current(ReturnEscrow hold) {
        if (problem != null) throw new IllegalStateException("Cache storage is locked");
        var present = escrows.get(hold.handle().cacheId());
        // Escrows are matched by their own id, not by the cache alone.
        if (present == null || !present.id().equals(hold.id())) throw new IllegalStateException("Return escrow is not current");
    }

    public String returnAddress(UUID cacheId) {
        // A cache with no address reads as the empty string, the same value that setReturnAddress
        // treats as removal.
        return addresses.getOrDefault(cacheId, "");
    }

    /** An empty address removes it. */
    public void setReturnAddress(UUID cacheId, String address) {
        if (problem != null || !caches.containsKey(cacheId)) throw new IllegalStateException("Unknown or locked cache");
        // Validation runs before the empty check, so an empty address removes the entry only if
        // valid accepts it.
        if (!ReturnAddress.valid(address)) throw new IllegalArgumentException("Invalid return address");
        if (address.isEmpty()) addresses.remove(cacheId);
        else addresses.put(cacheId, address);
        setDirty();
    }

    /**
     * A direct hit is the cache's fluid cell with that filter at that revision. Redirects cover
     * item routes only.
     */
    public Target fluidParcelTarget(UUID cacheId, FluidVariantKey variant, long filterRevision) {
        var cache = caches.get(cacheId);
        if (cache == null) return null;
        int slot = cache.fluids().state().find(variant);
        // find gives a negative slot when no fluid cell holds the variant. A cell whose filter has
        // changed since the parcel was sent carries a different revision, so it also gives null.
        if (slot < 0 || cache.fluids().state().cells().get(slot).filterRevision() != filterRevision) return null;
        return new Target(cacheId, filterRevision);
    }

    /**
     * Where an item parcel for a cache and filter revision lands now: the cell itself, or the
     * target of a redirect that names that route.
     */
    public Target itemParcelTarget(UUID cacheId, ItemVariantKey variant, long filterRevision) {
        var cache = caches.get(cacheId);
        if (cache != null) {
            int slot = cache.state().find(variant);
            // Only a cell that holds the variant at the parcel's exact filter revision counts as a
            // direct hit; otherwise the redirect table is tried.
            if (slot >= 0 && cache.state().cells().get(slot).filterRevision() == filterRevision) {
                return new Target(cacheId, filterRevision);
            }
        }
        var redirect = redirects.get(cacheId);
        if (redirect == null) return null;
        var revision = redirect.variants().get(new ParcelRoute<>(variant, filterRevision));
        // Example: a redirect from A that maps the variant at revision 3 to revision 5 sends a
        // revision 3 parcel for A on to the target, where it is looked up again at revision 5 and
        // may follow that cache's own redirect.
        return revision == null ? null : itemParcelTarget(redirect.target(), variant, revision);
    }

    /** The owner's legacy personal cache, or null. */
    public CacheRecord personal(UUID owner) {
        // Scans in insertion order and returns the first cache whose owner equals the given one.
        for (var cache : caches.values()) if (owner.equals(cache.owner())) return cache;
        return null;
    }

    public Retirement retirement(UUID owner) {
        return retirements.get(owner);
    }

    /** Starts moving the owner's personal cache onto an ordinary pendant, with a new receipt. */
    public Retirement beginRetirement(UUID owner) {
        var personal = personal(owner);
        // Only one retirement per owner: a second begin throws, even after the first has
        // completed.
        if (problem != null || personal == null || retirements.containsKey(owner)) throw new IllegalStateException("No personal cache to retire");
        return putRetirement(new Retirement(owner, personal.state().id(), UUID.randomUUID(), false, false));
    }

    public Retirement renewPendingReceipt(UUID owner) {
        var pending = retirements.get(owner);
        if (problem != null || pending == null || pending.completed()) throw new IllegalStateException("No pending retirement");
        // The new random receipt replaces the old one, so a delivery that carries the previous
        // receipt can no longer complete the retirement. The interrupted flag is kept.
        return putRetirement(new Retirement(owner, pending.cache(), UUID.randomUUID(), false, pending.interrupted()));
    }

    /** The personal cache becomes ordinary; only the current receipt completes it. */
    public void completeRetirement(UUID owner, UUID receipt) {
        var pending = retirements.get(owner);
        if (problem != null || pending == null || !pending.receipt().equals(receipt)) throw new IllegalStateException("Unknown retirement receipt");
        var cache = caches.get(pending.cache());
        // The owner is cleared only if the cache is still loaded and still owned; the retirement
        // row is marked completed either way.
        if (cache != null && cache.owner() != null) caches.put(pending.cache(), cache.withOwner(null));
        putRetirement(new Retirement(owner, pending.cache(), receipt, true, pending.interrupted()));
    }

    /** Called while a failure is being reported, so it never throws. */
    public void interruptRetirement(UUID owner) {
        var pending = retirements.get(owner);
        // Instead of throwing, this skips an owner with no retirement and a locked ledger.
        if (pending != null && problem == null) {
            putRetirement(new Retirement(owner, pending.cache(), pending.receipt(), pending.completed(), true));
        }
    }

    public void resumeRetirement(UUID owner) {
        var pending = retirements.get(owner);
        // Nothing changes, and nothing is marked dirty, unless the retirement was interrupted.
        if (pending != null && pending.interrupted()) {
            putRetirement(new Retirement(owner, pending.cache(), pending.receipt(), pending.completed(), false));
        }
    }

    private Retirement putRetirement(Retirement retirement) {
        retirements.put(retirement.owner(), retirement);
        setDirty();
        return retirement;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Storage that could not be read is written back exactly as it was read.
        var source = unreadable != null ? unreadable.copy() : LedgerPartitions.header(header);
        // Otherwise the output starts from the header, and the rows of each table are appended to
        // the list that getList returns for that table's key.
        if (unreadable == null) {
            var caches = source.getList("caches", Tag.TAG_COMPOUND);
            // Loaded rows are appended in each map's insertion order.
            this.caches.values().forEach(cache -> caches.add(writeCache(cache, registries)));
            var redirects = source.getList("redirects", Tag.TAG_COMPOUND);
            this.redirects.forEach((from, redirect) -> redirects.add(writeRedirect(from, redirect)));
            var addresses = source.getList("returnAddresses", Tag.TAG_COMPOUND);
            this.addresses.forEach((cache, address) -> {
                var row = new CompoundTag();
                row.putUUID("cache", cache);
                row.putString("address", address);
                addresses.add(row);
            });
            var retirements = source.getList("private_retirements", Tag.TAG_COMPOUND);
            this.retirements.values().forEach(retirement -> {
                var row = new CompoundTag();
                row.putUUID("cache", retirement.cache());
                row.putUUID("owner", retirement.owner());
                row.putUUID("receipt", retirement.receipt());
                row.putBoolean("completed", retirement.completed());
                row.putBoolean("interrupted", retirement.interrupted());
                retirements.add(row);
            });
            var handoffs = source.getList("return_handoffs", Tag.TAG_COMPOUND);
            escrows.values().forEach(hold -> handoffs.add(hold.save(registries)));
            // Isolated groups follow the loaded rows, table by table, as copies of the rows read
            // at load, so a save never drops or changes them.
            for (var group : isolated) {
                for (var table : LedgerPartitions.TABLES) {
                    var target = source.getList(table, Tag.TAG_COMPOUND);
                    group.rows().getList(table, Tag.TAG_COMPOUND).forEach(row -> target.add(row.copy()));
                }
            }
        }
        // Each key is copied into the given tag, so the written output never shares a tag with the
        // ledger's own header or with unreadable.
        for (var key : source.getAllKeys()) tag.put(key, source.get(key).copy());
        return tag;
    }

    static CacheLedger load(CompoundTag tag, HolderLookup.Provider registries) {
        var ledger = new CacheLedger();
        List<LedgerPartitions.Group> groups;
        try {
            // index throws IllegalArgumentException when the tag cannot be split into groups. The
            // whole ledger then locks and keeps a copy of the tag for save.
            groups = LedgerPartitions.index(tag);
        } catch (IllegalArgumentException unindexable) {
            ledger.problem = unindexable.getMessage();
            ledger.unreadable = tag.copy();
            // A locked ledger holds no caches, so find returns null for every id, and header stays
            // the one made for an empty tag.
            return ledger;
        }
        ledger.header = LedgerPartitions.header(tag);
        for (var group : groups) {
            // A group that already reports a conflict is isolated with that text as its reason,
            // without being decoded.
            var reason = group.conflict();
            if (reason.isEmpty()) {
                // A group is decoded into a scratch ledger first, so a failure part-way leaves
                // nothing of it behind.
                var part = new CacheLedger();
                try {
                    part.decode(group.rows(), registries);
                    ledger.caches.putAll(part.caches);
                    ledger.redirects.putAll(part.redirects);
                    ledger.addresses.putAll(part.addresses);
                    ledger.retirements.putAll(part.retirements);
                    ledger.escrows.putAll(part.escrows);
                    continue;
                } catch (RuntimeException undecodable) {
                    reason = "Undecodable cache data: " + undecodable.getMessage();
                }
            }
            ledger.isolated.add(group);
            // Every identity and owner of the group is marked, so writers and ownerIsolated refuse
            // them while the raw rows stay in isolated.
            for (var id : group.identities()) ledger.isolatedIds.put(id, reason);
            ledger.isolatedOwners.addAll(group.owners());
        }
        return ledger;
    }

    private void decode(CompoundTag rows, HolderLookup.Provider registries) {
        for (var raw : rows.getList("caches", Tag.TAG_COMPOUND)) {
            var cache = readCache((CompoundTag) raw, registries);
            caches.put(cache.state().id(), cache);
        }
        for (var raw : rows.getList("redirects", Tag.TAG_COMPOUND)) {
            var row = (CompoundTag) raw;
            // Each redirect is keyed by the source cache it redirects from.
            redirects.put(row.getUUID("source"), readRedirect(row, registries));
        }
        for (var raw : rows.getList("returnAddresses", Tag.TAG_COMPOUND)) {
            var row = (CompoundTag) raw;
            fields(row, Set.of("cache", "address"));
            require(row, "address", Tag.TAG_STRING);
            var address = row.getString("address");
            // setReturnAddress never stores an empty address, so an empty one found on load counts
            // as corrupt and isolates the group.
            if (address.isEmpty() || !ReturnAddress.valid(address)) throw new IllegalArgumentException("Invalid return address");
            addresses.put(row.getUUID("cache"), address);
        }
        for (var raw : rows.getList("private_retirements", Tag.TAG_COMPOUND)) {
            var row = (CompoundTag) raw;
            // fields rejects any key outside the set and require checks the type, so a row with
            // extra or mistyped flags fails the whole group.
            fields(row, Set.of("cache", "owner", "receipt", "completed", "interrupted"));
            require(row, "completed", Tag.TAG_BYTE);
            require(row, "interrupted", Tag.TAG_BYTE);
            var retirement = new Retirement(row.getUUID("owner"), row.getUUID("cache"), row.getUUID("receipt"),
                    row.getBoolean("completed"), row.getBoolean("interrupted"));
            retirements.put(retirement.owner(), retirement);
        }
        for (var raw : rows.getList("return_handoffs", Tag.TAG_COMPOUND)) {
            // Each escrow is keyed by the cache of its handle, which is the key holdReturn uses.
            var hold = ReturnEscrow.load((CompoundTag) raw, registries);
            escrows.put(hold.handle().cacheId(), hold);
        }
    }

    private static CompoundTag writeCache(CacheRecord cache, HolderLookup.Provider registries) {
        var state = cache.state();
        var row = new CompoundTag();
        row.putUUID("id", state.id());
        if (cache.owner() != null) row.putUUID("owner", cache.owner());
        row.putInt("level", state.level());
        row.putLong("revision", state.revision());
        row.putInt("links", cache.expansionLinks());
        var cells = new CompoundTag();
        // extent is the full cell count; empty cells are left out and read back as empty.
        cells.putInt("extent", state.cells().size());
        var entries = new ListTag();
        for (int slot = 0; slot < state.cells().size(); slot++) {
            var cell = state.cells().get(slot);
            if (cell.equals(Cell.empty())) continue;
            var entry = new CompoundTag();
            entry.putInt("slot", slot);
            // A null filter writes no key, and readCache reads a missing filter back as null.
            if (cell.filter() != null) entry.putString("filter", cell.filter().encoded());
            // These are written as longs, but readCache narrows them with Math.toIntExact, which
            // throws for a value outside the int range and so isolates the group.
            entry.putLong("amount", cell.amount());
            entry.putLong("min", cell.minimum());
            entry.putLong("max", cell.maximum());
            entry.putLong("revision", cell.filterRevision());
            var controls = new CompoundTag();
            controls.putInt("lower", cell.settings().lower());
            controls.putInt("upper", cell.settings().upper());
            controls.putInt("batch", cell.settings().batch());
            controls.putInt("pending", cell.settings().pendingLimit());
            controls.putInt("return_batch", cell.settings().returnBatch());
            entry.put("controls", controls);
            entries.add(entry);
        }
        cells.put("entries", entries);
        row.put("cells", cells);
        // The capacity is written by CapacityCodec under its own key, and CapacityCodec.read reads
        // it back from the same row.
        row.put(CapacityCodec.KEY, CapacityCodec.write(state));
        var orders = new ListTag();
        for (var order : state.orders().values()) {
            var entry = new CompoundTag();
            entry.putUUID("id", order.id());
            entry.putUUID("player", order.player());
            entry.putString("variant", order.variant().encoded());
            entry.putLong("revision", order.filterRevision());
            entry.putInt("remaining", order.remaining());
            entry.putBoolean("uncertain", order.uncertain());
            orders.add(entry);
        }
        row.put("orders", orders);
        // Sorted by encoded variant, so the output does not depend on hash order.
        var sorted = new TreeMap<String, ItemStack>();
        cache.residuals().forEach((variant, stack) -> sorted.put(variant.encoded(), stack));
        var residuals = new ListTag();
        sorted.forEach((variant, stack) -> {
            var entry = new CompoundTag();
            entry.putString("variant", variant);
            entry.put("stack", stack.save(registries));
            residuals.add(entry);
        });
        row.put("residuals", residuals);
        // The fluids key is written only when the fluid side has data; readCache builds an empty
        // fluid side when the key is absent.
        if (cache.fluids().hasData()) row.put("fluids", FluidStorageCodec.write(cache.fluids(), registries));
        return row;
    }

    private static CacheRecord readCache(CompoundTag row, HolderLookup.Provider registries) {
        // Reading is strict: fields throws on any unexpected key and require throws on any missing
        // or mistyped one, so a single deviation makes load isolate the whole group.
        fields(row, Set.of("id", "owner", "level", "revision", "links", "cells", CapacityCodec.KEY, "orders", "residuals", "fluids"));
        require(row, "level", Tag.TAG_INT);
        require(row, "revision", Tag.TAG_LONG);
        require(row, "links", Tag.TAG_INT);
        require(row, "cells", Tag.TAG_COMPOUND);
        var id = row.getUUID("id");
        var cellsTag = row.getCompound("cells");
        fields(cellsTag, Set.of("extent", "entries"));
        require(cellsTag, "extent", Tag.TAG_INT);
        int extent = cellsTag.getInt("extent");
        // The extent is bounded before any list is allocated, so a corrupt count cannot request a
        // huge list.
        if (extent < 0 || extent > 4096) throw new IllegalArgumentException("Invalid cell count");
        // Example: extent 3 with entries for slots 0 and 2 gives a cell, then an empty cell, then
        // a cell.
        var cells = new ArrayList<Cell<ItemVariantKey>>(Collections.nCopies(extent, Cell.empty()));
        var used = new HashSet<Integer>();
        for (var raw : compounds(cellsTag, "entries")) {
            var entry = (CompoundTag) raw;
            fields(entry, Set.of("slot", "filter", "amount", "min", "max", "revision", "controls"));
            require(entry, "slot", Tag.TAG_INT);
            for (var key : List.of("amount", "min", "max", "revision")) require(entry, key, Tag.TAG_LONG);
            require(entry, "controls", Tag.TAG_COMPOUND);
            int slot = entry.getInt("slot");
            // used rejects a slot listed twice as well as a slot outside the extent.
            if (slot < 0 || slot >= extent || !used.add(slot)) throw new IllegalArgumentException("Invalid or duplicate cell slot");
            if (entry.contains("filter")) require(entry, "filter", Tag.TAG_STRING);
            // The filter's type is checked before it is decoded, and decode failures surface as
            // exceptions that isolate the group.
            var filter = entry.contains("filter") ? ItemVariantKey.decode(entry.getString("filter"), registries) : null;
            var controls = entry.getCompound("controls");
            fields(controls, Set.of("lower", "upper", "batch", "pending", "return_batch"));
            for (var key : List.of("lower", "upper", "batch", "pending", "return_batch")) require(controls, key, Tag.TAG_INT);
            cells.set(slot, new Cell<>(filter, Math.toIntExact(entry.getLong("amount")),
                    Math.toIntExact(entry.getLong("min")), Math.toIntExact(entry.getLong("max")), entry.getLong("revision"),
                    new CellSettings(controls.getInt("lower"), controls.getInt("upper"), controls.getInt("batch"),
                            controls.getInt("pending"), controls.getInt("return_batch"))));
        }
        var orders = new HashMap<UUID, SupplyOrder<ItemVariantKey>>();
        for (var raw : compounds(row, "orders")) {
            var entry = (CompoundTag) raw;
            fields(entry, Set.of("id", "player", "variant", "revision", "remaining", "uncertain"));
            require(entry, "variant", Tag.TAG_STRING);
            require(entry, "revision", Tag.TAG_LONG);
            require(entry, "remaining", Tag.TAG_INT);
            require(entry, "uncertain", Tag.TAG_BYTE);
            var order = new SupplyOrder<>(entry.getUUID("id"), entry.getUUID("player"),
                    ItemVariantKey.decode(entry.getString("variant"), registries), entry.getLong("revision"),
                    entry.getInt("remaining"), entry.getBoolean("uncertain"));
            // A repeated order id throws rather than replacing the earlier order.
            if (orders.put(order.id(), order) != null) throw new IllegalArgumentException("Duplicate order");
        }
        // CapacityCodec.read builds the state from the level, revision, cells and orders together
        // with the capacity tag in the row.
        var state = CapacityCodec.read(row, id, row.getInt("level"), row.getLong("revision"), cells, orders);
        var residuals = new HashMap<ItemVariantKey, ItemStack>();
        for (var raw : compounds(row, "residuals")) {
            var entry = (CompoundTag) raw;
            fields(entry, Set.of("variant", "stack"));
            require(entry, "variant", Tag.TAG_STRING);
            require(entry, "stack", Tag.TAG_COMPOUND);
            // parse gives an empty result when the stack tag cannot be read, and that is turned
            // into an exception, which isolates the group.
            var stack = ItemStack.parse(registries, entry.getCompound("stack")).orElseThrow(
                    () -> new IllegalArgumentException("Unreadable item residual"));
            // Duplicates are found by decoded key, so two encodings that decode to the same
            // variant also throw.
            if (residuals.put(ItemVariantKey.decode(entry.getString("variant"), registries), stack) != null) {
                throw new IllegalArgumentException("Duplicate item residual");
            }
        }
        if (row.contains("fluids")) require(row, "fluids", Tag.TAG_COMPOUND);
        var fluids = row.contains("fluids")
                ? FluidStorageCodec.read(row.getCompound("fluids"), state, registries)
                : CacheFluids.empty(state);
        // The owner is present only for a legacy personal cache, matching writeCache, which writes
        // it only when it is set.
        return new CacheRecord(state, fluids, row.contains("owner") ? row.getUUID("owner") : null,
                row.getInt("links"), residuals);
    }

    private static CompoundTag writeRedirect(UUID from, ParcelRedirect redirect) {
        var row = new CompoundTag();
        row.putUUID("source", from);
        row.putUUID("target", redirect.target());
        // Routes are sorted by variant and source revision joined with a hash sign, so the saved
        // order does not depend on hash order.
        var sorted = new TreeMap<String, CompoundTag>();
        redirect.variants().forEach((route, revision) -> {
            var entry = new CompoundTag();
            entry.putString("variant", route.variant().encoded());
            entry.putLong("revision", route.revision());
            entry.putLong("target_revision", revision);
            sorted.put(route.variant().encoded() + "#" + route.revision(), entry);
        });
        var routes = new ListTag();
        routes.addAll(sorted.values());
        row.put("routes", routes);
        return row;
    }

    private static ParcelRedirect readRedirect(CompoundTag row, HolderLookup.Provider registries) {
        fields(row, Set.of("source", "target", "routes"));
        var routes = new HashMap<ParcelRoute<ItemVariantKey>, Long>();
        for (var raw : compounds(row, "routes")) {
            var entry = (CompoundTag) raw;
            fields(entry, Set.of("variant", "revision", "target_revision"));
            require(entry, "variant", Tag.TAG_STRING);
            require(entry, "revision", Tag.TAG_LONG);
            require(entry, "target_revision", Tag.TAG_LONG);
            var route = new ParcelRoute<>(ItemVariantKey.decode(entry.getString("variant"), registries), entry.getLong("revision"));
            // A route listed twice throws rather than replacing the earlier target revision.
            if (routes.put(route, entry.getLong("target_revision")) != null) throw new IllegalArgumentException("Duplicate redirect route");
        }
        return new ParcelRedirect(row.getUUID("target"), routes);
    }

    private static ListTag compounds(CompoundTag tag, String key) {
        require(tag, key, Tag.TAG_LIST);
        var rows = (ListTag) tag.get(key);
        // An empty list is accepted whatever element type it reports; a non-empty list must hold
        // compounds.
        if (!rows.isEmpty() && rows.getElementType() != Tag.TAG_COMPOUND) throw new IllegalArgumentException("Invalid ledger list: " + key);
        return rows;
    }

    private static void require(CompoundTag tag, String key, int type) {
        // contains with a type id checks the stored type as well as the key, so, for example, an
        // int where a long is required fails.
        if (!tag.contains(key, type)) throw new IllegalArgumentException("Missing or mistyped ledger field: " + key);
    }

    private static void fields(CompoundTag tag, Set<String> allowed) {
        // Only extra keys are rejected here; a missing key is left to require or to the getter's
        // default.
        if (!allowed.containsAll(tag.getAllKeys())) throw new IllegalArgumentException("Unknown ledger fields");
    }
}
