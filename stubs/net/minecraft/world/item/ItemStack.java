// Stand-in for Minecraft's ItemStack (not served here): an item, a count and the components set or removed
// beyond the item's defaults; saved to and parsed from NBT; used through its item, and asked for NeoForge's item
// capabilities.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.common.CommonHooks;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) { this(item == null ? null : item.asItem(), count, new LinkedHashMap<>()); }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Optional<?>> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { if (this != EMPTY) this.count = count; }
    public void grow(int amount) { setCount(count + amount); }
    public void shrink(int amount) { grow(-amount); }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(patch)); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    /** Another item with this stack's components. */
    public ItemStack transmuteCopy(ItemLike other, int count) {
        return isEmpty() ? EMPTY : new ItemStack(other.asItem(), count, new LinkedHashMap<>(patch));
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }
    public boolean isStackable() { return getMaxStackSize() > 1; }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> changed = patch.get(type);
        if (changed != null) return (T) changed.orElse(null);
        return isEmpty() ? null : (T) item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) { return get(type) != null; }

    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T previous = (T) get(type);
        if (value == null) {
            remove(type);
            return previous;
        }
        if (this == EMPTY) return null;
        if (Objects.equals(value, item.components().get(type))) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (this == EMPTY) return null;
        if (item.components().containsKey(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return previous;
    }

    public DataComponentPatch getComponentsPatch() { return new DataComponentPatch(patch); }

    /** Sets or removes each component the patch names; others stay as they are. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentPatch changes) {
        changes.entrySet().forEach(change -> {
            if (change.getValue().isPresent()) set((DataComponentType) change.getKey(), change.getValue().get());
            else remove(change.getKey());
        });
    }

    public boolean is(Item other) { return getItem() == other; }
    public boolean is(TagKey<Item> tag) { return getTags().anyMatch(tag::equals); }
    public Stream<TagKey<Item>> getTags() { return BuiltInRegistries.ITEM.getTags(getItem()); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** On the server NeoForge runs the use with block snapshots captured; the client uses the item directly. */
    public InteractionResult useOn(UseOnContext context) {
        if (!context.getLevel().isClientSide) return CommonHooks.onPlaceItemIntoWorld(context);
        return getItem().useOn(context);
    }

    /** Spends the amount, unless the entity has infinite materials (a creative player). */
    public void consume(int amount, LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) shrink(amount);
    }

    public int getUseDuration(LivingEntity entity) { return getItem().getUseDuration(this, entity); }
    public UseAnim getUseAnimation() { return getItem().getUseAnimation(this); }

    /** The end of a use; returns what the hand should hold afterwards. */
    public ItemStack finishUsingItem(Level level, LivingEntity entity) { return getItem().finishUsingItem(this, level, entity); }

    public ItemStack getCraftingRemainingItem() { return isEmpty() ? EMPTY : getItem().getCraftingRemainingItem(this); }

    /** NeoForge's entity-aware food lookup; the stand-in reads the component. */
    public FoodProperties getFoodProperties(LivingEntity entity) { return get(DataComponents.FOOD); }

    /**
     * Unlike Minecraft, where an enchanted stack shimmers too, only the glint-override component
     * makes a stack shimmer here.
     */
    public boolean hasFoil() { return !isEmpty() && getItem().isFoil(this); }
    /**
     * Unlike Minecraft, which also needs a damage component and no unbreakable component, any
     * positive maximum damage counts here.
     */
    public boolean isDamageableItem() { return getOrDefault(DataComponents.MAX_DAMAGE, 0) > 0; }
    public boolean isItemEnabled(FeatureFlagSet enabled) { return isEmpty() || getItem().isEnabled(enabled); }

    /** NeoForge: what the item's registered provider gives for this stack, or null. */
    public <T> T getCapability(ItemCapability<T, Void> capability) { return isEmpty() ? null : capability.getCapability(this, null); }

    /**
     * Unlike Minecraft, a custom name or item name component is ignored; the item's translated
     * name is always given.
     */
    public Component getHoverName() { return Component.translatable(getItem().getDescriptionId()); }

    /** Writes id, count and the changed components; an empty stack cannot be saved. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag components = new CompoundTag();
        patch.forEach((type, value) -> {
            ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id == null || type.codec() == null) return;
            if (value.isEmpty()) components.put("!" + id, new CompoundTag());
            else components.put(id.toString(), encode(type, value.get()));
        });
        if (!components.isEmpty()) tag.put("components", components);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value) { return type.codec().encode((T) value); }

    public Tag saveOptional(HolderLookup.Provider registries) { return isEmpty() ? new CompoundTag() : save(registries); }

    /** Empty when the id is unknown, the count is not positive or a component cannot be read. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound) || !compound.contains("id", Tag.TAG_STRING)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        // Unlike Minecraft, which also rejects counts above 99, any positive count is taken here.
        int count = compound.contains("count", Tag.TAG_ANY_NUMERIC) ? compound.getInt("count") : 1;
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || count <= 0) return Optional.empty();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        if (stack.isEmpty()) return Optional.empty();
        CompoundTag components = compound.getCompound("components");
        try {
            for (String key : components.getAllKeys()) {
                boolean removed = key.startsWith("!");
                ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
                if (type == null || type.codec() == null) return Optional.empty();
                if (removed) stack.remove(type);
                else decodeInto(stack, type, components.get(key));
            }
        } catch (RuntimeException unreadable) {
            return Optional.empty();
        }
        return Optional.of(stack);
    }

    private static <T> void decodeInto(ItemStack stack, DataComponentType<T> type, Tag value) {
        Codec<T> codec = type.codec();
        stack.set(type, codec.decode(value));
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
