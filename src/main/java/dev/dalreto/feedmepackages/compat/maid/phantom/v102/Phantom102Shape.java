/*
 * Lists the exact Phantom courier methods, constructors and fields this compatibility layer
 * depends on, as a map from member key to JVM descriptor, and turns a probe result into a one-line
 * verdict. Keys are Type#name for methods, with <init> for constructors, an @n suffix that
 * separates an overload by parameter count, a leading "field " for fields, and $ for nested types.
 * Whoever gathers the actual descriptors must build keys in exactly this form, because verdict
 * matches them by plain string lookup.
 */
package dev.dalreto.feedmepackages.compat.maid.phantom.v102;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Phantom102Shape {

	public static final String MOD_ID = "createphantom";
	public static final String LOG_PREFIX = "FMP phantom102 gate: ";

	private Phantom102Shape() {
	}

	public static Map<String, String> members() {
		LinkedHashMap<String, String> members = new LinkedHashMap<>();

		// AirCourierTask methods.
		members.put("AirCourierTask#resolveFlightTarget",
				"(Lnet/minecraft/server/MinecraftServer;)Lcom/yision/phantom/logistics/courier/AirCourierTask$FlightTarget;");
		members.put("AirCourierTask#resolveTarget",
				"(Lnet/minecraft/server/MinecraftServer;)Lcom/yision/phantom/logistics/courier/AirCourierTask$ResolvedTarget;");
		members.put("AirCourierTask#tickWaitingForDestination", "(Lnet/minecraft/server/MinecraftServer;)V");
		members.put("AirCourierTask#doFinishDeliveryAt",
				"(Lnet/minecraft/server/MinecraftServer;Lnet/minecraft/server/level/ServerLevel;)V");
		members.put("AirCourierTask#startCarrierReturn", "(Lnet/minecraft/server/MinecraftServer;)V");
		members.put("AirCourierTask#tryReturnUndeliveredPackage", "(Lnet/minecraft/server/MinecraftServer;)Z");

		// AirCourierTask nested types.
		members.put("AirCourierTask$FlightTarget#<init>",
				"(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;D)V");
		members.put("AirCourierTask$FlightTarget#playerTarget", "()Z");
		members.put("AirCourierTask$ResolvedTarget#<init>",
				"(Lnet/minecraft/server/level/ServerLevel;Lcom/yision/phantom/block/phantomport/PhantomPortBlockEntity;Lnet/minecraft/server/level/ServerPlayer;)V");

		// Gate helpers.
		members.put("AirCourierDispatchService#canReceivePackageTarget",
				"(Lnet/minecraft/server/level/ServerLevel;Lcom/yision/phantom/logistics/courier/AirCourierTarget;Lnet/minecraft/world/item/ItemStack;)Z");
		members.put("AirCourierHelper#canReceiveDelivery",
				"(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/item/ItemStack;)Z");
		members.put("AirCourierHelper#findTargetPlayer",
				"(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/server/level/ServerPlayer;");
		members.put("AirCourierHelper#findTargetPlayerAnyDimension",
				"(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/server/level/ServerPlayer;");
		// This has the same method name as the two-argument entry above. The @3 suffix keeps this
		// overload, which takes an extra boolean, under its own key.
		members.put("AirCourierHelper#findTargetPlayer@3",
				"(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/server/level/ServerPlayer;");
		members.put("AirCourierDispatchService#canReceiveCarrierTarget",
				"(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/core/BlockPos;)Z");
		members.put("AirCourierBeltHooks#launchPackageCourier",
				"(Lcom/simibubi/create/content/kinetics/belt/BeltBlockEntity;Lcom/simibubi/create/content/kinetics/belt/transport/TransportedItemStack;)Z");
		members.put("AirCourierBeltHooks#getLaunchGeometry",
				"(Lnet/minecraft/server/level/ServerLevel;Lcom/simibubi/create/content/kinetics/belt/BeltBlockEntity;Lcom/simibubi/create/content/kinetics/belt/transport/TransportedItemStack;)Lcom/yision/phantom/logistics/courier/AirCourierBeltHooks$LaunchGeometry;");

		members.put("AirCourierDimensionRules#canTarget",
				"(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/resources/ResourceKey;)Z");
		members.put("AirCourierDimensionRules#allowCrossDimensionDelivery", "()Z");
		// Field entries hold the field's own type descriptor rather than a method signature.
		members.put("field AirCourierTask#targetPlayerId", "Ljava/util/UUID;");
		members.put("field AirCourierTask#targetPhantomPortPos", "Lnet/minecraft/core/BlockPos;");
		members.put("field AirCourierTask#mission", "Lcom/yision/phantom/entity/courier/AirCourierEntity$Mission;");
		members.put("field AirCourierTask#phase", "Lcom/yision/phantom/entity/courier/AirCourierEntity$Phase;");
		members.put("field AirCourierTask#returningUndeliveredPackage", "Z");
		members.put("field AirCourierTask#destinationUnavailableTicks", "I");
		members.put("field AirCourierTask$FlightTarget#player", "Lnet/minecraft/server/level/ServerPlayer;");

		// Map.copyOf returns an unmodifiable map whose iteration order is unspecified, so the
		// insertion order above is not carried over.
		return Map.copyOf(members);
	}

	public static String logLine(String state) {
		return LOG_PREFIX + state;
	}

	/**
	 * Returns "enabled" only when the mod is loaded and every expected key is present with an
	 * identical descriptor; extra actual keys are ignored. Otherwise it stops at the first failing
	 * key it meets. For example, a different descriptor for AirCourierTask#phase gives "disabled
	 * reason=descriptor-mismatch field AirCourierTask#phase". When several keys fail, which one is
	 * named is not fixed.
	 */
	public static String verdict(boolean modLoaded, Map<String, String> actualMemberDescriptors) {
		if (!modLoaded)
			return "disabled reason=mod-not-loaded";
		for (Map.Entry<String, String> expected : members().entrySet()) {
			// A null map is treated as empty, so the result names a missing member instead of
			// throwing.
			String actual = actualMemberDescriptors == null ? null : actualMemberDescriptors.get(expected.getKey());
			if (actual == null)
				return "disabled reason=missing-member " + expected.getKey();
			if (!expected.getValue().equals(actual))
				return "disabled reason=descriptor-mismatch " + expected.getKey();
		}
		return "enabled";
	}
}
