/*
 * Holds the pixel layout of the cell control overlay and converts between threshold values and
 * positions on the 71 px track. This is used both for drawing the thumbs and for turning mouse
 * drags back into values.
 */
package dev.dalreto.feedmepackages.client;

/** Shared geometry for the cell control overlay and its threshold track. */
public final class CellControlGeometry {
  public static final int WIDTH = 144, HEIGHT = 57;
  public static final int TRACK_X = 36, TRACK_Y = 37, SPAN = 71;
  private CellControlGeometry() {}

  public static PanelLayout.Rect field(PanelLayout.Rect r, int field) {
    return switch (field) {
      case 0 -> new PanelLayout.Rect(r.x() + 8, r.y() + 8, 48, 18);
      case 1 -> new PanelLayout.Rect(r.x() + 88, r.y() + 8, 48, 18);
      case 2 -> new PanelLayout.Rect(r.x() + 8, r.y() + 31, 24, 18);
      case 3 -> new PanelLayout.Rect(r.x() + 112, r.y() + 31, 24, 18);
      case 4 -> new PanelLayout.Rect(r.x() + 63, r.y() + 8, 18, 18);
      default -> throw new IllegalArgumentException("Unknown control");
    };
  }

  public static int thumb(PanelLayout.Rect r, int value, int capacity) {
    // A negative value (unset) maps to the end of the track. Example: capacity 64 and value 32
    // give round(35.5) = 36 px past TRACK_X.
    int clamped = Math.clamp(value < 0 ? capacity : value, 0, Math.max(1, capacity));
    return r.x() + TRACK_X + (int) Math.round(clamped * (double) SPAN / Math.max(1, capacity));
  }

  public static int draggedValue(int start, double delta, int capacity) {
    // Dragging the full SPAN of 71 px changes the value by the whole capacity.
    return Math.clamp(Math.round(start + delta * capacity / SPAN), 0, capacity);
  }

  public static int draggedValue(int start, double delta, int capacity, int stackSize) {
    if (stackSize <= 1) return draggedValue(start, delta, capacity);
    double raw = Math.clamp(start + delta * capacity / SPAN, 0, capacity);
    long group = Math.round(raw / stackSize) * stackSize;
    // Example: capacity 640 and stack size 64 give a radius of min(9.01, 8) = 8. A raw value of
    // 130 snaps to 128, while 140 stays 140.
    double radius = Math.min(capacity / (double) SPAN, stackSize / 8.0);
    // Keep full resolution but snap to whole item stacks when close to one. The snap window is
    // much narrower than one stack.
    return group > 0 && group < capacity && Math.abs(raw - group) <= radius
        ? (int) group : (int) Math.round(raw);
  }
}
