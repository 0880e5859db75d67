/*
 * Refreshes the gun's extra ammo sources before the gun counts backup ammo for an entity.
 */
package dev.dalreto.feedmepackages.mixin;

import com.atsuishio.superbwarfare.data.gun.GunData;

import dev.dalreto.feedmepackages.compat.sbw.SbwMaterials;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.atsuishio.superbwarfare.data.gun.GunData", remap = false)
public abstract class SbwAmmoCountMixin {
	@Inject(method = "countBackupAmmo(Lnet/minecraft/world/entity/Entity;)I", at = @At("HEAD"))
	private void fmp$freshOwner(Entity entity, CallbackInfoReturnable<Integer> ci) {
		// Running at the head means the count that follows sees the refreshed sources; the double
		// cast is the usual way to treat the mixin instance as the target class.
		SbwMaterials.refreshCount((GunData) (Object) this, entity);
	}
}
