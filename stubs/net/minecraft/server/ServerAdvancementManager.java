// Stand-in for Minecraft's ServerAdvancementManager (not served here): the advancements loaded from the data
// folders of the mods, data/<namespace>/advancement/<path>.json.
package net.minecraft.server;

import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements;

    public ServerAdvancementManager(Map<ResourceLocation, AdvancementHolder> advancements) { this.advancements = Map.copyOf(advancements); }

    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }
}
