// Stand-in for the EMI API (not served here): a stack shown in EMI, keyed by its item or fluid.
package dev.emi.emi.api.stack;

import java.util.List;
import java.util.Objects;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.ItemStack;

public abstract class EmiStack implements EmiIngredient {
    private long amount;

    protected EmiStack(long amount) { this.amount = amount; }

    public static EmiStack of(ItemStack stack) { return new ItemEmiStack(stack); }

    /** The item or fluid this stack is of. */
    public abstract Object getKey();

    public abstract DataComponentPatch getComponentChanges();

    public abstract EmiStack copy();

    /** Only item stacks have an item form; others give EMPTY. */
    public ItemStack getItemStack() { return ItemStack.EMPTY; }

    public long getAmount() { return amount; }

    public EmiStack setAmount(long amount) {
        this.amount = amount;
        return this;
    }

    @Override
    public boolean isEmpty() { return amount <= 0; }

    @Override
    public List<EmiStack> getEmiStacks() { return List.of(this); }

    /** Equal when key and components match; the amount does not count, so stacks can be merged. */
    @Override
    public boolean equals(Object other) {
        return other instanceof EmiStack stack && Objects.equals(getKey(), stack.getKey())
                && Objects.equals(getComponentChanges(), stack.getComponentChanges());
    }

    @Override
    public int hashCode() { return Objects.hash(getKey(), getComponentChanges()); }

    /** An item stack; the count lives in the amount so the held stack is a count-one prototype. */
    private static final class ItemEmiStack extends EmiStack {
        private final ItemStack prototype;

        ItemEmiStack(ItemStack stack) {
            super(stack.getCount());
            this.prototype = stack.copyWithCount(1);
        }

        @Override
        public Object getKey() { return prototype.getItem(); }

        @Override
        public DataComponentPatch getComponentChanges() { return prototype.getComponentsPatch(); }

        @Override
        public EmiStack copy() { return new ItemEmiStack(getItemStack()); }

        @Override
        public ItemStack getItemStack() { return isEmpty() ? ItemStack.EMPTY : prototype.copyWithCount((int) getAmount()); }

        @Override
        public boolean isEmpty() { return prototype.isEmpty() || super.isEmpty(); }
    }
}
