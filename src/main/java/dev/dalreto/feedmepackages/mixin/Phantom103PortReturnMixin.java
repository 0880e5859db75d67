/*
 * Makes the port's return queue accept a maid as the target of a returning carrier. The queue's
 * tick asks the delivery service for a target state. That one call is wrapped so the flight helper
 * can answer for maid carriers, and the service is called as usual otherwise.
 */
package dev.dalreto.feedmepackages.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.dalreto.feedmepackages.compat.maid.phantom.v103.Phantom103Flight;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "com.yision.phantom.block.phantomport.PhantomPortReturnQueue", remap = false)
public abstract class Phantom103PortReturnMixin {
	/**
	 * Only the target-state call inside tick is wrapped; the rest of the tick runs as before.
	 */
	@WrapOperation(method = "tick", at = @At(value = "INVOKE", target = "Lcom/yision/phantom/logistics/courier/AirCourierDeliveryService;targetState(Lnet/minecraft/server/MinecraftServer;Lcom/yision/phantom/entity/courier/AirCourierEntity$Mission;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;Ljava/util/UUID;Lnet/minecraft/world/item/ItemStack;)Lcom/yision/phantom/logistics/courier/AirCourierDeliveryService$TargetState;"), remap = false)
	private @Coerce Object fmp$maidReturn(MinecraftServer server, @Coerce Object mission, ResourceKey<Level> dimension, BlockPos port, UUID id, ItemStack box, Operation<Object> original) {
		// The helper sees the mission, port and id but not the dimension or box. A null answer
		// means the carrier is not a maid case, so the original call is made with every argument
		// unchanged.
		var state = Phantom103Flight.carrierAvailability(server, mission, port, id);
		return state != null ? state : original.call(server, mission, dimension, port, id, box);
	}
}
