// Test fake of Create Phantom's delivery service, reduced to whether a destination can take a courier now.
package com.yision.phantom.logistics.courier;

/**
 * Holds only the TargetState enum; the class has no methods and cannot be instantiated.
 */
public final class AirCourierDeliveryService {
    private AirCourierDeliveryService() {}

    public enum TargetState { AVAILABLE, UNAVAILABLE }
}
