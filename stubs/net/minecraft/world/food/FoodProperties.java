// Stand-in for Minecraft's FoodProperties (not served here): what eating an item gives.
package net.minecraft.world.food;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
    /**
     * Here missing keys read as zero, while Minecraft's codec requires nutrition and saturation.
     */
    public static final Codec<FoodProperties> CODEC = Codec.COMPOUND.xmap(
            tag -> new FoodProperties(tag.getInt("nutrition"), tag.getFloat("saturation"), tag.getBoolean("can_always_eat")),
            food -> {
                CompoundTag tag = new CompoundTag();
                tag.putInt("nutrition", food.nutrition);
                tag.putFloat("saturation", food.saturation);
                tag.putBoolean("can_always_eat", food.canAlwaysEat);
                return tag;
            });
}
