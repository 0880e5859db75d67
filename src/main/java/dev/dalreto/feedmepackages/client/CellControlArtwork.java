/*
 * Draws the cell control overlay: a bevelled grey panel, gauge wells for batch, return batch,
 * lower and upper threshold, a parcel box with the pending amount, and a track with one thumb for
 * each threshold. All positions come from CellControlGeometry. Values are plain counts for items
 * or go through fluidQuantity for fluids, and each label is scaled down to fit its field. The
 * whole overlay is pushed to z 250 and popped at the end.
 */
package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.domain.CellSettings;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Create's cast-iron gauge as an 18 px item well, with compact upper stock over lower parcels. */
public final class CellControlArtwork {
  private CellControlArtwork() {}

  private static final ResourceLocation GAUGE = ResourceLocation.fromNamespaceAndPath("create", "textures/gui/factory_gauge.png");
  private static final ResourceLocation TRACK = ResourceLocation.fromNamespaceAndPath(
      "create_feed_me_packages", "textures/gui/panel.png");

  public static void render(GuiGraphics g, PanelLayout.Rect r, CellSettings s, int capacity, int pending, ItemStack parcel) {
    render(g, r, s, capacity, pending, parcel, false);
  }

  /** Millibuckets below one bucket, whole buckets when exact, otherwise buckets with two decimals. */
  public static String fluidQuantity(int amount) {
    // Examples: 500 gives "500mB", 2000 gives "2B" and 1500 gives "1.50B"; Locale.ROOT keeps a dot
    // as the decimal mark.
    return amount < 1_000 ? amount + "mB" : amount % 1_000 == 0 ? amount / 1_000 + "B"
        : String.format(Locale.ROOT, "%.2fB", amount / 1_000.0);
  }

  public static void render(GuiGraphics g, PanelLayout.Rect r, CellSettings s, int capacity, int pending,
      ItemStack parcel, boolean fluid) {
    // With Integer.MAX_VALUE as the limit, no batch value is ever drawn red.
    render(g, r, s, capacity, pending, parcel, fluid, Integer.MAX_VALUE);
  }

