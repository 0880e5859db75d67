/*
 * Turns a tamed maid entity into the moving destination of a BioTech carrier task. The maid is
 * found again by UUID on each call. The task's maid link (owner, source and target UUIDs) is kept
 * in its own NBT compound. target() checks again that the maid is still deliverable, and resolve,
 * position, reached and deliver all build on it. Each falls back to the task's stored position or
 * fails the delivery when the maid is gone. startReturn aims the flight back at the source maid.
 * Other task fields are read, written and called by name through BiotechCompatibility.
 */
package dev.dalreto.feedmepackages.compat.biotech;

import dev.dalreto.feedmepackages.compat.maid.MaidAccess;
import dev.dalreto.feedmepackages.compat.maid.MaidCompatibility;
import dev.dalreto.feedmepackages.compat.maid.MaidReturn;
import dev.dalreto.feedmepackages.logistics.ParcelSeal;
import dev.dalreto.feedmepackages.logistics.ReceiveService;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.service.AccessGate;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Carrier flight that treats a BioTech maid as a live mobile endpoint. */
public final class BiotechMaidFlight {
  /**
   * Key of the compound nested inside the task's NBT.
   */
  private static final String TAG = "fmp_maid_flight";

  private BiotechMaidFlight() {}

  /**
   * Writes nothing without an owner, or when source and target are both null, because && binds
   * tighter than ||.
   */
  public static void save(BiotechTaskLink task, CompoundTag tag) {
    if (task.fmp$owner() == null || task.fmp$source() == null && task.fmp$target() == null) {
      return;
    }

    var saved = new CompoundTag();
    saved.putUUID("owner", task.fmp$owner());
    if (task.fmp$source() != null) {
      saved.putUUID("source", task.fmp$source());
    }
    if (task.fmp$target() != null) {
      saved.putUUID("target", task.fmp$target());
    }
    tag.put(TAG, saved);
  }

  /**
   * getCompound yields an empty compound when the key is absent, so a tag without a link leaves
   * the fields untouched. When an owner is present, a missing source or target is reset to null.
   */
  public static void load(BiotechTaskLink task, CompoundTag tag) {
    var saved = tag.getCompound(TAG);
    if (!saved.hasUUID("owner")) {
      return;
    }

    task.fmp$owner(saved.getUUID("owner"));
    task.fmp$source(saved.hasUUID("source") ? saved.getUUID("source") : null);
    task.fmp$target(saved.hasUUID("target") ? saved.getUUID("target") : null);
  }

  /**
   * Searches every loaded level with MaidReturn.find. A match counts only if it is a TamableAnimal
   * owned by the given owner, so a maid with another owner counts as absent.
   */
  private static LivingEntity find(MinecraftServer server, UUID link, UUID owner) {
    if (server == null || link == null || owner == null) {
      return null;
    }

    for (var level : server.getAllLevels()) {
      var maid = MaidReturn.find(level, link);
      if (maid instanceof TamableAnimal pet && owner.equals(pet.getOwnerUUID())) {
        return maid;
      }
    }
    return null;
  }

  /**
   * True only when BioTech compatibility is ready and the task carries a target maid UUID.
   */
  public static boolean targetsMaid(Object task) {
    return BiotechCompatibility.ready()
        && task instanceof BiotechTaskLink link
        && link.fmp$target() != null;
  }

  /**
   * Returns the maid only while it is deliverable. It must exist with the right owner, the task's
   * current dimension must be loaded, and canTarget must allow flying into the maid's dimension.
   * The cast relies on the task being a BiotechTaskLink, as targetsMaid checks.
   */
  private static LivingEntity target(Object task, MinecraftServer server) {
    var link = (BiotechTaskLink) task;
    var maid = find(server, link.fmp$target(), link.fmp$owner());
    if (maid == null) {
      return null;
    }

    var current = server.getLevel((ResourceKey<Level>) BiotechCompatibility.get(task, "currentDimension"));
    if (current == null ||
        !(Boolean) BiotechCompatibility.call("canTarget", null, current, maid.level().dimension())) {
      return null;
    }
    // For a package-to-player mission the box must carry a seal, the fluid seal checked first. The
    // seal must be addressed to this maid's UUID and to the cache of its active access, so a maid
    // whose cache changed no longer qualifies.
    if (BiotechCompatibility.get(task, "mission").toString().equals("PACKAGE_TO_PLAYER")) {
      var box = (ItemStack) BiotechCompatibility.get(task, "box");
      var seal = box.has(FmpRegistries.FLUID_PARCEL_SEAL.get())
          ? box.get(FmpRegistries.FLUID_PARCEL_SEAL.get())
          : box.get(FmpRegistries.PARCEL_SEAL.get());
      var access = MaidAccess.resolve(maid);
      if (seal == null ||
          !access.active() ||
          !seal.playerId().equals(maid.getUUID()) ||
          !seal.cacheId().equals(access.handle().cacheId())) {
        return null;
      }
    }
    return maid;
  }

  /**
   * Returns null when target() rejects the maid. Otherwise it records the maid's dimension on the
   * task and wraps the maid's level.
   */
  public static Object resolve(Object task, MinecraftServer server) {
    var maid = target(task, server);
    if (maid == null) {
      return null;
    }

    BiotechCompatibility.set(task, "targetDimension", maid.level().dimension());
    return BiotechCompatibility.resolved((ServerLevel) maid.level());
  }

