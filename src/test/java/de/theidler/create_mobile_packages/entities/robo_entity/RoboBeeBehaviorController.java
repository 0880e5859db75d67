// Test fake of Create: Mobile Packages' bee behaviour, whose delivery step FMP hooks.
package de.theidler.create_mobile_packages.entities.robo_entity;

/**
 * An empty class with no state or methods.
 */
public class RoboBeeBehaviorController {
}
