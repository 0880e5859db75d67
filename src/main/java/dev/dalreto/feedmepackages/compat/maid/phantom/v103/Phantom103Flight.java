/*
 * Supplies the hooks a Phantom courier task calls to decide whether a maid-marked task can be
 * delivered, where to fly and how to hand over. Phantom's classes and members are found once by
 * reflection. Every hook first checks enabled() and returns null when the compatibility is off,
 * and most also return null for tasks not aimed at a maid, leaving them to the caller. recipient,
 * availability and deliver all rest on targetsMaid.
 */
package dev.dalreto.feedmepackages.compat.maid.phantom.v103;

import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.MaidCompatibility;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.MaidPhantomTasks;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.PhantomMaidTaskAccess;
import dev.dalreto.feedmepackages.compat.maid.phantom.v102.PhantomMaidTaskMarker;
import dev.dalreto.feedmepackages.logistics.ReceiveService;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/// Reflective adapter that lets Phantom courier tasks marked for a maid resolve, fly to and
/// deliver to that maid instead of a player or port.
public final class Phantom103Flight {
	private static final String ROOT = "com.yision.phantom.logistics.courier.";
	/**
	 * Null until first checked, then the cached answer. It is set to false before the checks, so a
	 * failed gate is never re-evaluated.
	 */
	private static Boolean enabled;

	private Phantom103Flight() {
	}

	public static synchronized boolean enabled() {
		if (enabled != null)
			return enabled;
		enabled = false;
		if (!OptionalMixins.phantom103FlightCompatible())
			return false;
		// The first access to Holder.API runs discover, which yields null if any Phantom member is
		// missing.
		enabled = Holder.API != null;
		FeedMePackages.LOGGER.info("FMP phantom103 interfaces: {}", enabled ? "enabled" : "unavailable");
		return enabled;
	}

	private record Api(Method id, Method mission, Method box, Method targetId, Method targetPort,
			Field dimension,
			Field sourceId, Field sourcePort,
			Constructor<?> flightTarget,
			Object available, Object unavailable) {
	}

	private static final class Holder {
		static final Api API = discover();
	}

