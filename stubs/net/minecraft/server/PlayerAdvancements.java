// Stand-in for Minecraft's PlayerAdvancements (not served here): one player's progress.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<ResourceLocation, AdvancementProgress> progress = new HashMap<>();

    public PlayerAdvancements(ServerPlayer player) {}

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement.id(), id -> new AdvancementProgress(advancement.value().criteria()));
    }

    /** True when the criterion was newly completed. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        // This only records the criterion. When an advancement is done, Minecraft's award also
        // grants its rewards and announces it.
        return getOrStartProgress(advancement).grantProgress(criterion);
    }
}
