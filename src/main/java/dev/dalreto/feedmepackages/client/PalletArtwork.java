/*
 * Static drawing helpers for the pallet screen, placed through a PalletLayout.Arc, whose x and y
 * give screen positions for a radius and a position u along the arc. sector is the primitive that
 * arcFrame and drive call for every band and tooth, so its clamp to plus or minus HALF_ARC trims
 * all of them. drive turns a phase into rotation through STEP.
 */
package dev.dalreto.feedmepackages.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.dalreto.feedmepackages.domain.PalletLayout;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

/** Draws pallet artwork: arc sectors and frames, grid frames, markers and the drive gear. */
final class PalletArtwork {
    static final int BRASS = 0xFFDFC17D;
    static final int STEEL = 0xFF88918B;
    static final int SHADOW = 0xFF51482F;
    static final double STEP = 0.18;
    static final double GAP = 0.016;
    static final double HALF_ARC = 0.66;

    /**
     * Keeps the RGB bits and scales the alpha byte: BRASS at 0.5 gives 255 × 0.5 = 127, so
     * 0x7FDFC17D.
     */
    static int fade(int color, double alpha) {
        return color & 0xFFFFFF | (int) ((color >>> 24) * alpha) << 24;
    }

    static void sector(GuiGraphics g, PalletLayout.Arc a, double r0, double r1, double u0, double u1, int color) {
        u0 = Math.max(-HALF_ARC, u0);
        u1 = Math.min(HALF_ARC, u1);
        if (u0 >= u1 || r1 <= r0) return;
        // One quad per 3 units of (u1 − u0) × r1, at least one: a span of 0.6 at r1 = 50 gives 10
        // quads.
        int sectors = Math.max(1, (int) Math.ceil((u1 - u0) * r1 / 3.0));
        // Flushing first draws pending GuiGraphics fills before these quads, which go straight to
        // the tesselator.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        var buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        var pose = g.pose().last().pose();
        for (int s = 0; s < sectors; s++) {
            double lower = u0 + (u1 - u0) * s / sectors;
            double upper = u0 + (u1 - u0) * (s + 1) / sectors;
            buffer.addVertex(pose, (float) a.x(r1, lower), (float) a.y(r1, lower), 0f).setColor(color);
            buffer.addVertex(pose, (float) a.x(r0, lower), (float) a.y(r0, lower), 0f).setColor(color);
            buffer.addVertex(pose, (float) a.x(r0, upper), (float) a.y(r0, upper), 0f).setColor(color);
            buffer.addVertex(pose, (float) a.x(r1, upper), (float) a.y(r1, upper), 0f).setColor(color);
        }
        BufferUploader.drawWithShader(buffer.buildOrThrow());
        RenderSystem.disableBlend();
    }

    static void arcFrame(GuiGraphics g, PalletLayout.Arc a, double u0, double u1, boolean focused, double alpha) {
        // Dividing the stroke by the middle radius gives the u width of the end bands, so they are
        // about stroke wide at mid radius.
        double stroke = (focused ? 3.0 : 1.8) * a.unit(), edge = stroke / a.mid();
        int color = fade(focused ? BRASS : STEEL, alpha);
        // Translucent fill first, then the outer, inner and two end bands on top of it.
        sector(g, a, a.inner(), a.outer(), u0, u1, fade(focused ? 0x28B9944A : 0x2812191C, alpha));
        sector(g, a, a.outer() - stroke, a.outer(), u0, u1, color);
        sector(g, a, a.inner(), a.inner() + stroke, u0, u1, color);
        sector(g, a, a.inner(), a.outer(), u0, u0 + edge, color);
        sector(g, a, a.inner(), a.outer(), u1 - edge, u1, color);
        if (focused) {
            sector(g, a, a.outer() - 6 * a.unit(), a.outer() - 5 * a.unit(), u0 + .006, u1 - .006, SHADOW);
            sector(g, a, a.inner() + 5 * a.unit(), a.inner() + 6 * a.unit(), u0 + .006, u1 - .006, SHADOW);
        }
    }

    static void gridFrame(GuiGraphics g, int x, int y, boolean focused, boolean selected) {
        // Focus wins over selection; the cell is 24 pixels square with 2-pixel corner blocks at
        // offsets 0 and 22.
        int color = focused ? BRASS : selected ? 0xFFB3975D : STEEL;
        g.fill(x, y, x + 24, y + 24, focused ? 0x28B9944A : 0x2812191C);
        g.renderOutline(x, y, 24, 24, color);
        if (focused) g.renderOutline(x + 2, y + 2, 20, 20, SHADOW);
        for (int i : new int[]{0, 22})
            for (int j : new int[]{0, 22})
                g.fill(x + i, y + j, x + i + 2, y + j + 2, color);
    }

    static void marker(GuiGraphics g, PalletLayout.Arc a) {
        int x = (int) a.cx();
        int top = (int) (a.cy() - a.outer() - 7 * a.unit());
        int bottom = (int) (a.cy() - a.inner() + 8 * a.unit());
        // With unit 1, size is 12: row 0 is 2 × 7 + 1 = 15 pixels wide and row 11 is 3, the top
        // triangle narrowing downward and the bottom one upward.
        int size = Math.max(4, (int) (12 * a.unit()));
        for (int i = 0; i < size; i++) {
            int width = Math.max(1, (int) ((size - i) * .65));
            g.fill(x - width, top + i, x + width + 1, top + i + 1, BRASS);
            g.fill(x - width, bottom - i, x + width + 1, bottom - i + 1, BRASS);
        }
    }

    static void drive(GuiGraphics g, PalletLayout.Arc a, double phase) {
        double radius = 16 * a.unit() * .86, rack = a.inner() - 9 * a.unit();
        // Rack teeth are spaced so their arc length at the rack radius equals one twelfth of the
        // gear circumference, matching the 12-tooth gear.
        double pitch = Math.TAU * radius / 12 / rack;
        double rotation = phase * STEP;
        // The tooth range covers the clamped arc plus one extra tooth on each side; sector drops
        // whatever falls outside.
        long first = (long) Math.floor((rotation - HALF_ARC) / pitch) - 1;
        long last = (long) Math.ceil((rotation + HALF_ARC) / pitch) + 1;
        for (long tooth = first; tooth <= last; tooth++) {
            double u = tooth * pitch - rotation;
            sector(g, a, a.inner() - 13 * a.unit(), a.inner() - 6 * a.unit(), u - pitch * .20, u + pitch * .20, BRASS);
        }
        g.pose().pushPose();
        g.pose().translate(a.cx(), a.cy() - a.inner() + 9 * a.unit() + radius, 0);
        g.pose().scale((float) a.unit(), (float) a.unit(), 1);
        // Turning by rotation × rack / radius rolls the gear the same distance the rack moves; the
        // π/12 offset is half the 30-degree tooth spacing.
        g.pose().mulPose(Axis.ZP.rotation((float) (Math.PI / 12 - rotation * rack / radius)));
        for (int s = 0; s < 12; s++) {
            g.pose().pushPose();
            g.pose().mulPose(Axis.ZP.rotationDegrees(s * 30));
            // Teeth span radius 9 to 16 in unscaled units, so the tips sit at 16 × unit while
            // radius uses 0.86 of that.
            g.fill(-4, -16, 4, -9, BRASS);
            g.pose().popPose();
        }
        g.fill(-9, -9, 9, 9, SHADOW);
        g.fill(-4, -4, 4, 4, STEEL);
        g.pose().popPose();
    }

    private PalletArtwork() {
    }
}