	/**
	 * A missing class or member, or a linkage problem, is logged and makes the whole API null
	 * rather than partly filled.
	 */
	private static Api discover() {
		try {
			Class<?> task = Class.forName(ROOT + "AirCourierTask");
			Constructor<?> flight = Class.forName(ROOT + "AirCourierTask$FlightTarget").getDeclaredConstructor(
					ServerLevel.class, ServerPlayer.class, Vec3.class, Vec3.class, double.class);
			flight.setAccessible(true);
			Class<?> state = Class.forName(ROOT + "AirCourierDeliveryService$TargetState");
			return new Api(task.getMethod("id"), task.getMethod("mission"), task.getMethod("box"),
					task.getMethod("targetPlayerId"), task.getMethod("targetPhantomPortPos"),
					field(task, "targetDimension"),
					field(task, "sourcePlayerId"), field(task, "sourcePhantomPortPos"), flight,
					state.getField("AVAILABLE").get(null), state.getField("UNAVAILABLE").get(null));
		} catch (ReflectiveOperationException | LinkageError unavailable) {
			FeedMePackages.LOGGER.warn("FMP Phantom recipient interface unavailable", unavailable);
			return null;
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Wraps reflective failures, including exceptions thrown by the invoked method, in an
	 * unchecked IllegalStateException.
	 */
	private static Object call(Method method, Object task) {
		try {
			return method.invoke(task);
		} catch (ReflectiveOperationException error) {
			throw new IllegalStateException("Phantom task access failed", error);
		}
	}

	private static PhantomMaidTaskMarker.Decoded marker(Object task) {
		// Checks the stored marker against the task's own ID, so a marker naming another task
		// reads as CORRUPT.
		return ((PhantomMaidTaskAccess) task).fmp$maidState().marker((UUID) call(Holder.API.id(), task));
	}

	/**
	 * A marked task with no target port aims at a maid in two cases. A package needs the maid
	 * resolved from the box address to equal the task's target ID, and on an outbound marker to
	 * equal the marker's maid too. A carrier return counts only with a RETURN marker.
	 */
	private static boolean targetsMaid(Object task) {
		PhantomMaidTaskMarker.Decoded marker = marker(task);
		if (!marker.marked() || call(Holder.API.targetPort(), task) != null)
			return false;
		String mission = ((Enum<?>) call(Holder.API.mission(), task)).name();
		if (mission.equals("PACKAGE_TO_PLAYER")) {
			ItemStack box = (ItemStack) call(Holder.API.box(), task);
			UUID recipient = MaidAccess.recipient(PackageItem.getAddress(box));
			return recipient != null
					&& recipient.equals(call(Holder.API.targetId(), task))
					&& (!marker.outbound() || recipient.equals(marker.maidId()));
		}
		return !marker.outbound() && mission.equals("CARRIER_RETURN_TO_PLAYER");
	}

	private static LivingEntity recipient(Object task, MinecraftServer server) {
		// Packages use the task's target ID, which targetsMaid has already matched to the
		// addressed maid. Carrier returns use the marker's maid ID.
		return targetsMaid(task)
				? MaidPhantomTasks.maidByEntity(server,
						isPackage(task) ? (UUID) call(Holder.API.targetId(), task) : marker(task).maidId())
				: null;
	}

	private static boolean isPackage(Object task) {
		return ((Enum<?>) call(Holder.API.mission(), task)).name().equals("PACKAGE_TO_PLAYER");
	}

	/// A portless carrier return counts as available while a maid with the given ID can be found.
	public static Object carrierAvailability(MinecraftServer server, Object mission, BlockPos port, UUID id) {
		if (!enabled() || port != null || !(mission instanceof Enum<?> value)
				|| !value.name().equals("CARRIER_RETURN_TO_PLAYER"))
			return null;
		// Null here also leaves a portless return to the caller when no such maid is found.
		return MaidPhantomTasks.maidByEntity(server, id) != null ? Holder.API.available() : null;
	}

	public static Object availability(Object task, MinecraftServer server) {
		if (!enabled())
			return null;
		PhantomMaidTaskMarker.Decoded marker = marker(task);
		// A damaged marker blocks delivery outright instead of falling back to normal handling.
		if (marker.state() == PhantomMaidTaskMarker.State.CORRUPT)
			return Holder.API.unavailable();
		if (!targetsMaid(task))
			return marker.outbound() && ((Enum<?>) call(Holder.API.mission(), task)).name().equals("PACKAGE_TO_PLAYER")
					? Holder.API.unavailable()
					: null;
		LivingEntity live = recipient(task, server);
		// Also unavailable when the maid is not found or cannot take this package.
		if (live == null || (isPackage(task)
				&& !MaidCompatibility.canReceive(live, (ItemStack) call(Holder.API.box(), task))))
			return Holder.API.unavailable();
		try {
			// Copies the maid's current dimension into the task on each successful check, so the
			// target dimension follows the maid.
			Holder.API.dimension().set(task, live.level().dimension());
		} catch (IllegalAccessException error) {
			throw new IllegalStateException(error);
		}
		return Holder.API.available();
	}

	public static Object flightTarget(Object task, MinecraftServer server) {
		if (!enabled())
			return null;
		LivingEntity live = recipient(task, server);
		if (live == null || !(live.level() instanceof ServerLevel level))
			return null;
		// Aims at 55% of the maid's bounding-box height, which is 0.88 above its feet for a height
		// of 1.6. A second point sits four blocks above it, and the player argument is null.
		Vec3 support = live.position().add(0.0, live.getBbHeight() * 0.55, 0.0);
		try {
			return Holder.API.flightTarget().newInstance(level, null, support.add(0.0, 4.0, 0.0), support, 0.8);
		} catch (ReflectiveOperationException error) {
			throw new IllegalStateException(error);
		}
	}

	public static Boolean deliver(Object task, MinecraftServer server) {
		if (!enabled() || !targetsMaid(task))
			return null;
		LivingEntity live = recipient(task, server);
		if (live == null)
			return false;
		if (isPackage(task))
			return ReceiveService.receive(MaidAccess.endpoint(live), ((ItemStack) call(Holder.API.box(), task)).copy());
		return MaidCompatibility.returnCarrier(live, MaidPhantomTasks.nativeCarrier());
	}

	/**
	 * Acts only for RETURN markers: when the task has no source port, its source player ID is set
	 * to the maid's ID.
	 */
	public static void prepareReturn(Object task) {
		if (!enabled())
			return;
		PhantomMaidTaskMarker.Decoded marker = marker(task);
		if (!marker.marked() || marker.outbound())
			return;
		try {
			if (Holder.API.sourcePort().get(task) == null)
				Holder.API.sourceId().set(task, marker.maidId());
		} catch (IllegalAccessException error) {
			throw new IllegalStateException(error);
		}
	}
}
