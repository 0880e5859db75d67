/*
 * Signs package seals and verifies them. proof builds an HMAC from the seal's fields and the box's
 * saved contents, keyed by the ledger's sealSecret. apply and applyFluid store the seal with that
 * proof. The valid methods recompute it and also check the contents' variant and that the ledger
 * still finds a target cell for the seal's filter revision.
 */
package dev.dalreto.feedmepackages.logistics;

import com.simibubi.create.content.logistics.box.PackageItem;

import dev.dalreto.feedmepackages.compat.fluidlogistics.FluidPackages;
import dev.dalreto.feedmepackages.fluid.FluidVariantKey;
import dev.dalreto.feedmepackages.item.ItemVariantKey;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.StringTagVisitor;
import net.minecraft.world.item.ItemStack;

/**
 * Seals parcels with a proof over the seal and the box contents, keyed by the world's ledger, and
 * checks a seal against the ledger before anything is received. The component alone is never
 * trusted.
 */
public final class ParcelAuthentication {
	private ParcelAuthentication() {}

	public static void apply(CacheLedger ledger, HolderLookup.Provider registries, ItemStack box, ParcelSeal seal) {
		// The proof covers the box contents, so contents must be final before sealing. Any later
		// change makes valid fail.
		box.set(FmpRegistries.PARCEL_SEAL.get(), seal.withProof(proof(ledger, registries, box, seal)));
	}

	public static void applyFluid(CacheLedger ledger, HolderLookup.Provider registries, ItemStack box, ParcelSeal seal) {
		box.set(FmpRegistries.FLUID_PARCEL_SEAL.get(), seal.withProof(proof(ledger, registries, box, seal)));
	}

	/** An item parcel holding only the sealed variant, whose route still leads to a cell. */
	public static boolean valid(CacheLedger ledger, HolderLookup.Provider registries, ItemStack box, ParcelSeal seal) {
		// Checks run in order. The seal must equal the component on the box, the box must be a
		// plain item package, and the recomputed proof must match.
		if (seal == null || !seal.equals(box.get(FmpRegistries.PARCEL_SEAL.get())) || !ParcelEnvelope.items(box)
			|| !seal.proof().equals(proof(ledger, registries, box, seal))) return false;
		try {
			var variant = ItemVariantKey.decode(seal.variant(), registries);
			var contents = PackageItem.getContents(box);
			for (int slot = 0; slot < contents.getSlots(); slot++) {
				var stack = contents.getStackInSlot(slot);
				// Empty slots are skipped. Every other stack must key to the sealed variant.
				if (!stack.isEmpty() && !variant.equals(ItemVariantKey.of(stack, registries))) return false;
			}
			// The ledger must still resolve a target for this cache, variant and filter revision.
			// A changed filter can therefore reject an otherwise good seal.
			return ledger.itemParcelTarget(seal.cacheId(), variant, seal.filterRevision()) != null;
		} catch (IllegalArgumentException unreadable) {
			return false;
		}
	}

	/** A fluid parcel holding exactly the sealed variant, whose route still leads to a cell. */
	public static boolean validFluid(CacheLedger ledger, HolderLookup.Provider registries, ItemStack box, ParcelSeal seal) {
		if (seal == null || !seal.equals(box.get(FmpRegistries.FLUID_PARCEL_SEAL.get()))
			|| !seal.proof().equals(proof(ledger, registries, box, seal))) return false;
		try {
			var variant = FluidVariantKey.decode(seal.variant(), registries);
			var contents = FluidPackages.read(box);
			// An empty fluid package fails even when the proof matches.
			return !contents.isEmpty() && variant.equals(FluidVariantKey.of(contents, registries))
				&& ledger.fluidParcelTarget(seal.cacheId(), variant, seal.filterRevision()) != null;
		} catch (IllegalArgumentException unreadable) {
			return false;
		}
	}

	/** HMAC-SHA256 of every seal field but the proof, then the saved contents in slot order. */
	private static String proof(CacheLedger ledger, HolderLookup.Provider registries, ItemStack box, ParcelSeal seal) {
		// Fields are newline-separated in a fixed order, so the same seal always produces the same
		// text.
		var text = new StringBuilder()
			.append(seal.parcelId()).append('\n').append(seal.cacheId()).append('\n').append(seal.playerId()).append('\n')
			.append(seal.requestId()).append('\n').append(seal.variant()).append('\n').append(seal.filterRevision()).append('\n')
			.append(seal.address()).append('\n').append(seal.arrived()).append('\n');
		var contents = PackageItem.getContents(box);
		for (int slot = 0; slot < contents.getSlots(); slot++) {
			// Empty slots are written too, so moving a stack to another slot changes the proof.
			text.append(new StringTagVisitor().visit(contents.getStackInSlot(slot).saveOptional(registries))).append('\n');
		}
		try {
			var mac = Mac.getInstance("HmacSHA256");
			// The key comes from the ledger, so a proof made with another ledger's secret does not
			// match.
			mac.init(new SecretKeySpec(ledger.sealSecret(), "HmacSHA256"));
			// The result is the 32-byte MAC in lowercase hex, 64 characters long.
			return HexFormat.of().formatHex(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException unavailable) {
			// Every Java platform must provide HmacSHA256.
			throw new IllegalStateException("Required JDK MAC unavailable", unavailable);
		}
	}
}
