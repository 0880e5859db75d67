// Stand-in for Minecraft's Item (not served here): an item type with its default components, the features it
// needs, its crafting remainder and how it is used; food is eaten over 32 ticks.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** Each block's item, filled in as block items are made. */
    public static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    private final Map<DataComponentType<?>, Object> components;
    private final Item craftingRemainingItem;
    private final FeatureFlagSet requiredFeatures;

    public Item(Properties properties) {
        this.components = Map.copyOf(properties.components);
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.requiredFeatures = properties.requiredFeatures;
    }

    @Override public Item asItem() { return this; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    /** False keeps an item out of other items that carry contents. */
    public boolean canFitInsideContainerItems() { return true; }

    public String getDescriptionId() { return BuiltInRegistries.ITEM.getKey(this).toLanguageKey("item"); }

    /** The components every stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() { return components; }

    /** The item left in the grid after crafting with this one, or null. */
    public Item getCraftingRemainingItem() { return craftingRemainingItem; }

    /** NeoForge's stack-aware form of the crafting remainder. */
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainingItem == null ? ItemStack.EMPTY : new ItemStack(craftingRemainingItem);
    }

    /** Whether every feature the item needs is enabled. */
    public boolean isEnabled(FeatureFlagSet enabled) { return requiredFeatures.isSubsetOf(enabled); }

    /** How many ticks using the item takes; zero for items that are not held in use. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return stack.has(DataComponents.FOOD) ? 32 : 0; }

    public UseAnim getUseAnimation(ItemStack stack) { return stack.has(DataComponents.FOOD) ? UseAnim.EAT : UseAnim.NONE; }

    /** The end of a use: food is eaten, one of the stack. Returns what the hand holds afterwards. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Unlike Minecraft, eating only spends one of the stack, giving no hunger, saturation or
        // effects, and the use time above is a fixed 32 ticks rather than read from the food.
        if (stack.has(DataComponents.FOOD)) stack.consume(1, entity);
        return stack;
    }

    /** Whether the stack shimmers as if enchanted. */
    public boolean isFoil(ItemStack stack) { return stack.getOrDefault(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false); }

    @Override public String toString() { return BuiltInRegistries.ITEM.getKey(this).toString(); }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private Item craftingRemainingItem;
        private FeatureFlagSet requiredFeatures = FeatureFlagSet.EMPTY;

        /**
         * Minecraft's defaults also hold rarity, enchantments, lore and other components; this
         * stub starts with only a stack size of 64.
         */
        public Properties() { components.put(DataComponents.MAX_STACK_SIZE, 64); }

        public Properties stacksTo(int size) { return component(DataComponents.MAX_STACK_SIZE, size); }

        /** A tool or armour that wears out: one per stack. */
        public Properties durability(int maxDamage) {
            // Unlike Minecraft, no starting damage component of zero is set.
            stacksTo(1);
            return component(DataComponents.MAX_DAMAGE, maxDamage);
        }

        public Properties food(FoodProperties food) { return component(DataComponents.FOOD, food); }

        public Properties craftRemainder(Item remainder) {
            craftingRemainingItem = remainder;
            return this;
        }

        public Properties requiredFeatures(FeatureFlagSet features) {
            requiredFeatures = features;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
