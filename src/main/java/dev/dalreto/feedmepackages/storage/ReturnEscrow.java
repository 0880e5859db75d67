/*
 * Records cargo reserved from one cache revision together with the single carrier item holding it,
 * either for a player or for a maid acting for its owner. The compact constructor enforces every
 * range and parcel-manifest rule, so any instance, including one built by load or asRejected, is
 * valid. settled replays the removal of cargo and carrier on the cache record that matches the
 * stored revision. save and load convert the record to and from version-2 NBT, where load rejects
 * unknown or mistyped fields before construction.
 */
package dev.dalreto.feedmepackages.storage;

import dev.dalreto.feedmepackages.domain.CacheState;
import dev.dalreto.feedmepackages.domain.MaterialVariant;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.item.ItemVariantKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * Escrowed parcel cargo taken from a cache revision. The carrier stack is held either
 * in an inventory slot or in a cache slot, never both. {@link #maidOwner} is set when
 * the escrow comes from a maid and names the owning player.
 */
public record ReturnEscrow(
        UUID id,
        CacheHandle handle,
        long revision,
        int slot,
        MaterialVariant variant,
        int amount,
        ItemStack carrier,
        int inventorySlot,
        int cacheSlot,
        String transport,
        String address,
        boolean rejected,
        UUID maidOwner,
        List<Line> extra) {

    /** Extra item lines share the parcel's nine stacks and must use distinct slots. */
    public ReturnEscrow {
        Objects.requireNonNull(id);
        Objects.requireNonNull(handle);
        Objects.requireNonNull(variant);
        Objects.requireNonNull(carrier);
        Objects.requireNonNull(transport);
        Objects.requireNonNull(address);
        // The variant must be an item or fluid key, and item amounts are capped at nine stacks
        // (stack size 64 gives 576). 9L keeps that product in long arithmetic. Player escrows
        // limit inventorySlot to 40, maid escrows have no upper limit, and exactly one of
        // inventorySlot and cacheSlot is non-negative. The transport must be one of four names and
        // the address 1 to 256 characters.
        if ((!(variant instanceof ItemVariantKey) && !(variant instanceof FluidVariantKey)) || revision < 0 || slot < 0 || amount < 1
                || variant instanceof ItemVariantKey item && amount > 9L * item.stackSize()
                || carrier.isEmpty() || carrier.getCount() != 1
                || inventorySlot < -1 || (maidOwner == null && inventorySlot > 40) || cacheSlot < -1
                || (inventorySlot >= 0) == (cacheSlot >= 0)
                || !Set.of("paper", "bee", "phantom", "biotech").contains(transport)
                || address.isEmpty() || address.length() > 256) {
            throw new IllegalArgumentException("Invalid return escrow");
        }
        // The list is copied so later changes to the caller's list can't alter the manifest. A
        // null list throws here.
        extra = List.copyOf(extra);
        if (!extra.isEmpty()) {
            // Extra lines are only allowed on item parcels, with at most 8 so the main line plus
            // extras is at most 9.
            if (!(variant instanceof ItemVariantKey first) || extra.size() > 8) {
                throw new IllegalArgumentException("Mixed or oversized parcel");
            }
            // Stacks used are counted by rounding up. For example, 100 at stack size 64 uses 2
            // stacks, and a line of 130 uses 3 more, giving 5, which is within 9. The main slot is
            // seeded into seen so no line can reuse it.
            int used = Math.ceilDiv(amount, first.stackSize());
            var seen = new HashSet<Integer>();
            seen.add(slot);
            for (var line : extra) {
                used += Math.ceilDiv(line.amount(), line.variant().stackSize());
                if (used > 9 || !seen.add(line.slot())) {
                    throw new IllegalArgumentException("Invalid parcel manifest");
                }
            }
        }
        // The stored carrier is a copy, so later edits to the caller's stack do not reach this
        // record.
        carrier = carrier.copy();
    }

    public record Line(int slot, ItemVariantKey variant, int amount) {
        public Line {
            // A line has a non-negative slot and 1 to 9 stacks of its variant; 9L avoids int
            // overflow.
            if (slot < 0 || variant == null || amount < 1 || amount > 9L * variant.stackSize()) {
                throw new IllegalArgumentException("Invalid item parcel line");
            }
        }
    }

    /**
     * This overload takes an owner but no extra lines.
     */
    public ReturnEscrow(
            UUID id, CacheHandle handle, long revision, int slot, MaterialVariant variant, int amount,
            ItemStack carrier, int inventorySlot, int cacheSlot, String transport, String address,
            boolean rejected, UUID maidOwner) {
        this(
                id, handle, revision, slot, variant, amount, carrier, inventorySlot, cacheSlot,
                transport, address, rejected, maidOwner, List.of()
        );
    }

    /** Player-owned escrow without a maid. */
    public ReturnEscrow(
            UUID id,
            CacheHandle handle,
            long revision,
            int slot,
            MaterialVariant variant,
            int amount,
            ItemStack carrier,
            int inventorySlot,
            int cacheSlot,
            String transport,
            String address,
            boolean rejected) {
        // maidOwner is null here, so inventorySlot is capped at 40.
        this(id, handle, revision, slot, variant, amount, carrier, inventorySlot, cacheSlot,
                transport, address, rejected, null);
    }

    public boolean maidSource() {
        return maidOwner != null;
    }

    /** Returns a copy so the stored carrier cannot be changed. */
    public ItemStack carrier() {
        return carrier.copy();
    }

    public boolean fluid() {
        return variant instanceof FluidVariantKey;
    }

    public String encodedVariant() {
        // The cast is safe because the constructor allows only item or fluid variants.
        return variant instanceof FluidVariantKey fluid
                ? fluid.encoded() : ((ItemVariantKey) variant).encoded();
    }

    /** Copy of this escrow marked as rejected. */
    public ReturnEscrow asRejected() {
        // This reads the carrier field rather than the copying accessor. The constructor
        // revalidates and copies it again.
        return new ReturnEscrow(
                id, handle, revision, slot, variant, amount, carrier, inventorySlot,
                cacheSlot, transport, address, true, maidOwner, extra
        );
    }

    /** Removes the escrowed cargo and carrier from the original cache revision, or throws if it no longer matches. */
    public CacheRecord settled(CacheRecord before, HolderLookup.Provider registries) {
        // The record must be the same cache at the same revision. When the record has an owner,
        // that owner must be the handle's player.
        if (before == null || !before.state().id().equals(handle.cacheId())
                || before.state().revision() != revision
                || before.owner() != null && !before.owner().equals(handle.playerId())) {
            throw new IllegalStateException("Return escrow lost its original cache");
        }
        // Fluid escrows check their slot against the fluid state, and all others against the item
        // state.
        CacheState<? extends MaterialVariant> materialState =
                fluid() ? before.fluids().state() : before.state();
        if (slot >= materialState.cells().size()
                || !variant.equals(materialState.cells().get(slot).filter())) {
            throw new IllegalStateException("Return escrow lost its original cargo variant");
        }
        // Both edits are opened, but only the ones actually used are finished in the returns
        // below.
        var itemEdit = before.state().edit();
        var fluidEdit = before.fluids().state().edit();
        // extract returns how much it removed, and anything short of the full amount counts as
        // lost cargo.
        if ((fluid() ? fluidEdit.extract(slot, amount) : itemEdit.extract(slot, amount)) != amount) {
            throw new IllegalStateException("Return escrow lost its cargo");
        }
        for (var line : extra) {
            // Extra lines exist only on item parcels, so materialState is the item state here.
            if (line.slot() >= materialState.cells().size()
                    || !line.variant().equals(materialState.cells().get(line.slot()).filter())
                    || itemEdit.extract(line.slot(), line.amount()) != line.amount()) {
                throw new IllegalStateException("Return escrow lost cargo from slot " + line.slot());
            }
        }
        // A carrier held in a cache slot must still match that slot's filter and be extracted as
        // one item. A carrier held in the inventory is not checked here.
        if (cacheSlot >= 0 && (cacheSlot >= before.state().cells().size()
                || !ItemVariantKey.of(carrier, registries).equals(before.state().cells().get(cacheSlot).filter())
                || itemEdit.extract(cacheSlot, 1) != 1)) {
            throw new IllegalStateException("Return escrow lost its carrier");
        }
        if (!fluid()) return before.withState(itemEdit.finish());
        var fluids = before.fluids().withState(fluidEdit.finish());
        // A fluid escrow changes the item state only when its carrier came from a cache slot.
        return cacheSlot >= 0
                ? before.withStates(itemEdit.finish(), fluids)
                : before.withFluids(fluids);
    }

    CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Version 2 is the only version load accepts.
        tag.putInt("version", 2);
        tag.putUUID("id", id);
        tag.putUUID("cache", handle.cacheId());
        // For a maid escrow the handle names the maid and "player" stores the owner.
        tag.putUUID("player", maidSource() ? maidOwner : handle.playerId());
        if (maidSource()) tag.putUUID("maid", handle.playerId());
        if (handle.networkId() != null) {
            tag.putUUID("network", handle.networkId());
        }
        tag.putLong("revision", revision);
        tag.putInt("slot", slot);
        // The key name marks the cargo kind, and load requires exactly one of the two.
        tag.putString(fluid() ? "fluid_variant" : "variant", encodedVariant());
        tag.putInt("amount", amount);
        tag.put("carrier", carrier.save(registries));
        tag.putInt("inventory_slot", inventorySlot);
        tag.putInt("cache_slot", cacheSlot);
        tag.putString("transport", transport);
        tag.putString("address", address);
        tag.putBoolean("rejected", rejected);
        if (!extra.isEmpty()) {
            ListTag lines = new ListTag();
            for (var line : extra) {
                CompoundTag row = new CompoundTag();
                row.putInt("slot", line.slot());
                row.putString("variant", line.variant().encoded());
                row.putInt("amount", line.amount());
                lines.add(row);
            }
            tag.put("lines", lines);
        }
        return tag;
    }

    static ReturnEscrow load(CompoundTag tag, HolderLookup.Provider registries) {
        // Any key outside this set rejects the whole tag.
        Set<String> allowed = Set.of("version", "id", "cache", "player", "network",
                "revision", "slot", "variant", "fluid_variant", "amount", "carrier", "inventory_slot",
                "cache_slot", "transport", "address", "rejected", "maid", "lines");
        if (!allowed.containsAll(tag.getAllKeys())) {
            throw new IllegalArgumentException("Unknown return escrow fields");
        }
        require(tag, "version", Tag.TAG_INT);
        if (tag.getInt("version") != 2) throw new IllegalArgumentException("Unknown return escrow version");
        for (var key : Set.of("id", "cache", "player")) {
            require(tag, key, Tag.TAG_INT_ARRAY);
        }
        if (tag.contains("network")) {
            require(tag, "network", Tag.TAG_INT_ARRAY);
        }
        if (tag.contains("maid")) {
            require(tag, "maid", Tag.TAG_INT_ARRAY);
        }
        for (var key : Set.of("slot", "amount", "inventory_slot", "cache_slot")) {
            require(tag, key, Tag.TAG_INT);
        }
        if (tag.contains("fluid_variant") == tag.contains("variant")) {
            throw new IllegalArgumentException("Return escrow must name exactly one cargo kind");
        }
        String variantKey = tag.contains("fluid_variant") ? "fluid_variant" : "variant";
        for (var key : Set.of(variantKey, "transport", "address")) {
            require(tag, key, Tag.TAG_STRING);
        }
        require(tag, "revision", Tag.TAG_LONG);
        require(tag, "carrier", Tag.TAG_COMPOUND);
        require(tag, "rejected", Tag.TAG_BYTE);
        // Only 0 and 1 are accepted, so a corrupt flag can't be read as true.
        if (tag.getByte("rejected") != 0 && tag.getByte("rejected") != 1) {
            throw new IllegalArgumentException("Invalid rejection state");
        }
        // An unparsable carrier makes orElseThrow throw NoSuchElementException.
        var carrier = ItemStack.parse(registries, tag.getCompound("carrier")).orElseThrow();
        // The result is unused, and any exception it throws rejects the tag.
        ItemVariantKey.of(carrier, registries);
        ArrayList<Line> extra = new ArrayList<>();
        if (tag.contains("lines")) {
            // The list must hold between 1 and 8 compounds. An empty "lines" key is rejected,
            // since save omits the key when there are no extras.
            if (!(tag.get("lines") instanceof ListTag lines) || lines.isEmpty()
                    || lines.size() > 8 || lines.getElementType() != Tag.TAG_COMPOUND) {
                throw new IllegalArgumentException("Invalid return cargo list");
            }
            for (var value : lines) {
                var row = (CompoundTag) value;
                // Each row must have exactly these three keys.
                if (!row.getAllKeys().equals(Set.of("slot", "variant", "amount"))) {
                    throw new IllegalArgumentException("Invalid return cargo fields");
                }
                require(row, "slot", Tag.TAG_INT);
                require(row, "variant", Tag.TAG_STRING);
                require(row, "amount", Tag.TAG_INT);
                extra.add(new Line(row.getInt("slot"),
                        ItemVariantKey.decode(row.getString("variant"), registries),
                        row.getInt("amount")));
            }
        }
        return new ReturnEscrow(
                tag.getUUID("id"),
                new CacheHandle(tag.getUUID("cache"), tag.getUUID(tag.contains("maid") ? "maid" : "player"),
                        tag.contains("network") ? tag.getUUID("network") : null),
                tag.getLong("revision"),
                tag.getInt("slot"),
                tag.contains("fluid_variant")
                        ? FluidVariantKey.decode(tag.getString("fluid_variant"), registries)
                        : ItemVariantKey.decode(tag.getString("variant"), registries),
                tag.getInt("amount"),
                carrier,
                tag.getInt("inventory_slot"),
                tag.getInt("cache_slot"),
                tag.getString("transport"),
                tag.getString("address"),
                tag.getBoolean("rejected"),
                tag.contains("maid") ? tag.getUUID("player") : null,
                extra);
    }

    private static void require(CompoundTag tag, String key, int type) {
        if (!tag.contains(key, type)) {
            throw new IllegalArgumentException("Missing or mistyped return escrow field: " + key);
        }
    }
}
