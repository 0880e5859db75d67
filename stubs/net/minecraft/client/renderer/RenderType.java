// Stand-in for Minecraft's RenderType (not served here): one named type per texture, drawn as quads.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType {
    // Like Minecraft's, a factory gives the same instance for the same texture, so buffer sources can key on it.
    private static final Map<String, RenderType> TYPES = new HashMap<>();

    private final String name;
    private final VertexFormat.Mode mode;

    /**
     * Unlike Minecraft's, these types set up no render state and carry no vertex format, only
     * their draw mode.
     */
    protected RenderType(String name, VertexFormat.Mode mode) {
        this.name = name;
        this.mode = mode;
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return quads("entity_translucent", texture);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return quads("entity_cutout_no_cull", texture);
    }

    private static RenderType quads(String kind, ResourceLocation texture) {
        return TYPES.computeIfAbsent(kind + "[" + texture + "]", name -> new RenderType(name, VertexFormat.Mode.QUADS) {});
    }

    public VertexFormat.Mode mode() { return mode; }

    @Override public String toString() { return name; }
}
