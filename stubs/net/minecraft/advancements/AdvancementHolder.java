// Stand-in for Minecraft's AdvancementHolder (not served here): a loaded advancement and its id.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {}
