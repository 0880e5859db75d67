// Stand-in for Create Phantom's courier entity (not served here): only what a courier is out on.
package com.yision.phantom.entity.courier;

public final class AirCourierEntity {
    private AirCourierEntity() {}

    public enum Mission { PACKAGE_TO_PLAYER, PACKAGE_TO_AIRPORT, CARRIER_RETURN_TO_PLAYER }
}
