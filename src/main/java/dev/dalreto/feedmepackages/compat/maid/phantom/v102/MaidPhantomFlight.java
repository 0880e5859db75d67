/*
 * Works out where a maid courier should cruise and land, and builds Phantom's flight-target
 * objects for that path from the numbers in Phantom's default flight profile. available() resolves
 * the profile and its four player accessors once, plus a constructor whose kind depends on whether
 * the classic integration is active. The other methods call it first and give up if it failed,
 * except reached, which relies on landing doing that check. landing() is the base point: cruise()
 * and flightTarget() raise it, and reached() measures against it.
 */
package dev.dalreto.feedmepackages.compat.maid.phantom.v102;

import dev.dalreto.feedmepackages.compat.maid.phantom.PhantomMaidCompat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Builds Phantom courier flight targets for a maid from Phantom's native flight profile. */
public final class MaidPhantomFlight {
    /**
     * Lookup runs once; after a failure it is not retried, and available() stays false for the
     * rest of the run.
     */
    private static boolean attempted;
    private static Object profile;
    private static Method targetHeight, forwardOffset, cruiseHeight, completionDistance;
    private static Constructor<?> flightTarget, resolvedTarget;

    private MaidPhantomFlight() {}

    public static synchronized boolean available() {
        if (!attempted) {
            attempted = true;
            try {
                String root = "com.yision.phantom.logistics.courier.";
                Class<?> profileType = Class.forName(root + "flight.AirCourierFlightProfile");
                profile = profileType.getField("DEFAULT").get(null);
                targetHeight = profileType.getMethod("playerTargetHeight");
                forwardOffset = profileType.getMethod("playerForwardOffset");
                cruiseHeight = profileType.getMethod("playerCruiseHeight");
                completionDistance = profileType.getMethod("playerCompletionDistance");
                // Classic Phantom builds targets through a resolved-target constructor; otherwise
                // a constructor taking cruise and landing points is used. Only one of the two is
                // looked up.
                if (PhantomMaidCompat.classic()) {
                    resolvedTarget = Class.forName(root + "AirCourierTask$ResolvedTarget").getDeclaredConstructor(
                            ServerLevel.class,
                            Class.forName("com.yision.phantom.block.phantomport.PhantomPortBlockEntity"),
                            ServerPlayer.class);
                    resolvedTarget.setAccessible(true);
                } else {
                    Class<?> targetType = Class.forName(root + "AirCourierTask$FlightTarget");
                    flightTarget = targetType.getDeclaredConstructor(ServerLevel.class, ServerPlayer.class,
                            Vec3.class, Vec3.class, double.class);
                    flightTarget.setAccessible(true);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                profile = null;
                flightTarget = null;
            }
        }
        return profile != null && (flightTarget != null || resolvedTarget != null);
    }

    public static Object classicTarget(LivingEntity maid) {
        if (!available() || resolvedTarget == null) return null;
        try {
            // The level comes from the maid; the port and player slots are left null.
            return resolvedTarget.newInstance((ServerLevel) maid.level(), null, null);
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException(failed);
        }
    }

    public static Vec3 cruise(LivingEntity maid) {
        if (!available()) return null;
        try {
            // The cruise point sits straight above the landing point: with a target height of 1.0
            // and a cruise height of 6.0, a landing at y=65 gives a cruise point at y=70.
            return landing(maid).add(0, (Double) cruiseHeight.invoke(profile)
                    - (Double) targetHeight.invoke(profile), 0);
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException(failed);
        }
    }

    public static double completionDistance() {
        // Unlike the other methods, this one throws rather than returning a sentinel, so callers
        // must check available() first.
        if (!available()) throw new IllegalStateException("Native flight profile unavailable");
        try {
            return (Double) completionDistance.invoke(profile);
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException(failed);
        }
    }

    public static Vec3 landing(LivingEntity target) {
        if (!available()) return null;
        try {
            // Horizontal look direction. When the maid looks straight up or down its length is
            // near zero, so body yaw gives the facing instead: yaw 0 gives (0,0,1) and yaw 90
            // gives (-1,0,0).
            Vec3 flat = target.getLookAngle().multiply(1, 0, 1);
            flat = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : new Vec3(
                    -Math.sin(Math.toRadians(target.yBodyRot)), 0, Math.cos(Math.toRadians(target.yBodyRot)));
            // The maid's position, raised by the profile's target height and moved forward along
            // the facing by the forward offset.
            return target.position().add(0, (Double) targetHeight.invoke(profile), 0)
                    .add(flat.scale((Double) forwardOffset.invoke(profile)));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    public static Object flightTarget(LivingEntity target) {
        if (!available()) return null;
        try {
            Vec3 landing = landing(target);
            if (landing == null) return null;
            Vec3 cruise = landing.add(0, (Double) cruiseHeight.invoke(profile)
                    - (Double) targetHeight.invoke(profile), 0);
            return flightTarget.newInstance((ServerLevel) target.level(), null, cruise, landing,
                    (Double) completionDistance.invoke(profile));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return null;
        }
    }

    public static boolean reached(LivingEntity target, Vec3 position) {
        if (position == null) return false;
        Vec3 landing = landing(target);
        if (landing == null) return false;
        // Arrival counts inside the maid's box widened by 0.45 horizontally and 0.6 vertically on
        // each side, or within 1.5 blocks of the landing point.
        AABB body = target.getBoundingBox().inflate(0.45, 0.6, 0.45);
        return body.contains(position) || position.distanceTo(landing) <= 1.5;
    }
}
