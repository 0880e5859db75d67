// Test fake of Create: Mobile Packages' bee on its way, known by its id.
package de.theidler.create_mobile_packages.robo;

import java.util.UUID;

public class VirtualRobo {
    private final UUID id;

    public VirtualRobo(UUID id) { this.id = id; }

    public UUID getId() { return id; }
}
