package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.domain.LogisticsSignal;

/**
 * Maps a signal's age to the visible rows of its border. A request blinks off once; an arrival
 * shrinks from the top and any other signal shrinks from the bottom.
 */
public final class BorderAnimation {
  private BorderAnimation() {}

  public record Rows(int from, int to, boolean finished) {}

  /**
   * Requests last 300 ms and are hidden from 100 to 200 ms. Other kinds last 700 ms and lose rows
   * linearly: at 350 ms, 18 rows give 9 dark rows.
   */
  public static Rows sample(LogisticsSignal.Kind kind, long ageMillis, int height) {
    if (height < 1) throw new IllegalArgumentException("Empty border");
    long age = Math.max(0, ageMillis);
    if (kind == LogisticsSignal.Kind.NONE || age >= (kind == LogisticsSignal.Kind.REQUEST ? 300 : 700)) return new Rows(0, 0, true);
    if (kind == LogisticsSignal.Kind.REQUEST) return new Rows(0, age >= 100 && age < 200 ? 0 : height, false);
    int dark = (int) (age * height / 700);
    return kind == LogisticsSignal.Kind.ARRIVAL ? new Rows(dark, height, false) : new Rows(0, height - dark, false);
  }
}
