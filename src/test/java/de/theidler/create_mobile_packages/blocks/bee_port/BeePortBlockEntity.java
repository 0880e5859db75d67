// Test fake of Create: Mobile Packages' bee port on a logistics network; the bees it sends are kept for the test.
package de.theidler.create_mobile_packages.blocks.bee_port;

import de.theidler.create_mobile_packages.robo.VirtualRobo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A block entity tied to one logistics network id. Each drone it sends becomes a VirtualRobo
 * appended to the public sent list, which is how the sent bees are observed.
 */
public class BeePortBlockEntity extends BlockEntity {
    public final List<VirtualRobo> sent = new ArrayList<>();
    private final UUID network;

    public BeePortBlockEntity(BlockPos pos, UUID network) {
        super(pos);
        this.network = network;
    }

    public UUID getLogisticsNetworkId() { return network; }

    /**
     * The slot argument is ignored. The bee starts at the port's block centre with the box and the
     * port's network, and the cast expects the port to be in a server level.
     */
    private void sendDrone(ItemStack box, int slot) {
        sent.add(new VirtualRobo((ServerLevel) getLevel(), box, network, getBlockPos().getCenter()));
    }
}
