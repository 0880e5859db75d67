// Stand-in for NeoForge's FluidStack (not served here): a fluid, an amount in mB and its data components;
// saved to and parsed from NBT like an item stack.
package net.neoforged.neoforge.fluids;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(null, 0, new LinkedHashMap<>());

    private final Fluid fluid;
    private int amount;
    private final Map<DataComponentType<?>, Object> components;

    public FluidStack(Fluid fluid, int amount) { this(fluid, amount, new LinkedHashMap<>()); }

    private FluidStack(Fluid fluid, int amount, Map<DataComponentType<?>, Object> components) {
        this.fluid = fluid;
        this.amount = amount;
        this.components = components;
    }

    public boolean isEmpty() { return this == EMPTY || fluid == null || fluid == Fluids.EMPTY || amount <= 0; }
    public Fluid getFluid() { return isEmpty() ? Fluids.EMPTY : fluid; }
    public FluidType getFluidType() { return FluidType.of(getFluid()); }
    public int getAmount() { return isEmpty() ? 0 : amount; }
    public void setAmount(int amount) { if (this != EMPTY) this.amount = amount; }
    public void grow(int amount) { setAmount(this.amount + amount); }
    public void shrink(int amount) { setAmount(this.amount - amount); }

    public FluidStack copy() { return isEmpty() ? EMPTY : new FluidStack(fluid, amount, new LinkedHashMap<>(components)); }

    public FluidStack copyWithAmount(int amount) {
        if (isEmpty()) return EMPTY;
        FluidStack copy = copy();
        copy.setAmount(amount);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> void set(DataComponentType<? super T> type, T value) {
        if (this == EMPTY) return;
        if (value == null) components.remove(type);
        else components.put(type, value);
    }

    public void applyComponents(DataComponentPatch patch) {
        if (this == EMPTY) return;
        patch.entrySet().forEach(change -> {
            if (change.getValue().isPresent()) components.put(change.getKey(), change.getValue().get());
            else components.remove(change.getKey());
        });
    }

    public boolean is(TagKey<Fluid> tag) { return getTags().anyMatch(tag::equals); }
    public Stream<TagKey<Fluid>> getTags() { return BuiltInRegistries.FLUID.getTags(getFluid()); }
    public Component getHoverName() { return Component.translatable(BuiltInRegistries.FLUID.getKey(getFluid()).toLanguageKey("fluid")); }

    public static boolean isSameFluid(FluidStack a, FluidStack b) { return a.getFluid() == b.getFluid(); }

    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.fluid == b.fluid && a.components.equals(b.components);
    }

    public static boolean matches(FluidStack a, FluidStack b) {
        return a.getAmount() == b.getAmount() && isSameFluidSameComponents(a, b);
    }

    /** Writes id, amount and the components; an empty stack cannot be saved. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty FluidStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
        tag.putInt("amount", amount);
        CompoundTag saved = new CompoundTag();
        components.forEach((type, value) -> {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id != null && type.codec() != null) saved.put(id.toString(), encode(type, value));
        });
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) { return type.codec().encode((T) value); }

    /**
     * As in save, the registries go unused, and a bad tag gives empty silently, where NeoForge
     * logs why the fluid could not be loaded.
     */
    public static Optional<FluidStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id", Tag.TAG_STRING)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        int amount = compound.getInt("amount");
        if (id == null || !BuiltInRegistries.FLUID.containsKey(id) || amount <= 0) return Optional.empty();
        FluidStack stack = new FluidStack(BuiltInRegistries.FLUID.get(id), amount);
        if (stack.isEmpty()) return Optional.empty();
        CompoundTag saved = compound.getCompound("components");
        try {
            for (String key : saved.getAllKeys()) {
                ResourceLocation typeId = ResourceLocation.tryParse(key);
                DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
                if (type == null || type.codec() == null) return Optional.empty();
                stack.components.put(type, type.codec().decode(saved.get(key)));
            }
        } catch (RuntimeException unreadable) {
            return Optional.empty();
        }
        return Optional.of(stack);
    }

    @Override public String toString() { return getAmount() + " mB " + BuiltInRegistries.FLUID.getKey(getFluid()); }
}
