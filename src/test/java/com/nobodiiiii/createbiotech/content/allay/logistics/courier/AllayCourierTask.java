// Test fake of Create: Biotech's allay courier task, carrying the maid links FMP's flight mixin adds to it.
package com.nobodiiiii.createbiotech.content.allay.logistics.courier;

import com.nobodiiiii.createbiotech.content.allay.block.allayport.AllayPortBlockEntity;
import com.nobodiiiii.createbiotech.content.allay.entity.courier.AllayCourierEntity;

import dev.dalreto.feedmepackages.compat.biotech.BiotechTaskLink;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Models one courier job: the package stack, its mission, its return mode, its destination and
 * where it is now, plus three UUID links kept through the BiotechTaskLink accessors. Only the
 * player factory builds a task; it fills in what a player delivery needs and leaves the port
 * target and the links unset. The port lookup and the lifecycle hooks do nothing, except
 * resetForReturn, which swaps the mission.
 */
public class AllayCourierTask implements BiotechTaskLink {
    private ItemStack box;
    private AllayCourierEntity.Mission mission;
    private AllayCourierReturnMode returnMode;
    private ResourceKey<Level> targetDimension;
    private BlockPos targetAllayPortPos;
    private UUID targetAllayPortSubLevelId;
    private UUID targetPlayerId;
    private ResourceKey<Level> currentDimension;
    private Vec3 position;
    /**
     * Plain storage behind the BiotechTaskLink accessors below. These start null and change only
     * through the matching setters.
     */
    private UUID fmp$target, fmp$source, fmp$owner;

    /** Where a courier flies next: a port, a player, or neither. */
    record ResolvedTarget(ServerLevel level, AllayPortBlockEntity port, ServerPlayer player) {}

    /** A package launched at a player from the given position. */
    public static AllayCourierTask forPackageToPlayer(UUID allay, ItemStack box, ServerLevel level, UUID player,
            ResourceKey<Level> dimension, Vec3 launch, Vec3 look, ResourceKey<Level> sourceDimension, BlockPos sourcePort,
            UUID sourceNetwork, UUID owner, AllayCourierReturnMode mode) {
        // Reads only level, box, player, dimension, launch and mode. The allay, look, source
        // dimension, source port, source network and owner arguments are dropped, so the fmp$
        // links stay null until they are set.
        var task = new AllayCourierTask();
        task.box = box;
        task.mission = AllayCourierEntity.Mission.PACKAGE_TO_PLAYER;
        task.returnMode = mode;
        task.targetPlayerId = player;
        task.targetDimension = dimension;
        // The current dimension comes from the launching level, not from sourceDimension, so a
        // task always starts in the level passed in.
        task.currentDimension = level.dimension();
        task.position = launch;
        return task;
    }

    public static AllayCourierTask forPackageToAllayPort(UUID allay, ItemStack box, ServerLevel level,
            ResourceKey<Level> dimension, BlockPos port, UUID subLevel, Vec3 launch, Vec3 look,
            ResourceKey<Level> sourceDimension, BlockPos sourcePort, UUID sourceNetwork, UUID owner, AllayCourierReturnMode mode) {
        // Every attempt to build a port delivery fails with UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    AllayPortBlockEntity resolveTargetAllayPort(ServerLevel level) { return null; }
    /**
     * Only the mission changes; the box, the target fields and the position are kept.
     */
    void resetForReturn(AllayCourierEntity.Mission next) { mission = next; }
    void markRemoved() {}
    void beginPortDeparture(AllayPortBlockEntity port, boolean returning) {}

    @Override public UUID fmp$target() { return fmp$target; }
    @Override public UUID fmp$source() { return fmp$source; }
    @Override public UUID fmp$owner() { return fmp$owner; }
    @Override public void fmp$target(UUID value) { fmp$target = value; }
    @Override public void fmp$source(UUID value) { fmp$source = value; }
    @Override public void fmp$owner(UUID value) { fmp$owner = value; }
}
