// Stand-in for Create Phantom's flight profile (not served here).
package com.yision.phantom.logistics.courier.flight;

public record AirCourierFlightProfile(double takeoffSpeed) {
    public static final AirCourierFlightProfile DEFAULT = new AirCourierFlightProfile(0.5);
}
