/*
 * Adds extra ammo sources to the two ammo strategies by wrapping the entity capability lookup they
 * use to find an item handler. Both consume and count go through the same wrapper. Because of
 * that, the amount that is counted and the amount that is consumed come from the same combined
 * handler.
 */
package dev.dalreto.feedmepackages.mixin;

import com.atsuishio.superbwarfare.data.gun.GunData;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.dalreto.feedmepackages.compat.sbw.SbwMaterials;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.capabilities.EntityCapability;
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Both strategy classes are targeted by name and share one method signature, so one handler covers
 * both.
 */
@Pseudo
@Mixin(targets = {
	"com.atsuishio.superbwarfare.data.gun.ammo_consumer_strategy.ItemAmmoStrategy",
	"com.atsuishio.superbwarfare.data.gun.ammo_consumer_strategy.PlayerAmmoStrategy"}, remap = false)
public abstract class SbwAmmoSourcesMixin {
	@WrapOperation(method = {
		"consume(Lcom/atsuishio/superbwarfare/data/gun/GunData;Lcom/atsuishio/superbwarfare/data/gun/AmmoConsumer;Lnet/minecraft/world/entity/Entity;I)I",
		"count(Lcom/atsuishio/superbwarfare/data/gun/GunData;Lcom/atsuishio/superbwarfare/data/gun/AmmoConsumer;Lnet/minecraft/world/entity/Entity;)I"
	}, at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;getCapability(Lnet/neoforged/neoforge/capabilities/EntityCapability;)Ljava/lang/Object;"))
	private Object fmp$lastSource(Entity entity, EntityCapability<?, ?> capability, Operation<Object> original, @Local(argsOnly = true) GunData gun) {
		// The capability call still runs first, so the entity's own inventory is kept and is
		// passed along to be extended.
		var nativeSource = (IItemHandler) original.call(entity, capability);
		return SbwMaterials.append(nativeSource, gun, entity);
	}
}
