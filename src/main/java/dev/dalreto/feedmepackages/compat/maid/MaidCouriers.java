/*
 * Lets cardboard planes and robo bees from two optional courier mods carry sealed parcels straight
 * to a maid, reaching those mods only through reflection. initialize must run first: it resolves
 * the foreign classes and members once and keeps them in the Paper and Bee records, and every
 * other public method returns early or false while the matching record is null. For planes,
 * refresh registers the maid as a target, paperTick repoints the plane at her and paperArrive
 * hands the box over. For bees, beeSend launches a drone, beeTarget steers it through a proxy
 * target and beeArrive delivers the box, then brings the bee back. Each route matches a box's seal
 * to a maid through destination.
 */
package dev.dalreto.feedmepackages.compat.maid;

import com.simibubi.create.AllItems;

import dev.dalreto.feedmepackages.FeedMePackages;
import dev.dalreto.feedmepackages.logistics.ParcelAuthentication;
import dev.dalreto.feedmepackages.logistics.ParcelSeal;
import dev.dalreto.feedmepackages.logistics.ReceiveService;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheLedger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

public final class MaidCouriers {
    /**
     * Stays null unless the plane mod is loaded, every lookup succeeds and the paper mixins report
     * compatible.
     */
    private static Paper paper;
    /**
     * Stays null unless the bee mod is loaded, every lookup succeeds and the bee mixins report
     * compatible.
     */
    private static Bee bee;
    /**
     * Set before any lookup runs, so a failed initialization is not retried on a later call.
     */
    private static boolean initialized;

    private MaidCouriers() {
    }

    /**
     * Looks up a field declared on exactly this class, not on its supertypes, and opens it for
     * reflective get and set.
     */
    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Handles into the plane mod: the target constructor and its static registration, the plane's
     * target, box, position and dimension getters, and the three target fields that paperTick
     * overwrites.
     */
    private record Paper(Constructor<?> target, Method register, Method getTarget, Method getBox,
                         Method position, Method dimension, Field entity, Field targetPosition,
                         Field targetDimension) {
    }

    /**
     * Handles into the bee mod, covering the virtual robo bee, the bee port's network and drone
     * launch, and static helpers for network members and range.
     */
    private record Bee(Class<?> targetType, Method level, Method address, Method box, Method network, Method getTarget,
                       Field target, Method position, Method setBox, Method invalidate, Method members,
                       Method inRange, Method portNetwork, Method sendDrone, Method id, Method setRemoved,
                       Method setReturnHome) {
    }

    /**
     * Robo bee item given back to the maid when a return flight ends; stays empty if the item
     * lookup never ran.
     */
    private static ItemStack beeItem = ItemStack.EMPTY;

    /** Falls back to the two-argument range check when the level-aware one is absent. */
    private static Method beeRange(Class<?> helper) throws NoSuchMethodException {
        try {
            return helper.getMethod("isWithinRange", Level.class, BlockPos.class, BlockPos.class);
        } catch (NoSuchMethodException oldInterface) {
            return helper.getMethod("isWithinRange", BlockPos.class, BlockPos.class);
        }
    }

