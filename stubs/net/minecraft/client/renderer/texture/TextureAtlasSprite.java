// Stand-in for Minecraft's TextureAtlasSprite (not served here): a sprite that covers its whole atlas.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    public float getU0() { return 0F; }
    public float getU1() { return 1F; }
    public float getV0() { return 0F; }
    public float getV1() { return 1F; }
}
