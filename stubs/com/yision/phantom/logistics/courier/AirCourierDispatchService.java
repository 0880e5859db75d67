// Stand-in for Create Phantom's dispatch service (not served here): a package addressed to an online player's name
// flies to that player.
package com.yision.phantom.logistics.courier;

import com.simibubi.create.content.logistics.box.PackageItem;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class AirCourierDispatchService {
    private AirCourierDispatchService() {}

    public static AirCourierTarget resolvePackageTarget(ServerLevel level, ItemStack box, Vec3 origin,
                                                        ResourceKey<Level> dimension, BlockPos pos) {
        String address = PackageItem.getAddress(box);
        for (var player : level.getServer().getPlayerList().getPlayers()) {
            if (player.getGameProfile().getName().equals(address)) {
                return new AirCourierTarget.PlayerTarget(player.getUUID(), player.level().dimension());
            }
        }
        return null;
    }

    public static boolean canReceivePackageTarget(ServerLevel level, AirCourierTarget target, ItemStack box) {
        return !(target instanceof AirCourierTarget.PlayerTarget player)
                || level.getServer().getPlayerList().getPlayer(player.playerId()) != null;
    }
}