    private static boolean beeInRange(Level level, BlockPos first, BlockPos second)
            throws ReflectiveOperationException {
        return (Boolean) (bee.inRange.getParameterCount() == 3
                ? bee.inRange.invoke(null, level, first, second)
                : bee.inRange.invoke(null, first, second));
    }

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        // The plane lookups have their own try, so a missing class or member disables plane
        // delivery alone and the bee side is still tried below.
        if (ModList.get().isLoaded("cmpackagecouriers")) {
            try {
                Class<?> target = Class.forName("com.kreidev.cmpackagecouriers.CourierTarget");
                Class<?> plane = Class.forName("com.kreidev.cmpackagecouriers.plane.CardboardPlane");
                if (OptionalMixins.maidPaperCompatible()) {
                    paper = new Paper(target.getConstructor(String.class, Entity.class),
                            target.getMethod("addOrUpdateTarget", target), plane.getMethod("getTarget"),
                            plane.getMethod("getPackage"), plane.getMethod("getPos"),
                            plane.getMethod("getCurrentDim"), field(target, "entity"), field(target, "pos"),
                            field(target, "dim"));
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                FeedMePackages.LOGGER.warn("FMP direct maid paper delivery disabled: native endpoint unavailable",
                        incompatible);
            }
        }
        if (ModList.get().isLoaded("create_mobile_packages")) {
            try {
                String root = "de.theidler.create_mobile_packages.";
                Class<?> robo = Class.forName(root + "robo.VirtualRobo");
                Class<?> port = Class.forName(root + "blocks.bee_port.BeePortBlockEntity");
                // sendDrone may be non-public, so it is opened here because beeSend calls it on
                // the port directly.
                Method send = port.getDeclaredMethod("sendDrone",
                        ItemStack.class, int.class);
                send.setAccessible(true);
                Class.forName(root + "entities.robo_entity.RoboBeeBehaviorController");
                if (OptionalMixins.maidBeeCompatible()) {
                    bee = new Bee(Class.forName(root + "robo.RoboTarget"),
                            robo.getMethod("getServerLevel"), robo.getMethod("getTargetAddress"),
                            robo.getMethod("getItemStack"), robo.getMethod("getLogisticsNetworkId"),
                            robo.getMethod("getTarget"), field(robo, "target"),
                            robo.getMethod("getCurrentPos"), robo.getMethod("setItemStack", ItemStack.class),
                            robo.getMethod("invalidateTarget"),
                            Class.forName(root + "network_settings.NetworkHelper")
                                    .getMethod("getPlayerUUIDs", UUID.class),
                            beeRange(Class.forName(root + "CMPHelper")), port.getMethod("getLogisticsNetworkId"),
                            send, robo.getMethod("getId"), robo.getMethod("setRemoved", ServerLevel.class),
                            robo.getMethod("setReturnToHomeAfterDelivery", boolean.class));
                    // ROBO_BEE is a static holder read with a null receiver; its get method yields
                    // the item, which is wrapped as a one-item stack.
                    Object entry = Class.forName(root + "index.CMPItems").getField("ROBO_BEE").get(null);
                    Object item = entry.getClass().getMethod("get").invoke(entry);
                    beeItem = new ItemStack((Item) item);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError incompatible) {
                FeedMePackages.LOGGER.warn("FMP direct maid bee delivery disabled: native endpoint unavailable",
                        incompatible);
            }
        }
    }

    public static boolean paperReady() {
        return paper != null;
    }

    public static boolean beeReady() {
        return bee != null;
    }

    /**
     * Every 10 ticks builds a fresh plane target from the maid's address and the maid herself,
     * then registers it; on other ticks, or with plane support off, nothing happens.
     */
    public static void refresh(LivingEntity maid) {
        if (paper == null || maid.tickCount % 10 != 0) return;
        try {
            paper.register.invoke(null, paper.target.newInstance(MaidAccess.address(maid), maid));
        } catch (ReflectiveOperationException broken) {
            throw MaidCompatibility.failure(broken);
        }
    }

    /**
     * Prefers the fluid seal when present, otherwise the plain parcel seal; null when the box has
     * neither.
     */
    private static ParcelSeal seal(ItemStack box) {
        return box.has(FmpRegistries.FLUID_PARCEL_SEAL.get()) ? box.get(FmpRegistries.FLUID_PARCEL_SEAL.get())
                : box.get(FmpRegistries.PARCEL_SEAL.get());
    }

    /**
     * Returns the maid a box should go to, or null. The box must be non-empty with a seal whose
     * address finds a maid whose UUID equals the seal's player id. Her access must be active with
     * the seal's cache id and, when requiredNetwork is given, that network id. With authenticate
     * set, the box must also pass the ledger check for its seal kind.
     */
    private static LivingEntity destination(MinecraftServer server, ItemStack box,
                                            UUID requiredNetwork, boolean authenticate) {
        ParcelSeal seal = seal(box);
        if (seal == null || box.isEmpty()) return null;
        LivingEntity maid = MaidAccess.find(server, seal.address());
        if (maid == null || !seal.playerId().equals(maid.getUUID())) return null;
        AccessGate.Result access = MaidAccess.resolve(maid);
        if (!access.active() || !access.handle().cacheId().equals(seal.cacheId())
                || requiredNetwork != null && !requiredNetwork.equals(access.handle().networkId())) {
            return null;
        }
        if (authenticate) {
            CacheLedger ledger = CacheLedger.get(server);
            boolean valid = (box.has(FmpRegistries.FLUID_PARCEL_SEAL.get())
                    ? ParcelAuthentication.validFluid(ledger, maid.registryAccess(), box, seal)
                    : ParcelAuthentication.valid(ledger, maid.registryAccess(), box, seal));
            if (!valid) return null;
        }
        return maid;
    }

    /**
     * Without the ledger check, overwrites the plane's target entity, position and dimension each
     * tick, so it keeps flying toward the maid's eyes as she moves.
     */
    public static void paperTick(Object plane, MinecraftServer server) {
        if (paper == null) return;
        try {
            LivingEntity maid = destination(server, (ItemStack) paper.getBox.invoke(plane), null, false);
            if (maid == null) return;
            Object target = paper.getTarget.invoke(plane);
            paper.entity.set(target, maid);
            paper.targetPosition.set(target, maid.getEyePosition());
            paper.targetDimension.set(target, maid.level().dimension());
        } catch (ReflectiveOperationException broken) {
            throw MaidCompatibility.failure(broken);
        }
    }

    /**
     * Returns false, leaving the plane to its own mod, unless the box authenticates, the plane is
     * in the maid's dimension within 1.5 blocks of her eyes (2.25 squared) and ReceiveService
     * accepts the box. Only then are cardboard particles and a wind burst sound played.
     */
    public static boolean paperArrive(Object plane, MinecraftServer server) {
        if (paper == null) return false;
        try {
            ItemStack box = (ItemStack) paper.getBox.invoke(plane);
            LivingEntity maid = destination(server, box, null, true);
            if (maid == null || !maid.level().dimension().equals(paper.dimension.invoke(plane))
                    || maid.getEyePosition().distanceToSqr((Vec3) paper.position.invoke(plane)) > 2.25) {
                return false;
            }
            if (!ReceiveService.receive(MaidAccess.endpoint(maid), box)) return false;
            ServerLevel level = (ServerLevel) maid.level();
            level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, AllItems.CARDBOARD.asStack()),
                    maid.getX(), maid.getEyeY(), maid.getZ(), 20, 0.3, 0.3, 0.3, 0.1);
            level.playSound(null, maid.blockPosition(), SoundEvents.WIND_CHARGE_BURST.value(),
                    SoundSource.NEUTRAL, 1.0F, 0.75F);
            return true;
        } catch (ReflectiveOperationException broken) {
            throw MaidCompatibility.failure(broken);
        }
    }

    /**
     * True only for a tamed maid whose owner UUID is among the network's player UUIDs.
     */
    private static boolean member(LivingEntity maid, UUID network) throws ReflectiveOperationException {
        return maid instanceof TamableAnimal pet && pet.getOwnerUUID() != null
                && ((Set<?>) bee.members.invoke(null, network)).contains(pet.getOwnerUUID());
    }

    /**
     * On top of the seal checks, requires the maid to be in the bee's own level and her owner to
     * belong to the bee's network.
     */
    private static LivingEntity beeDestination(Object robo, boolean authenticate)
            throws ReflectiveOperationException {
        ServerLevel level = (ServerLevel) bee.level.invoke(robo);
        UUID network = (UUID) bee.network.invoke(robo);
        LivingEntity maid = destination(level.getServer(), (ItemStack) bee.box.invoke(robo), network,
                authenticate);
        return maid == null || maid.level() != level || !member(maid, network) ? null : maid;
    }

    /**
     * A loaded box with a valid maid flies outbound with return-home set. An empty box steers to
     * the maid this bee must return to. Returns false to leave targeting to the bee mod, as when a
     * loaded box matches no maid.
     */
    public static boolean beeTarget(Object robo) {
        if (bee == null) return false;
        try {
            LivingEntity maid = beeDestination(robo, false);
            if (maid != null) {
                bee.setReturnHome.invoke(robo, true);
                return setTarget(robo, new MaidTarget(maid, false));
            }
            if (!((ItemStack) bee.box.invoke(robo)).isEmpty()) return false;
            UUID back = MaidReturn.maid((UUID) bee.id.invoke(robo));
            if (back == null) return false;
            LivingEntity home = MaidReturn.find((ServerLevel) bee.level.invoke(robo), back);
            return home != null && setTarget(robo, new MaidTarget(home, true));
        } catch (ReflectiveOperationException broken) {
            throw MaidCompatibility.failure(broken);
        }
    }

    /**
     * Keeps the current proxy when it already points at the same maid on the same leg, so its
     * stored ETA survives. Otherwise a new proxy of the target type goes into the bee's target
     * field. Always returns true.
     */
    private static boolean setTarget(Object robo, MaidTarget wanted) throws ReflectiveOperationException {
        Object old = bee.getTarget.invoke(robo);
        if (old != null && Proxy.isProxyClass(old.getClass())
                && Proxy.getInvocationHandler(old) instanceof MaidTarget target
                && target.maid == wanted.maid && target.returnLeg == wanted.returnLeg) {
            return true;
        }
        Object proxyTarget = Proxy.newProxyInstance(bee.targetType.getClassLoader(),
                new Class<?>[] {bee.targetType}, wanted);
        bee.target.set(robo, proxyTarget);
        return true;
    }

    /** Backs a proxy of the courier's target type that steers the bee to a maid. */
    private static final class MaidTarget implements InvocationHandler {
        final LivingEntity maid;
        final boolean returnLeg;
        /**
         * Written by setETA and read by getETA; 0 until the bee sets it.
         */
        int eta;

        MaidTarget(LivingEntity maid, boolean returnLeg) {
            this.maid = maid;
            this.returnLeg = returnLeg;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws ReflectiveOperationException {
            // Dispatches on method name only. An outbound target stays valid while the calling bee
            // (args[0]) still resolves to this maid; a return target asks MaidReturn whether she
            // is reachable. Identity equality means two proxies never compare equal, and any other
            // method throws.
            return switch (method.getName()) {
                case "getTargetPos" -> maid.position();
                case "asPlayer", "asBlockPos", "asBeePortBlockEntity" -> null;
                case "setETA" -> { eta = (Integer) args[0]; yield null; }
                case "getETA" -> eta;
                case "isValid" -> returnLeg
                        ? MaidReturn.reachable(maid, (ServerLevel) bee.level.invoke(args[0]))
                        : beeDestination(args[0], false) == maid;
                case "equals" -> proxy == args[0];
                case "hashCode" -> System.identityHashCode(proxy);
                case "toString" -> (returnLeg ? "FMP maid return target "
                        : "FMP maid target ") + maid.getUUID();
                default -> throw new UnsupportedOperationException(method.toString());
            };
        }
    }

    /**
     * Launches a drone from the port straight to a maid. The box must authenticate to a maid in
     * the port's level and on its network, her owner must be a member and she must be in range of
     * the port. Then sendDrone runs with the box and slot.
     */
    public static boolean beeSend(Object port, ItemStack box, int slot) {
        if (bee == null || !(port instanceof BlockEntity block)
                || !(block.getLevel() instanceof ServerLevel level)) return false;
        try {
            UUID network = (UUID) bee.portNetwork.invoke(port);
            LivingEntity maid = destination(level.getServer(), box, network, true);
            if (maid == null || maid.level() != level || !member(maid, network)
                    || !beeInRange(level, maid.blockPosition(), block.getBlockPos())) return false;
            bee.sendDrone.invoke(port, box, slot);
            return true;
        } catch (ReflectiveOperationException broken) {
            throw MaidCompatibility.failure(broken);
        }
    }

    /**
     * A loaded bee delivers only within 1.5 blocks of a point two blocks above the maid's feet and
     * only if ReceiveService accepts the box. It is then set to return home, emptied and its
     * target invalidated, so that beeTarget picks the return leg next.
     */
    public static void beeArrive(Object robo) {
        if (bee == null) return;
        try {
            ItemStack box = (ItemStack) bee.box.invoke(robo);
            if (!box.isEmpty()) {
                LivingEntity maid = beeDestination(robo, true);
                if (maid == null || maid.position().add(0, 2, 0)
                        .distanceToSqr((Vec3) bee.position.invoke(robo)) > 2.25) return;
                if (!ReceiveService.receive(MaidAccess.endpoint(maid), box)) return;
                bee.setReturnHome.invoke(robo, true);
                bee.setBox.invoke(robo, ItemStack.EMPTY);
                bee.invalidate.invoke(robo);
                return;
            }
            // An empty bee is on its return leg; it waits while its maid is found but still out of
            // reach, and ReturnDecision settles whether the flight may end.
            UUID id = (UUID) bee.id.invoke(robo);
            UUID back = MaidReturn.maid(id);
            ServerLevel level = (ServerLevel) bee.level.invoke(robo);
            LivingEntity maid = MaidReturn.find(level, back);
            if (maid != null && maid.position().add(0, 2, 0)
                    .distanceToSqr((Vec3) bee.position.invoke(robo)) > 2.25) return;
            if (!ReturnDecision.mayEnd(back != null, maid != null, !beeItem.isEmpty())) return;
            // The return record is dropped before the hand-back. If the maid cannot take the bee
            // item, the bee's target is invalidated and the owner messaged; only a successful
            // hand-back removes the virtual bee.
            MaidReturn.forget(id);
            if (!handBack(maid, beeItem)) {
                bee.invalidate.invoke(robo);
                notifyOwner(maid);
                return;
            }
            bee.setRemoved.invoke(robo, level);
        } catch (ReflectiveOperationException broken) {
            throw MaidCompatibility.failure(broken);
        }
    }

    private static boolean handBack(LivingEntity maid, ItemStack stack) {
        return MaidCompatibility.returnCarrier(maid, stack);
    }

    /**
     * Shows the message in the owner's action bar, only for a tamed maid whose owner is online on
     * this server.
     */
    private static void notifyOwner(LivingEntity maid) {
        if (!(maid instanceof TamableAnimal pet) || pet.getOwnerUUID() == null
                || maid.getServer() == null) return;
        ServerPlayer player = maid.getServer().getPlayerList().getPlayer(pet.getOwnerUUID());
        if (player != null) {
            player.displayClientMessage(
                    Component.translatable("message.create_feed_me_packages.bee_return_full"), true);
        }
    }
}
