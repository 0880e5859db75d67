/*
 * Groups ledger rows from five tables into partitions linked by shared cache identities, owners or
 * redirects, using a union-find over UUIDs. index walks each table, attributes every row to a
 * cache UUID, and joins caches that redirect to one another, share an owner or claim the same
 * unique key. A repeated unique key also marks both caches as conflicting. Each resulting group
 * carries copies of its rows laid out like the source tables, the identities and owners it covers,
 * and a conflict message.
 */
package dev.dalreto.feedmepackages.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Splits the ledger's identity graph into independent storage partitions. */
final class LedgerPartitions {
    static final List<String> TABLES = List.of(
            "caches",
            "redirects",
            "returnAddresses",
            "private_retirements",
            "return_handoffs");

    /**
     * conflict is an empty string when no conflicting claim fell inside the group.
     */
    record Group(Set<UUID> identities, Set<UUID> owners, CompoundTag rows, String conflict) {}

    /**
     * cache is the identity that decides which partition the row belongs to.
     */
    private record Row(String table, CompoundTag value, UUID cache) {}

    /**
     * Union-find parent links, where each root maps to itself. Insertion order fixes the order in
     * which identities are collected per root.
     */
    private final Map<UUID, UUID> parents = new LinkedHashMap<>();
    private final Map<UUID, Set<UUID>> owners = new HashMap<>();
    /**
     * Records the first cache to claim each "kind:identity" key, so that repeats can be detected.
     */
    private final Map<String, UUID> claims = new HashMap<>();
    private final Set<UUID> conflicts = new HashSet<>();
    private final List<Row> rows = new ArrayList<>();
    /**
     * Keeps every other top-level field of the source and replaces each table with an empty list.
     */
    static CompoundTag header(CompoundTag source) {
        var header = source.copy();
        for (var table : TABLES) header.put(table, new ListTag());
        return header;
    }

    /**
     * caches, redirects and private_retirements must be present; the other two tables may be
     * absent.
     */
    static List<Group> index(CompoundTag source) {
        var index = new LedgerPartitions();
        for (var value : table(source, "caches", true)) {
            var row = (CompoundTag) value;
            var cache = id(row, "id");
            index.add("caches", row, cache);
            // A second caches row with the same id claims "cache" again, which marks that cache as
            // conflicting.
            index.unique("cache", cache, cache);
            if (row.contains("owner")) index.owner(id(row, "owner"), cache);
        }
        for (var value : table(source, "redirects", true)) {
            var row = (CompoundTag) value;
            var from = id(row, "source");
            var to = id(row, "target");
            index.add("redirects", row, from);
            // Joining source and target puts both in one group, even when the target has no rows.
            index.join(from, to);
            index.unique("redirect", from, from);
        }
        for (var value : table(source, "private_retirements", true)) {
            var row = (CompoundTag) value;
            var cache = id(row, "cache");
            var owner = id(row, "owner");
            index.add("private_retirements", row, cache);
            index.owner(owner, cache);
            // Receipts, owners and caches may each appear in only one retirement; a repeat joins
            // the two caches and flags them.
            index.unique("receipt", id(row, "receipt"), cache);
            index.unique("retirement-owner", owner, cache);
            index.unique("retirement-cache", cache, cache);
        }
        for (var value : table(source, "return_handoffs", false)) {
            var row = (CompoundTag) value;
            var cache = id(row, "cache");
            index.add("return_handoffs", row, cache);
            index.unique("handoff", id(row, "id"), cache);
            index.unique("held-cache", cache, cache);
        }
        for (var value : table(source, "returnAddresses", false)) {
            var row = (CompoundTag) value;
            var cache = id(row, "cache");
            index.add("returnAddresses", row, cache);
            index.unique("address", cache, cache);
        }
        var grouped = new LinkedHashMap<UUID, CompoundTag>();
        var ids = new LinkedHashMap<UUID, Set<UUID>>();
        var groupOwners = new HashMap<UUID, Set<UUID>>();
        var bad = new HashSet<UUID>();
        // Collect identities and owners per root, including redirect targets
        // that have no rows of their own.
        for (var cache : index.parents.keySet()) {
            var root = index.root(cache);
            ids.computeIfAbsent(root, ignored -> new LinkedHashSet<>()).add(cache);
            groupOwners.computeIfAbsent(root, ignored -> new HashSet<>())
                    .addAll(index.owners.getOrDefault(cache, Set.of()));
        }
        // A conflict on any member marks the whole root as bad.
        for (var cache : index.conflicts) bad.add(index.root(cache));
        for (var row : index.rows) {
            // Groups are created only for roots holding rows. Every identity was joined to some
            // row's cache, so each still appears in a group's identities.
            var part = grouped.computeIfAbsent(index.root(row.cache), ignored -> {
                var tag = new CompoundTag();
                for (var table : TABLES) tag.put(table, new ListTag());
                return tag;
            });
            // Rows are copied, so the groups do not share tags with the source.
            part.getList(row.table, Tag.TAG_COMPOUND).add(row.value.copy());
        }
        var result = new ArrayList<Group>();
        for (var entry : grouped.entrySet()) {
            var root = entry.getKey();
            result.add(new Group(
                    Set.copyOf(ids.get(root)),
                    Set.copyOf(groupOwners.get(root)),
                    entry.getValue(),
                    bad.contains(root) ? "Conflicting persistent identities" : ""));
        }
        return List.copyOf(result);
    }