  public static void render(GuiGraphics g, PanelLayout.Rect r, CellSettings s, int capacity, int pending,
      ItemStack parcel, boolean fluid, int batchLimit) {
    // Raise the whole overlay above the rest of the panel.
    g.pose().pushPose(); g.pose().translate(0, 0, 250);
    int x = r.x(), y = r.y();
    // Black frame and grey background.
    g.fill(x, y, x + CellControlGeometry.WIDTH, y + CellControlGeometry.HEIGHT, 0xFF000000);
    g.fill(x + 1, y + 1, x + CellControlGeometry.WIDTH - 1, y + CellControlGeometry.HEIGHT - 1, 0xFFC6C6C6);
    // Simple embossed/shadow bevel: light top/left, dark bottom/right.
    g.fill(x + 1, y + 1, x + CellControlGeometry.WIDTH - 1, y + 3, 0xFFFFFFFF);
    g.fill(x + 1, y + 1, x + 3, y + CellControlGeometry.HEIGHT - 1, 0xFFFFFFFF);
    g.fill(x + 3, y + CellControlGeometry.HEIGHT - 3, x + CellControlGeometry.WIDTH - 1,
        y + CellControlGeometry.HEIGHT - 1, 0xFF555555);
    g.fill(x + CellControlGeometry.WIDTH - 3, y + 3, x + CellControlGeometry.WIDTH - 1,
        y + CellControlGeometry.HEIGHT - 1, 0xFF555555);
    // Field 0 is drawn mirrored so its bevel faces the centre box, field 1 is drawn normally, and
    // both threshold wells use the flat variant.
    well(g, CellControlGeometry.field(r, 0), true, false);
    well(g, CellControlGeometry.field(r, 1), false, false);
    well(g, CellControlGeometry.field(r, 2), false, true);
    well(g, CellControlGeometry.field(r, 3), false, true);
    PanelLayout.Rect box = CellControlGeometry.field(r, 4);
    g.blit(GAUGE, box.x(), box.y(), 99, 215, 18, 18, 256, 256);
    g.renderItem(parcel, box.x() + 1, box.y() + 1);
    // The pending amount goes on the lower half of the 18 px box, over the parcel item; item
    // counts are shortened by compactCount.
    number(g, fluid ? fluidQuantity(pending) : compactCount(pending), box.x() + 1, box.y() + 11, 18);

    // Conflicting settings tint both batch labels red, and a batch above batchLimit is red even
    // when there is no conflict.
    int color = s.conflicting() ? 0xFFFF7777 : 0xFFEEEEEE;
    number(g, fluid ? fluidQuantity(s.batch()) : Integer.toString(s.batch()), x + 16, y + 14, 38,
        s.batch() > batchLimit ? 0xFFFF7777 : color);
    number(g, fluid ? fluidQuantity(s.returnBatch()) : Integer.toString(s.returnBatch()), x + 96, y + 14, 38,
        s.returnBatch() > batchLimit ? 0xFFFF7777 : color);
    // A negative threshold means unset and shows as "/".
    number(g, s.lower() < 0 ? "/" : fluid ? fluidQuantity(s.lower()) : Integer.toString(s.lower()), x + 11, y + 37, 19);
    number(g, s.upper() < 0 ? "/" : fluid ? fluidQuantity(s.upper()) : Integer.toString(s.upper()), x + 115, y + 37, 19);
    int tx = x + CellControlGeometry.TRACK_X, ty = y + CellControlGeometry.TRACK_Y;
    g.blit(TRACK, tx, ty, 0, 1, 4, 5, 256, 256);
    // Track: left cap, tiled middle section, right cap.
    for (int px = 4; px < 68; px += 3) {
      g.blit(TRACK, tx + px, ty, 17, 1, Math.min(3, 68 - px), 5, 256, 256);
    }
    g.blit(TRACK, tx + 68, ty, 36, 1, 4, 5, 256, 256);
    // Lower threshold thumb below the track, upper threshold thumb above it.
    g.blit(TRACK, CellControlGeometry.thumb(r, Math.max(0, s.lower()), capacity) - 2, y + 41, 0, 15, 5, 5, 256, 256);
    g.blit(TRACK, CellControlGeometry.thumb(r, s.upper(), capacity) - 2, y + 33, 7, 11, 5, 5, 256, 256);
    g.pose().popPose();
  }

  private static void well(GuiGraphics g, PanelLayout.Rect r, boolean reversed, boolean flat) {
    for (int dx = 0; dx < r.width(); dx++) {
      int x = reversed ? r.width() - 1 - dx : dx;
      // The last two columns always sample the right edge (155 and 156). Flat wells take 156 and
      // 155 for their first two columns. Other wells take a left bevel from 121 to 128. Every
      // other column repeats column 129.
      int u = x >= r.width() - 2 ? 155 + x - (r.width() - 2)
          : flat ? (x < 2 ? 156 - x : 129) : x < 8 ? 121 + x : 129;
      g.blit(GAUGE, r.x() + dx, r.y(), u, 215, 1, 18, 256, 256);
    }
  }

  private static void number(GuiGraphics g, String text, int x, int y, int width) {
    number(g, text, x, y, width, 0xFFEEEEEE);
  }

  private static String compactCount(int value) {
    if (value < 1_000) return Integer.toString(value);
    // Examples: 1500 gives "1.5k", 12345 gives "12k" and 2500000 gives "2.5M"; one decimal is
    // shown only below ten units.
    int scale = value >= 1_000_000_000 ? 1_000_000_000 : value >= 1_000_000 ? 1_000_000 : 1_000;
    String unit = scale == 1_000 ? "k" : scale == 1_000_000 ? "M" : "B";
    return (value / scale >= 10 ? Integer.toString(value / scale)
        : String.format(Locale.ROOT, "%.1f", value / (double) scale)) + unit;
  }

  private static void number(GuiGraphics g, String text, int x, int y, int width, int color) {
    Font font = Minecraft.getInstance().font;
    // Shrink text that is wider than its field.
    float scale = Math.min(1f, width / (float) Math.max(1, font.width(text)));
    g.pose().pushPose(); g.pose().translate(x, y, 1); g.pose().scale(scale, scale, 1);
    g.drawString(font, text, 0, 0, color, true); g.pose().popPose();
  }
}
