/*
 * Extends a maid's inventory with virtual slots backed by her material cache, so meal, bow and
 * ammo code can draw from the cache as if from her inventory. Native slots come first and cache
 * slots after them, which keeps native indices unchanged. Cache slots refuse inserts. Items leave
 * them by extraction, or through setStackInSlot measured against what getStackInSlot last showed,
 * and a shortfall throws AmmoService.Unavailable.
 */
package dev.dalreto.feedmepackages.compat.maid;

import dev.dalreto.feedmepackages.consumption.AmmoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

public final class MaidInventorySource extends CombinedInvWrapper {
    private final IItemHandler original;
    private final CacheSlots cache;

    private MaidInventorySource(IItemHandler original, CacheSlots cache) {
        super(new NativeSlots(original), cache);
        this.original = original;
        this.cache = cache;
    }

    /**
     * Each edible cache item gets one slot holding one unit, and failed real extractions throw.
     * Without a material source the original wrapper is returned unchanged.
     */
    public static CombinedInvWrapper meal(LivingEntity maid, CombinedInvWrapper original) {
        MaidMaterialSource source = MaidMaterialSource.open(maid);
        return source == null ? original : new MaidInventorySource(original,
                new CacheSlots(source, stack -> stack.getFoodProperties(maid) != null, 1, true));
    }

    /**
     * Offers arrows only, up to 64 per candidate item.
     */
    public static CombinedInvWrapper bow(LivingEntity maid, CombinedInvWrapper original) {
        MaidMaterialSource source = MaidMaterialSource.open(maid);
        return source == null ? original : new MaidInventorySource(original,
                new CacheSlots(source, stack -> stack.getItem() instanceof ArrowItem, 64, false));
    }

    public static IItemHandler ammo(LivingEntity maid, IItemHandler original,
                                    Predicate<ItemStack> matcher, int maximum) {
        MaidMaterialSource source = MaidMaterialSource.open(maid);
        return source == null ? original
                : new MaidInventorySource(original, new CacheSlots(source, matcher, maximum, false));
    }

    /**
     * Native slots are searched first, so the cache is used only when the maid carries no match; a
     * native index is also valid in the combined view.
     */
    public static int find(IItemHandler inventory, Predicate<ItemStack> matcher,
                           BiFunction<IItemHandler, Predicate<ItemStack>, Integer> nativeFind) {
        if (!(inventory instanceof MaidInventorySource source)) return nativeFind.apply(inventory, matcher);
        int slot = nativeFind.apply(source.original, matcher);
        return slot >= 0 ? slot : nativeFind.apply(source, matcher);
    }

    /** An already viewed maid slot that can no longer serve its pending arrow cannot defer the shot. */
    public void validateFreeArrow() {
        // Applies only when nothing has yet been taken through the cache and a cache slot was
        // viewed. The shot fails if that item's stock has since fallen to zero.
        if (!cache.spent && cache.exposed != null && cache.source.available(cache.exposed) <= 0) {
            throw new AmmoService.Unavailable();
        }
    }

    private record Segment(ItemStack item, int slots, int start, int size, int amount) {
        int at(int slot) {
            // Full stacks until the last slot, which holds the remainder: amount 130, size 64 and
            // start 0 give 64, 64 and 2. Long math keeps the product from overflowing.
            return (int) Math.min(size, amount - (long) (slot - start) * size);
        }
    }

    private static final class CacheSlots implements IItemHandlerModifiable {
        private final MaidMaterialSource source;
        private final List<Segment> segments = new ArrayList<>();
        /**
         * Units already removed per slot, so a slot never yields more than its segment share.
         */
        private final Map<Integer, Integer> taken = new HashMap<>();
        /**
         * Amount last shown by getStackInSlot per slot, used once by setStackInSlot as its
         * baseline.
         */
        private final Map<Integer, Integer> shown = new HashMap<>();
        private final boolean meal;
        private int slots;
        private boolean spent;
        private ItemStack exposed;

