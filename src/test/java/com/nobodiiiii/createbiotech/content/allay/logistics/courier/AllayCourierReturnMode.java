// Test fake of Create: Biotech's choice of whether a carrier flies home after delivering.
package com.nobodiiiii.createbiotech.content.allay.logistics.courier;

/**
 * Two return modes, with RETURN_WHEN_UNABLE chosen as the default for launches by a player.
 */
public enum AllayCourierReturnMode {
    ALWAYS_RETURN, RETURN_WHEN_UNABLE;

    public static final AllayCourierReturnMode DEFAULT_FOR_PLAYER_LAUNCH = RETURN_WHEN_UNABLE;
}
