// Stand-in for Create Phantom's courier task (not served here): one package on its way to a target.
package com.yision.phantom.logistics.courier;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class AirCourierTask {
    public final UUID id;
    public final ItemStack box;
    public final UUID receiver;
    public final BlockPos port;
    public final UUID sender;

    private AirCourierTask(UUID id, ItemStack box, UUID receiver, BlockPos port, UUID sender) {
        this.id = id;
        this.box = box.copy();
        this.receiver = receiver;
        this.port = port;
        this.sender = sender;
    }

    public static AirCourierTask forPackageToAirport(UUID id, ItemStack box, ServerLevel level, ResourceKey<Level> dimension,
                                                     BlockPos port, Vec3 origin, Vec3 direction, Vec3 velocity,
                                                     ResourceKey<Level> returnDimension, BlockPos returnPort,
                                                     UUID rewardReceiver, UUID taskId, UUID sender) {
        return new AirCourierTask(id, box, null, port, sender);
    }

    public static AirCourierTask forPackageToPlayer(UUID id, ItemStack box, ServerLevel level, UUID receiver,
                                                    ResourceKey<Level> dimension, Vec3 origin, Vec3 direction, Vec3 velocity,
                                                    ResourceKey<Level> returnDimension, BlockPos returnPort,
                                                    UUID rewardReceiver, UUID taskId, UUID sender) {
        return new AirCourierTask(id, box, receiver, null, sender);
    }
}
