// Test fake of Create: Mobile Packages' bee on its way, known by its id: it carries one box for a network and
// hovers two blocks over its target once it flies.
package de.theidler.create_mobile_packages.robo;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks one bee's level, box, network, position, target and return flag. The id-only constructor
 * leaves everything else empty or null; the full constructor gives the bee a random id.
 */
public class VirtualRobo {
    private final UUID id;
    private ServerLevel level;
    private ItemStack box = ItemStack.EMPTY;
    private UUID network;
    private Vec3 position = Vec3.ZERO;
    /**
     * Starts null and only invalidateTarget writes it, so fly moves nothing while it stays null.
     */
    private RoboTarget target;
    private boolean returnHome;

    public VirtualRobo(UUID id) { this.id = id; }

    public VirtualRobo(ServerLevel level, ItemStack box, UUID network, Vec3 position) {
        this(UUID.randomUUID());
        this.level = level;
        this.box = box;
        this.network = network;
        this.position = position;
    }

    /** One flight step; this bee is fast enough to reach its target in one. */
    public void fly() {
        // Needs a target that accepts this bee; otherwise the position is kept. For example, a
        // target at (10,64,5) puts the bee at (10,66,5).
        if (target != null && target.isValid(this)) position = target.getTargetPos().add(0, 2, 0);
    }

    public UUID getId() { return id; }
    public ServerLevel getServerLevel() { return level; }
    public String getTargetAddress() { return ""; }
    public ItemStack getItemStack() { return box; }
    public void setItemStack(ItemStack box) { this.box = box; }
    public UUID getLogisticsNetworkId() { return network; }
    public RoboTarget getTarget() { return target; }
    public void invalidateTarget() { target = null; }
    public Vec3 getCurrentPos() { return position; }
    /**
     * Does nothing; the bee keeps its box, position and target.
     */
    public void setRemoved(ServerLevel level) {}
    public void setReturnToHomeAfterDelivery(boolean returnHome) { this.returnHome = returnHome; }
    public boolean returnsHome() { return returnHome; }
}
