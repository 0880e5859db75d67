/*
 * Describes a pendant wearer that can request from a logistics network. player adapts a
 * ServerPlayer by delegating access to AccessGate, the address to SupplyService and the request
 * check to Create's network registry.
 */
package dev.dalreto.feedmepackages.logistics;

import com.simibubi.create.Create;

import dev.dalreto.feedmepackages.service.AccessGate;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Something that wears a pendant and takes part in the logistics network: a player or a maid. */
public interface LogisticsEndpoint {
	/**
	 * The living entity that wears the pendant, either a player or a maid.
	 */
	LivingEntity entity();

	/** Read again after every step, because access may change in between. */
	AccessGate.Result access();

	/** The delivery address written into requested packages and their seals. */
	String address();

	/**
	 * Tells whether this endpoint may request from the given network id.
	 */
	boolean mayRequest(UUID network);

	static LogisticsEndpoint player(ServerPlayer player) {
		return new LogisticsEndpoint() {
			@Override public LivingEntity entity() { return player; }
			@Override public AccessGate.Result access() { return AccessGate.resolve(player); }
			@Override public String address() { return SupplyService.address(player); }

			/**
			 * The maid rule with the player's own id: an unknown, ownerless or unlocked network
			 * may be used, and a locked one only by its owner.
			 */
			@Override
			public boolean mayRequest(UUID network) {
				// An id absent from Create's network map is treated as unknown and allowed.
				var known = Create.LOGISTICS.logisticsNetworks.get(network);
				// For example, a locked network owned by someone else returns false, while the
				// same network unlocked returns true.
				return known == null || known.owner == null || !known.locked || known.owner.equals(player.getUUID());
			}
		};
	}
}
