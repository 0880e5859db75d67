/*
 * Keeps a border pulse for each cell index in a shared static map. accept compares the previous
 * and new panel snapshot and starts a pulse when a cell's signal sequence rises. render samples
 * BorderAnimation by the pulse's age and draws the rows through CellBorders, dropping a pulse once
 * it has finished.
 */
package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.domain.LogisticsSignal;
import dev.dalreto.feedmepackages.network.PanelPackets;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;

/** Slot-keyed border pulses, started when a cell's signal sequence advances between snapshots. */
final class CellFeedback {
  private CellFeedback() {}
  private record Pulse(LogisticsSignal.Kind kind, long started) {}
  private static final Map<Integer, Pulse> ACTIVE = new HashMap<>();

  static void clear() { ACTIVE.clear(); }

  static void accept(PanelPackets.Snapshot before, PanelPackets.Snapshot after, long now) {
    // If the window, session, cell count, first slot, column limit or total slots differ, the
    // indexes may point at other cells, so all pulses are dropped.
    if (before == null || !before.window().equals(after.window())
        || !Objects.equals(before.session(), after.session())
        || before.cells().size() != after.cells().size()
        || before.firstSlot() != after.firstSlot()
        || before.columnLimit() != after.columnLimit()
        || before.totalSlots() != after.totalSlots()) {
      clear();
      return;
    }
    for (int i = 0; i < after.cells().size(); i++) {
      // Cells whose feedback is not visible lose any pulse.
      if (!LogisticsPanel.feedbackVisible(i)) {
        ACTIVE.remove(i);
        continue;
      }
      PanelPackets.CellView old = before.cells().get(i), cell = after.cells().get(i);
      if (!old.template().equals(cell.template()) || cell.signal().sequence() < old.signal().sequence()) {
        ACTIVE.remove(i); // Template changed or the signal sequence went back.
      } else if (cell.signal().sequence() > old.signal().sequence()) {
        ACTIVE.put(i, new Pulse(cell.signal().kind(), now));
      }
    }
  }

  static void render(GuiGraphics g, int index, int x, int y) {
    Pulse pulse = ACTIVE.get(index);
    if (pulse == null) return;
    // The age is Util.getMillis() minus the start time that accept was given as now.
    BorderAnimation.Rows rows = BorderAnimation.sample(pulse.kind(), Util.getMillis() - pulse.started(), PanelLayout.CELL);
    if (rows.finished()) { ACTIVE.remove(index); return; }
    // The pulse uses the atlas column at u 70.
    CellBorders.texture(g, x, y, PanelLayout.CELL, 70, rows.from(), rows.to());
  }
}