  /**
   * Without a valid maid, the task's own position is returned, so the aim point does not move.
   */
  public static Vec3 position(Object task, boolean approach) {
    var maid = target(task, ServerLifecycleHooks.getCurrentServer());
    if (maid == null) {
      return (Vec3) BiotechCompatibility.get(task, "position");
    }

    // The look direction is flattened to the horizontal and normalized. A maid at (10, 64, 5)
    // looking along +X gives (10.15, 65.8, 5) on approach and (10.15, 65.2, 5) otherwise.
    var forward = maid.getLookAngle().multiply(1.0, 0.0, 1.0).normalize();
    return maid.position().add(forward.scale(0.15)).add(0.0, approach ? 1.8 : 1.2, 0.0);
  }

  /**
   * Never reached while the maid is invalid. Otherwise reached when the task's position lies in
   * the maid's box grown by 0.45 sideways and 0.6 vertically, or is within 1.5 blocks of
   * lastPosition.
   */
  public static boolean reached(Object task, Vec3 lastPosition) {
    var maid = target(task, ServerLifecycleHooks.getCurrentServer());
    var position = (Vec3) BiotechCompatibility.get(task, "position");
    return maid != null && (maid.getBoundingBox().inflate(0.45, 0.6, 0.45).contains(position) ||
        position.distanceTo(lastPosition) <= 1.5);
  }

  public static Object deliver(Object task, MinecraftServer server, ServerLevel current, Vec3 landing) {
    var maid = target(task, server);
    var box = (ItemStack) BiotechCompatibility.get(task, "box");
    var mission = BiotechCompatibility.get(task, "mission");
    // A maid that is no longer valid makes the delivery fail through BioTech's fail hook, using
    // the box and the landing point.
    if (maid == null) {
      BiotechCompatibility.call("fail", null, box, mission, current, landing);
      return BiotechCompatibility.delivered(false, false);
    }

    // A carrier-return flight only docks the carrier into the maid. If the maid refuses it, the
    // carrier is dropped at the landing point.
    if (mission.toString().equals("CARRIER_RETURN_TO_PLAYER")) {
      if (!MaidCompatibility.returnCarrier(maid, BiotechCompatibility.carrier())) {
        BiotechCompatibility.call("dropCarrier", null, current, landing);
      }
      return BiotechCompatibility.delivered(false, true);
    }

    // The endpoint receives a copy of the box. Refusal fails the delivery exactly like a missing
    // maid.
    if (!ReceiveService.receive(MaidAccess.endpoint(maid), box.copy())) {
      BiotechCompatibility.call("fail", null, box, mission, current, landing);
      return BiotechCompatibility.delivered(false, false);
    }

    // ALWAYS_RETURN skips docking entirely.
    var mode = BiotechCompatibility.get(task, "returnMode").toString();
    if (mode.equals("ALWAYS_RETURN")) {
      return BiotechCompatibility.delivered(true, true);
    }

    // Docking is tried for every other mode. For RETURN_WHEN_UNABLE the first flag is true only
    // when docking failed. Any other mode drops an undocked carrier at the landing point.
    var docked = MaidCompatibility.returnCarrier(maid, BiotechCompatibility.carrier());
    if (mode.equals("RETURN_WHEN_UNABLE")) {
      return BiotechCompatibility.delivered(!docked, true);
    }
    if (!docked) {
      BiotechCompatibility.call("dropCarrier", null, current, landing);
    }
    return BiotechCompatibility.delivered(false, true);
  }

  /**
   * The target is cleared first, so the flight stops resolving to the delivery maid. Returns false
   * only when no source maid is linked. True means the task was either removed or re-aimed.
   */
  public static boolean startReturn(Object task, MinecraftServer server) {
    var link = (BiotechTaskLink) task;
    link.fmp$target(null);
    if (link.fmp$source() == null) {
      return false;
    }

    var maid = find(server, link.fmp$source(), link.fmp$owner());
    var current = server.getLevel((ResourceKey<Level>) BiotechCompatibility.get(task, "currentDimension"));
    // An unreachable source maid, or an unloaded current level, drops the carrier at the task's
    // position and removes the task.
    if (maid == null || current == null ||
        !(Boolean) BiotechCompatibility.call("canTarget", null, current, maid.level().dimension())) {
      BiotechCompatibility.call("dropCarrier", null, current, BiotechCompatibility.get(task, "position"));
      BiotechCompatibility.call("remove", task);
      return true;
    }

    // The departure port is taken while the task still holds its previous target fields, before
    // they are cleared and the mission is reset.
    var departure = BiotechCompatibility.call("targetPort", task, current);
    link.fmp$target(maid.getUUID());
    // Clearing the port and player targets leaves the maid link and its dimension as the only
    // destination.
    BiotechCompatibility.set(task, "targetAllayPortPos", null);
    BiotechCompatibility.set(task, "targetAllayPortSubLevelId", null);
    BiotechCompatibility.set(task, "targetPlayerId", null);
    BiotechCompatibility.set(task, "targetDimension", maid.level().dimension());
    BiotechCompatibility.call("reset", task, BiotechCompatibility.returnMission());
    BiotechCompatibility.call("depart", task, departure, true);
    return true;
  }
}
