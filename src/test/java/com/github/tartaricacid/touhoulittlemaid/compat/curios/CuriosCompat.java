// Test fake of Touhou Little Maid's Curios bridge: whether maids wear curios.
package com.github.tartaricacid.touhoulittlemaid.compat.curios;

public final class CuriosCompat {
    private CuriosCompat() {}

    /**
     * Always returns true, so callers take their Curios path.
     */
    public static boolean isLoadedOrEnable() { return true; }
}
