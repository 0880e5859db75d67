// Stand-in for Minecraft's SoundEvents (not served here): the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}

    public static final Holder.Reference<SoundEvent> WIND_CHARGE_BURST =
            new Holder.Reference<>(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("entity.wind_charge.wind_burst")));
}
