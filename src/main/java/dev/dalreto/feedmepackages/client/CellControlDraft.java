/*
 * Holds one cell's settings while the player edits them on the client, and reconciles them with
 * server snapshots. changed marks the stock group (lower and upper) or the supply group (batch and
 * return batch) dirty and pushes back the send time. Once ready, the caller sends and records it
 * with sent or sentAll under a sequence number. snapshot clears groups acknowledged unchanged and
 * copies server values into groups that are neither dirty nor in flight; timedOut drops a request
 * that got no reply. adjust and wheel are stateless helpers that compute the edited values.
 */
package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.domain.CellSettings;

import java.util.UUID;

/** Editable transaction state: only changed groups submit updates, and all changed groups coalesce. */
public final class CellControlDraft {
  public record Context(UUID session, int slot, String filter, long filterRevision) {}

  private final Context context;
  private CellSettings value, submitted;
  private boolean stockDirty, supplyDirty, submittedStock, submittedAll;
  private int pending, due;

  public CellControlDraft(Context context, CellSettings current) { this.context = context; this.value = current; }

  public Context context() { return context; }
  public CellSettings value() { return value; }
  /**
   * Only one request is ever outstanding: nothing is ready while a sequence is pending.
   */
  public boolean ready(int tick) { return pending == 0 && tick >= due && (stockDirty || supplyDirty); }
  public boolean stockNext() { return stockDirty; }

  public void changed(CellSettings next, int tick) {
    if (value.lower() != next.lower() || value.upper() != next.upper()) stockDirty = true;
    if (value.batch() != next.batch() || value.returnBatch() != next.returnBatch()) supplyDirty = true;
    value = next;
    // Every new change restarts the four-tick wait, so a continuous drag sends only after it
    // pauses.
    due = tick + 4; // 0.2s to accumulate scroll and continuous drag updates into one packet
  }

  /**
   * With due at 0, ready depends only on pending and the dirty flags.
   */
  public void immediate() { due = 0; }
  public boolean dirty() { return stockDirty || supplyDirty; }

  public void sent(int sequence, boolean stock) {
    pending = sequence; submitted = value; submittedStock = stock; submittedAll = false;
  }

  public void sentAll(int sequence) {
    pending = sequence; submitted = value; submittedAll = true;
  }

  public void timedOut(int sequence) {
    // A timeout for an older sequence is ignored, so it cannot cancel a newer request.
    if (pending == sequence) { pending = 0; submitted = null; }
  }

  public void snapshot(CellSettings current, int acknowledged, boolean accepted) {
    // The pending != 0 check keeps an acknowledgement of 0 from ever matching.
    if (pending != 0 && pending == acknowledged) {
      if (submittedAll) {
        if (value.lower() == submitted.lower() && value.upper() == submitted.upper()) stockDirty = false;
        if (value.batch() == submitted.batch() && value.returnBatch() == submitted.returnBatch()) supplyDirty = false;
      } else {
        // Only the submitted group is cleared, and only if it wasn't edited again meanwhile.
        boolean unchanged = submittedStock ? value.lower() == submitted.lower() && value.upper() == submitted.upper()
            : value.batch() == submitted.batch() && value.returnBatch() == submitted.returnBatch();
        if (unchanged) {
          if (submittedStock) stockDirty = false;
          else supplyDirty = false;
        }
      }
      pending = 0; submitted = null;
    }
    // Server lower and upper are adopted unless the player still has stock edits, or a request
    // carrying stock is still pending; the server pendingLimit is taken either way.
    if (!stockDirty && (pending == 0 || !(submittedAll || submittedStock))) {
      value = new CellSettings(current.lower(), current.upper(), value.batch(), current.pendingLimit(), value.returnBatch());
    }
    // Supply values are adopted in the same way, checked against a pending request that carried
    // supply.
    if (!supplyDirty && (pending == 0 || !(submittedAll || !submittedStock))) {
      value = new CellSettings(value.lower(), value.upper(), current.batch(), current.pendingLimit(), current.returnBatch());
    }
  }

