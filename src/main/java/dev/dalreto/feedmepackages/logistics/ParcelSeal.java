/*
 * Holds the identity and routing data sealed onto a requested parcel, and converts it to and from
 * a compound tag. Both codecs go through the same write and read pair, so saved data and network
 * data use identical keys. Every decoded seal passes through the constructor's checks. A seal is
 * built without its final proof, and withProof swaps in a new one while keeping every other field.
 */
package dev.dalreto.feedmepackages.logistics;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * The seal a requested parcel carries: which cache, player and order it belongs to, the encoded
 * variant and filter revision it was requested for, the address it travels to, whether it already
 * arrived once, and the proof that ParcelAuthentication writes.
 */
public record ParcelSeal(UUID parcelId, UUID cacheId, UUID playerId, UUID requestId, String variant,
                         long filterRevision, String address, boolean arrived, String proof) {
	/**
	 * Save codec: the seal is stored as one compound tag with the keys written below.
	 */
	public static final Codec<ParcelSeal> CODEC = Codec.COMPOUND.xmap(ParcelSeal::read, ParcelSeal::write);
	/**
	 * Network codec: the whole compound tag is sent, so a network seal matches a saved one field
	 * for field.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ParcelSeal> STREAM_CODEC =
		ByteBufCodecs.COMPOUND_TAG.map(ParcelSeal::read, ParcelSeal::write).cast();

	public ParcelSeal {
		Objects.requireNonNull(parcelId);
		Objects.requireNonNull(cacheId);
		Objects.requireNonNull(playerId);
		Objects.requireNonNull(requestId);
		Objects.requireNonNull(variant);
		Objects.requireNonNull(address);
		Objects.requireNonNull(proof);
		// Revisions start at zero; a decoded tag holding a negative revision fails here.
		if (filterRevision < 0) throw new IllegalArgumentException("Negative seal revision");
	}

	/** The same seal with its proof. */
	public ParcelSeal withProof(String next) {
		// The seal is immutable, so the proof is changed by building a new seal.
		return new ParcelSeal(parcelId, cacheId, playerId, requestId, variant, filterRevision, address, arrived, next);
	}

	private static CompoundTag write(ParcelSeal seal) {
		var tag = new CompoundTag();
		tag.putUUID("parcel", seal.parcelId);
		tag.putUUID("cache", seal.cacheId);
		tag.putUUID("player", seal.playerId);
		tag.putUUID("request", seal.requestId);
		tag.putString("variant", seal.variant);
		tag.putLong("revision", seal.filterRevision);
		tag.putString("address", seal.address);
		tag.putBoolean("arrived", seal.arrived);
		tag.putString("proof", seal.proof);
		return tag;
	}

	private static ParcelSeal read(CompoundTag tag) {
		// The keys must match write exactly, since both codecs decode through here.
		return new ParcelSeal(tag.getUUID("parcel"), tag.getUUID("cache"), tag.getUUID("player"), tag.getUUID("request"),
			tag.getString("variant"), tag.getLong("revision"), tag.getString("address"), tag.getBoolean("arrived"),
			tag.getString("proof"));
	}
}
