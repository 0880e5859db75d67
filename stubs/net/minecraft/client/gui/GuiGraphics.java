// Stand-in for Minecraft's GuiGraphics (not served here): a real pose stack and the GUI size; drawing calls draw nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();

    /**
     * Minecraft's constructor also takes the buffer source its draw calls fill; this one keeps
     * none.
     */
    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public PoseStack pose() { return pose; }
    public int guiWidth() { return minecraft.getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return minecraft.getWindow().getGuiScaledHeight(); }

    public void flush() {}
    public void fill(int minX, int minY, int maxX, int maxY, int color) {}
    public void renderOutline(int x, int y, int width, int height, int color) {}
    public void renderItem(ItemStack stack, int x, int y) {}
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {}
    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite,
                     float red, float green, float blue, float alpha) {}

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {}

    /** Returns where the text ends, as Minecraft's does. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return x + font.width(text);
    }
}