  public static CellSettings adjust(CellSettings s, int field, int requested, int capacity) {
    return adjust(s, field, requested, capacity, 1);
  }

  /**
   * Applies a change to one control field while keeping the stock thresholds far enough apart for
   * the batches; returns the settings unchanged when the change doesn't fit.
   */
  public static CellSettings adjust(CellSettings s, int field, int requested, int capacity, int unit) {
    // unit is a divisor below, so it must be positive.
    if (unit < 1) throw new IllegalArgumentException("Invalid stock unit");
    int lower = s.lower(), upper = s.upper(), batch = s.batch(), returns = s.returnBatch();
    switch (field) {
      case 0 -> {
        batch = Math.max(1, requested);
        // The room checks apply only when both thresholds are set and the batch is above 1.
        if (lower > 0 && upper >= 0 && batch > 1) {
          // Example: capacity 64, lower 10 and unit 16 give (54 / 16) * 16 = 48, so the batch is
          // capped at 48 and upper rises to at least lower + max(batch, returns).
          int room = (capacity - lower) / unit * unit;
          if (room < 1 || returns > room) return s;
          batch = Math.min(batch, room);
          upper = Math.max(upper, lower + Math.max(batch, returns));
        }
      }
      case 1 -> {
        returns = Math.max(1, requested);
        if (lower > 0 && upper >= 0 && batch > 1) {
          // Return room is upper minus one unit, rounded down to whole units; lower is then pulled
          // down to keep the gap.
          int room = (upper - unit) / unit * unit;
          if (room < 1 || batch > room) return s;
          returns = Math.min(returns, room);
          lower = Math.min(lower, upper - Math.max(batch, returns));
        }
      }
      case 2 -> {
        // A request of zero or less clears the lower threshold to -1.
        lower = requested <= 0 ? -1 : Math.min(requested, capacity);
        if (lower > 0 && upper >= 0) {
          int ceiling = upper - CellSettings.minimumStockGap(batch, returns);
          if (ceiling < unit) return s;
          lower = Math.min(lower, ceiling);
        }
      }
      case 3 -> {
        // Only a negative request clears upper, so an upper of 0 is allowed.
        upper = requested < 0 ? -1 : Math.min(requested, capacity);
        if (upper >= 0 && lower > 0) {
          // Computed as a long so a large lower plus the gap cannot overflow before being compared
          // with capacity.
          long floor = (long) lower + CellSettings.minimumStockGap(batch, returns);
          if (floor > capacity) return s;
          upper = Math.max(upper, (int) floor);
        }
      }
      default -> throw new IllegalArgumentException("Unknown cell control");
    }
    return new CellSettings(lower, upper, batch, s.pendingLimit(), returns);
  }

  /** Signed cyclic next/previous behavior for numeric wells: unlimited is the boundary-above-capacity. */
  public static int wheel(int value, int direction, int step, int min, int max, boolean unlimited) {
    return wheel(value, direction, step, min, max, unlimited, true);
  }

  public static int wheel(int value, int direction, int step, int min, int max, boolean unlimited, boolean align) {
    if (step < 1 || min > max) throw new IllegalArgumentException("Invalid numeric well");
    if (direction == 0) return value;
    // In unlimited mode -1 sits above max: stepping down from it gives max, and stepping up stays
    // -1.
    if (unlimited && value == -1) return direction < 0 ? max : -1;
    if (unlimited && value == max && direction > 0) return -1;
    // When aligned, the value jumps to the next multiple of step. Example with step 8: 10 up gives
    // 16, 10 down gives 8, and 16 down gives 8.
    long next = align
        ? (direction > 0 ? Math.floorDiv(value, step) + 1L : Math.floorDiv(value - 1L, step)) * step
        : (long) value + (direction > 0 ? step : -step);
    // The result is clamped to min and max.
    return (int) Math.max(min, Math.min(max, next));
  }
}
