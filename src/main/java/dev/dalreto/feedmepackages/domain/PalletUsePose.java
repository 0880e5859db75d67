/*
 * Gives a repeating use animation from a tick count: lift rises to 1.5 and falls back every 16
 * ticks while turn sweeps 360 degrees every 32 ticks; 8 ticks gives lift 1.5 and turn 90.
 */
package dev.dalreto.feedmepackages.domain;

public record PalletUsePose(double lift, double turn) {
    public static final PalletUsePose REST = new PalletUsePose(0.0, 0.0);

    public static PalletUsePose at(double ticks) {
        if (!Double.isFinite(ticks) || ticks <= 0.0) return REST;
        var phase = Math.PI * (ticks % 16.0) / 16.0;
        var bounce = Math.sin(phase);
        return new PalletUsePose(1.5 * bounce * bounce, (ticks % 32.0) * 360.0 / 32.0);
    }
}
