// Stand-in for Minecraft's ModelManager (not served here): nothing is baked, so every model is the empty missing model.
package net.minecraft.client.resources.model;

import java.util.List;

public class ModelManager {
    private final BakedModel missingModel = (state, side, random) -> List.of();

    public BakedModel getModel(ModelResourceLocation id) { return missingModel; }
    public BakedModel getMissingModel() { return missingModel; }
}
