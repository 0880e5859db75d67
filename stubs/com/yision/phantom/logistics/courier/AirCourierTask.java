// Stand-in for Create Phantom's courier task (not served here): one package on its way to a target.
package com.yision.phantom.logistics.courier;

import com.yision.phantom.entity.courier.AirCourierEntity;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AirCourierTask {
    public final UUID id;
    public final ItemStack box;
    public final UUID receiver;
    public final BlockPos port;
    public final UUID sender;
    private ResourceKey<Level> targetDimension;
    private UUID sourcePlayerId;
    private BlockPos sourcePhantomPortPos;

    /** Where the courier flies next: the level, the player if any, the points it approaches and lands at, and how near it must come. */
    public record FlightTarget(ServerLevel level, ServerPlayer player, Vec3 approach, Vec3 landing, double reach) {}

    protected AirCourierTask(UUID id, ItemStack box, UUID receiver, ResourceKey<Level> dimension, BlockPos port,
                             BlockPos returnPort, UUID sender) {
        this.id = id;
        this.box = box.copy();
        this.receiver = receiver;
        this.targetDimension = dimension;
        this.port = port;
        this.sourcePhantomPortPos = returnPort;
        this.sender = sender;
        this.sourcePlayerId = sender;
    }

    public static AirCourierTask forPackageToAirport(UUID id, ItemStack box, ServerLevel level, ResourceKey<Level> dimension,
                                                     BlockPos port, Vec3 origin, Vec3 direction, Vec3 velocity,
                                                     ResourceKey<Level> returnDimension, BlockPos returnPort,
                                                     UUID rewardReceiver, UUID taskId, UUID sender) {
        return new AirCourierTask(id, box, null, dimension, port, returnPort, sender);
    }

    public static AirCourierTask forPackageToPlayer(UUID id, ItemStack box, ServerLevel level, UUID receiver,
                                                    ResourceKey<Level> dimension, Vec3 origin, Vec3 direction, Vec3 velocity,
                                                    ResourceKey<Level> returnDimension, BlockPos returnPort,
                                                    UUID rewardReceiver, UUID taskId, UUID sender) {
        return new AirCourierTask(id, box, receiver, dimension, null, returnPort, sender);
    }

    public UUID id() { return id; }
    public ItemStack box() { return box; }
    public UUID targetPlayerId() { return receiver; }
    public BlockPos targetPhantomPortPos() { return port; }

    public AirCourierEntity.Mission mission() {
        return receiver != null ? AirCourierEntity.Mission.PACKAGE_TO_PLAYER : AirCourierEntity.Mission.PACKAGE_TO_AIRPORT;
    }
}