        CacheSlots(MaidMaterialSource source, Predicate<ItemStack> matcher, int max, boolean meal) {
            this.source = source;
            this.meal = meal;
            for (ItemStack candidate : source.candidates(matcher)) {
                // Each candidate gets ceil(amount / size) slots, with size 1 for meals. For
                // example, 100 arrows capped at 64 with stack size 64 give one slot. The count is
                // capped so the running total stays within Integer.MAX_VALUE, and the loop stops
                // once no room is left.
                int amount = Math.min(max, source.available(candidate));
                int size = meal ? 1 : candidate.getMaxStackSize();
                if (amount <= 0) continue;
                int count = (int) Math.min((amount + size - 1L) / size,
                        Integer.MAX_VALUE - (long) slots);
                if (count <= 0) break;
                segments.add(new Segment(candidate.copyWithCount(1), count, slots, size, amount));
                slots += count;
            }
        }

        private Segment segment(int slot) {
            if (slot < 0 || slot >= slots) throw new IndexOutOfBoundsException(slot);
            for (Segment segment : segments) {
                if (slot >= segment.start && slot - segment.start < segment.slots) return segment;
            }
            throw new IndexOutOfBoundsException(slot);
        }

        /**
         * The lower of the slot's unspent share and the source's current stock, since other slots
         * may drain the same item.
         */
        private int available(int slot, Segment segment) {
            return Math.min(Math.max(0, segment.at(slot) - taken.getOrDefault(slot, 0)),
                    source.available(segment.item));
        }

        @Override public int getSlots() { return slots; }
        /**
         * Refuses insertion but still checks the index, so an out-of-range slot throws.
         */
        @Override public boolean isItemValid(int slot, ItemStack stack) { segment(slot); return false; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            segment(slot); return stack;
        }

        @Override public ItemStack getStackInSlot(int slot) {
            Segment segment = segment(slot);
            int amount = available(slot, segment);
            shown.put(slot, amount); exposed = segment.item;
            return segment.item.copyWithCount(amount);
        }

        @Override public ItemStack extractItem(int slot, int requested, boolean simulate) {
            Segment segment = segment(slot);
            int amount = Math.min(Math.max(0, requested), available(slot, segment));
            // A simulation only reports the amount. A real extraction must succeed at the source
            // before the take is recorded; for meals a failure throws, while other kinds get an
            // empty stack.
            if (amount <= 0 || !simulate && !source.take(segment.item, amount)) {
                if (meal && !simulate) throw new AmmoService.Unavailable();
                return ItemStack.EMPTY;
            }
            if (!simulate) {
                taken.merge(slot, amount, Integer::sum);
                spent = true;
            }
            return segment.item.copyWithCount(amount);
        }

        @Override public int getSlotLimit(int slot) { return segment(slot).size; }

        @Override public void setStackInSlot(int slot, ItemStack remaining) {
            Segment segment = segment(slot);
            Integer expected = shown.remove(slot);
            // The written stack is what remains of the last shown stack: shown 10 and written 7
            // consume 3. No prior getStackInSlot, a different item, a grown count or more than is
            // available all throw.
            if (expected == null || !remaining.isEmpty()
                    && !ItemStack.isSameItemSameComponents(segment.item, remaining)) {
                throw new AmmoService.Unavailable();
            }
            int consumed = expected - remaining.getCount();
            if (consumed < 0 || consumed > available(slot, segment)
                    || consumed > 0 && !source.take(segment.item, consumed)) {
                throw new AmmoService.Unavailable();
            }
            if (consumed > 0) {
                taken.merge(slot, consumed, Integer::sum);
                spent = true;
            }
        }
    }

    /**
     * Passes every call to the maid's native handler; writes need that handler to be modifiable.
     */
    private record NativeSlots(IItemHandler original) implements IItemHandlerModifiable {
        @Override public int getSlots() { return original.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return original.getStackInSlot(slot); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return original.insertItem(slot, stack, simulate);
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return original.extractItem(slot, amount, simulate);
        }
        @Override public int getSlotLimit(int slot) { return original.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return original.isItemValid(slot, stack);
        }
        @Override public void setStackInSlot(int slot, ItemStack stack) {
            if (!(original instanceof IItemHandlerModifiable modifiable))
                throw new IllegalStateException("Native source is not writable");
            modifiable.setStackInSlot(slot, stack);
        }
    }
}
