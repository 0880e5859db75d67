/*
 * Draws a cell border either as an atlas texture clipped to a vertical band of rows, or as a plain
 * outline. texture builds eight quads into one buffer: four one-pixel corners and four stretched
 * edges. quad trims each of them to the rows between top and bottom and shifts its texture
 * coordinates to match, so only part of the border can be shown while it is animated. Both paths
 * draw at z 180.
 */
package dev.dalreto.feedmepackages.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

final class CellBorders {
  private CellBorders() {}

  static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("create_feed_me_packages", "textures/gui/logistics_feedback.png");

  static void texture(GuiGraphics g, int x, int y, int size, int u, int from, int to) {
    int top = y + Math.max(0, from), bottom = y + Math.min(size, to);
    // Sizes from 2 to 18 are drawn, which fits a sprite whose far corner sits at offset 17; an
    // empty band also draws nothing.
    if (size < 2 || size > 18 || top >= bottom) return;
    RenderSystem.setShaderTexture(0, ATLAS);
    RenderSystem.setShader(GameRenderer::getPositionTexShader);
    RenderSystem.enableBlend();
    RenderSystem.defaultBlendFunc();
    Matrix4f matrix = g.pose().last().pose();
    BufferBuilder mesh = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
    // Each quad gets the same top and bottom, so rows outside the band are cut from every piece,
    // not just from the sides.
    quad(mesh, matrix, x, y, u, 0, 1, 1, top, bottom);                  // North-West
    quad(mesh, matrix, x + size - 1, y, u + 17, 0, 1, 1, top, bottom);  // North-East
    quad(mesh, matrix, x, y + size - 1, u, 17, 1, 1, top, bottom);      // South-West
    quad(mesh, matrix, x + size - 1, y + size - 1, u + 17, 17, 1, 1, top, bottom); // South-East
    quad(mesh, matrix, x + 1, y, u + 1, 0, size - 2, 1, top, bottom);
    quad(mesh, matrix, x + 1, y + size - 1, u + 1, 17, size - 2, 1, top, bottom);
    quad(mesh, matrix, x, y + 1, u, 1, 1, size - 2, top, bottom);
    quad(mesh, matrix, x + size - 1, y + 1, u + 17, 1, 1, size - 2, top, bottom);
    // All eight quads go out in one draw call with the blend state set above.
    BufferUploader.drawWithShader(mesh.buildOrThrow());
    RenderSystem.disableBlend();
  }

  private static void quad(BufferBuilder mesh, Matrix4f matrix, int x, int y, int u, int v, int w, int h, int top, int bottom) {
    // Example: a quad at y=10 with h=1 and a band of rows 5 to 8 gives a=10 and b=8, so it is
    // skipped.
    int a = Math.max(y, top), b = Math.min(y + h, bottom);
    if (w <= 0 || a >= b) return;
    // The atlas is addressed as 128 by 64 pixels; v is offset by the rows trimmed from the top so
    // the texture does not slide.
    float left = u / 128f, right = (u + w) / 128f, upper = (v + a - y) / 64f, lower = (v + b - y) / 64f;
    mesh.addVertex(matrix, x, a, 180).setUv(left, upper);
    mesh.addVertex(matrix, x, b, 180).setUv(left, lower);
    mesh.addVertex(matrix, x + w, b, 180).setUv(right, lower);
    mesh.addVertex(matrix, x + w, a, 180).setUv(right, upper);
  }

  static void outline(GuiGraphics g, int x, int y, int size, int color) {
    g.pose().pushPose();
    g.pose().translate(0, 0, 180);
    g.renderOutline(x, y, size, size, color);
    g.pose().popPose();
  }
}