    private void add(String table, CompoundTag row, UUID cache) {
        // putIfAbsent keeps the existing link of a cache that was already joined.
        parents.putIfAbsent(cache, cache);
        rows.add(new Row(table, row, cache));
    }

    private void owner(UUID owner, UUID cache) {
        owners.computeIfAbsent(cache, ignored -> new HashSet<>()).add(owner);
        // A shared owner joins the two caches without marking a conflict, unlike unique.
        var other = claims.putIfAbsent("owner:" + owner, cache);
        if (other != null) join(cache, other);
    }

    private void unique(String kind, UUID identity, UUID cache) {
        // Keys are prefixed by kind, so the same UUID can be claimed once per kind.
        var other = claims.putIfAbsent(kind + ":" + identity, cache);
        if (other != null) {
            join(cache, other);
            conflicts.add(cache);
            conflicts.add(other);
        }
    }

    /**
     * Finds the root by following parents, then points every node on the path straight at the
     * root. put returns the old parent, which drives the second walk.
     */
    private UUID root(UUID id) {
        // Registers an unseen id as its own root, which is how redirect targets without rows enter
        // the index.
        parents.putIfAbsent(id, id);
        var root = id;
        while (!parents.get(root).equals(root)) root = parents.get(root);
        while (!parents.get(id).equals(root)) {
            id = parents.put(id, root);
        }
        return root;
    }

    private void join(UUID one, UUID two) {
        // Links roots rather than the ids themselves, attaching the first tree under the second.
        // Joining two ids already in one tree changes nothing.
        parents.put(root(one), root(two));
    }

    /**
     * hasUUID requires the field to be an int array of length four.
     */
    private static UUID id(CompoundTag row, String key) {
        if (!row.hasUUID(key)) {
            throw new IllegalArgumentException("Cannot determine ledger ownership field: " + key);
        }
        return row.getUUID(key);
    }

    private static ListTag table(CompoundTag source, String name, boolean required) {
        // A missing optional table reads as empty, but a table that is present is still
        // type-checked.
        if (!required && !source.contains(name)) return new ListTag();
        if (!source.contains(name, Tag.TAG_LIST)) {
            throw new IllegalArgumentException("Cannot index ledger table: " + name);
        }
        var list = (ListTag) source.get(name);
        if (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Cannot index ledger rows: " + name);
        }
        return list;
    }
}
