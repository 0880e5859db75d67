/*
 * Computes the positions of the pallet screen's tile grid, tile spiral and curved lower deck from
 * the viewport size, so drawing and hit-testing agree. Each method is a pure function returning
 * immutable records; the grid clamps a requested scroll position and the spiral wraps its progress
 * around the list.
 */
package dev.dalreto.feedmepackages.domain;

import java.util.ArrayList;
import java.util.List;

/** Widget geometry of the pallet screen, shared by rendering and input. */
public final class PalletLayout {
	private PalletLayout() {}

	public record Tile(int index, int x, int y) {
		/**
		 * Tiles are 24 pixels square on a 26-pixel pitch, so the 2-pixel gaps belong to no tile.
		 */
		public boolean contains(double px, double py) { return px >= x && px < x + 24 && py >= y && py < y + 24; }
	}
	public record View(List<Tile> tiles, int first, int step, int maximum) {}

	/** Radial lower deck scaled to the viewport. */
	public record Arc(double unit, double outer, double inner, double cx, double cy, double pixelsPerCell) {
		/**
		 * Angles run clockwise from straight up: zero is above the centre and a quarter turn is to
		 * its right.
		 */
		public double x(double radius, double angle) { return cx + Math.sin(angle) * radius; }
		public double y(double radius, double angle) { return cy - Math.cos(angle) * radius; }
		public double mid() { return (inner + outer) / 2; }
	}
	public static Arc arc(int width, int height) {
		validate(0, width, height);
		double unit = Math.max(0.05, Math.min(1.0, Math.min(width / 1120.0, (height / 2.0 - 48.0) / 310.0)));
		double outer = 538.0 * unit / Math.sin(0.660), centreY = height / 2.0 + 8.0 + 7.0 * unit;
		// The centre sits one outer radius below centreY, so the top of the outer ring touches
		// centreY; pixelsPerCell scales with the viewport but not with unit.
		return new Arc(unit, outer, outer - 114.0 * unit, width / 2.0, outer + centreY, 85.0 * Math.min(width / 560.0, height / 260.0));
	}

	public record SpiralTile(int index, double x, double y, double size, float opacity, boolean current) {}
	public record SpiralView(List<SpiralTile> tiles, double centerX, double centerY, double radius) {}

	public static View grid(int count, int first, int width, int height) {
		validate(count, width, height);
		var tiles = new ArrayList<Tile>();
		int top = height / 2 + 46;
		// Wider viewports get more columns, up to eight.
		int columns = Math.max(1, Math.min(8, (width - 32) / 26));
		int rows = Math.max(1, Math.min(6, (height - top - 32) / 26));
		// For width 240, height 300 and 20 tiles: 8 columns and 2 rows, 3 rows needed, so last is
		// 8; a requested first of 13 snaps down to 8 and yields 12 tiles.
		int last = Math.max(0, (int) Math.ceil((double) count / columns) - rows) * columns;
		int page = Math.clamp(first / columns * columns, 0, last);
		int left = (width - columns * 26) / 2;
		for (int i = 0; i < Math.min(columns * rows, count - page); i++) tiles.add(new Tile(page + i, left + i % columns * 26, top + i / columns * 26));
		return new View(List.copyOf(tiles), page, columns, last);
	}

	/** Tiles on a logarithmic spiral around the current position; the list wraps cyclically. */
	public static SpiralView spiral(int count, double progress, double phase, int width, int height) {
		validate(count, width, height);
		if (!Double.isFinite(progress) || !Double.isFinite(phase)) throw new IllegalArgumentException("Invalid spiral phase");
		double centerX = width / 2.0, centerY = height / 2.0;
		double maxRadius = Math.max(12.0, Math.min(centerX - 16.0, centerY - 34.0));
		double outer = Math.min(92.0, maxRadius / 1.85);
		double base = Math.min(24.0, outer * (Math.PI / 8) * 0.86);
		// The angle uses progress before wrapping so the rotation stays continuous when the index
		// wraps round.
		double center = Math.IEEEremainder(phase + progress * PalletSpiral.STEP, Math.PI * 2);
		progress = PalletSpiral.wrap(progress, count);
		var tiles = new ArrayList<SpiralTile>();
		if (count == 0) return new SpiralView(List.of(), centerX, centerY, outer);
		// Six positions behind and nine ahead are tried, the distances at which opacity reaches
		// zero.
		long minimum = (long) Math.floor(progress) - 6, maximum = (long) Math.ceil(progress) + 9;
		for (long virtual = minimum; virtual <= maximum; virtual++) {
			// Each PER_TURN steps ahead shrink radius and size by a factor of 1.7; steps behind
			// grow them the same way and are then culled by the margins.
			double rank = virtual - progress, attenuation = Math.exp(-rank * Math.log(1.7) / PalletSpiral.PER_TURN), radius = outer * attenuation, size = base * attenuation, angle = center + rank * PalletSpiral.STEP;
			double x = centerX + Math.cos(angle) * radius, y = centerY + Math.sin(angle) * radius;
			float opacity = (float) Math.max(0, 1 - Math.abs(rank) / (rank < 0 ? 6.0 : 9.0));
			if (opacity <= 0.025 || x - size / 2 < 8.0 || x + size / 2 > width - 8 || y - size / 2 < 26.0 || y + size / 2 > height - 26) continue;
			// floorMod maps the virtual position into the list, so with few tiles the same index
			// can appear more than once.
			tiles.add(new SpiralTile(Math.floorMod(virtual, count), x, y, size, opacity, virtual == Math.round(progress)));
		}
		return new SpiralView(List.copyOf(tiles), centerX, centerY, outer);
	}

	private static void validate(int count, int width, int height) { if (count < 0 || width < 0 || height < 0) throw new IllegalArgumentException("Invalid pallet viewport"); }
}
