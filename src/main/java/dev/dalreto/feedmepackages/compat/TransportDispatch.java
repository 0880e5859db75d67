/*
 * Routes return deliveries to courier integrations by a transport id string. carrier, canDispatch
 * and send each switch on the id and delegate to PhantomDispatch or BiotechCompatibility. Any
 * other id answers false, or a NOT_SENT result, and never raises an error. RETURNS lists the ids
 * callers try, in order. paperReady and beeReady only report whether other delivery routes are
 * present, from the loaded mod list and a mixin compatibility check.
 */
package dev.dalreto.feedmepackages.compat;

import dev.dalreto.feedmepackages.compat.biotech.BiotechCompatibility;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

/**
 * One face over the couriers that carry returns away: what each carries, whether it can fly a
 * box now, and the outcome of a launch.
 */
public final class TransportDispatch {
    private TransportDispatch() {}

    /** The couriers a return can launch from a bearer, in the order they are tried. */
    public static final List<String> RETURNS = List.of("phantom", "biotech");

    /**
     * UNCERTAIN is a third state beside sent and not sent; known never produces it.
     */
    public enum Outcome { SENT, NOT_SENT, UNCERTAIN }

    /** A failure is kept for the log; it may be null. */
    public record Result(Outcome outcome, String transport, Throwable failure) {
        public static Result known(boolean sent, String transport) {
            // A known outcome carries no failure.
            return new Result(sent ? Outcome.SENT : Outcome.NOT_SENT, transport, null);
        }
    }

    /** Paper planes deliver parcels addressed to players. */
    public static boolean paperReady() {
        return ModList.get().isLoaded("cmpackagecouriers");
    }

    /** Bees deliver only while their saved trips can carry FMP's return data. */
    public static boolean beeReady() {
        return ModList.get().isLoaded("create_mobile_packages") && OptionalMixins.mobileStorageCompatible();
    }

    /** The native courier item a launch uses up. */
    public static boolean carrier(String transport, ItemStack stack) {
        return switch (transport) {
            // The stack must be the item registered under this id and must also pass the carrier
            // usability check.
            case "phantom" -> stack.is(BuiltInRegistries.ITEM.get(ResourceLocation.parse("createphantom:mini_phantom")))
                    && PhantomDispatch.carrierUsable(stack);
            case "biotech" -> stack.is(BiotechCompatibility.carrier().getItem()) && BiotechCompatibility.carrierUsable(stack);
            default -> false;
        };
    }

    public static boolean canDispatch(String transport, LivingEntity bearer, ItemStack box) {
        return switch (transport) {
            case "phantom" -> PhantomDispatch.canDispatch(bearer, box);
            case "biotech" -> BiotechCompatibility.canDispatch(bearer, box);
            default -> false;
        };
    }

    public static Result send(String transport, LivingEntity bearer, ItemStack box) {
        return switch (transport) {
            // A player bearer goes through the player path; any other living bearer goes through
            // the maid path.
            case "phantom" -> bearer instanceof ServerPlayer player
                    ? PhantomDispatch.send(player, box) : PhantomDispatch.sendForMaid(bearer, box);
            case "biotech" -> BiotechCompatibility.send(bearer, box);
            // An unknown transport reports NOT_SENT under the id it was given.
            default -> Result.known(false, transport);
        };
    }
}
