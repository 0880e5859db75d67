// Test fake of Create: Biotech's courier allay, reduced to what it is out on.
package com.nobodiiiii.createbiotech.content.allay.entity.courier;

/**
 * Holds only the Mission enum, which AllayCourierTask stores and the delivery service receives.
 */
public class AllayCourierEntity {
    public enum Mission { PACKAGE_TO_PLAYER, CARRIER_RETURN_TO_PLAYER }
}
