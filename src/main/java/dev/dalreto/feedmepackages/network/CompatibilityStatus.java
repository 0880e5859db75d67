/*
 * Works out a State for each optional integration and sends the full set to each player as a
 * fifteen-byte payload. It also registers the client handler and the TransferOrigin server
 * handler. tick runs the same checks once every 20 ticks for a player. It sends a Message only
 * when the result differs from the last one sent to that player. It also sends a one-time chat
 * notice while the player's active cache has suspended fluid residuals. forget clears all
 * per-player tracking.
 */
package dev.dalreto.feedmepackages.network;

import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.compat.FactoryLogistics;
import dev.dalreto.feedmepackages.compat.PhantomDispatch;
import dev.dalreto.feedmepackages.compat.TransportDispatch;
import dev.dalreto.feedmepackages.compat.biotech.BiotechCompatibility;
import dev.dalreto.feedmepackages.compat.maid.MaidCompatibility;
import dev.dalreto.feedmepackages.compat.maid.MaidCouriers;
import dev.dalreto.feedmepackages.compat.maid.phantom.PhantomMaidCompat;
import dev.dalreto.feedmepackages.compat.sophisticated.SophisticatedAccess;
import dev.dalreto.feedmepackages.compat.tacz.TaczMaterials;
import dev.dalreto.feedmepackages.compat.wand.WandMaterials;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;
import dev.dalreto.feedmepackages.service.AccessGate;
import dev.dalreto.feedmepackages.storage.CacheLedger;
import dev.dalreto.feedmepackages.storage.CacheRecord;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Classifies each optional integration as absent, disabled, mismatched or ready and syncs the states to clients. */
public final class CompatibilityStatus {
    /**
     * Last Message sent to each player, used to skip resending unchanged states; weak keys drop
     * entries once a player object is no longer referenced.
     */
    private static final Map<ServerPlayer, Message> LAST = new WeakHashMap<>();
    /**
     * Cache state id for which the suspended-residual notice was last sent to each player, so the
     * notice is not repeated every second.
     */
    private static final Map<ServerPlayer, UUID> SUSPENDED = new WeakHashMap<>();
    /**
     * Defaults to a no-op, so status messages that arrive before a client receiver is installed
     * are discarded.
     */
    private static Consumer<Message> receiver = message -> {};

    private CompatibilityStatus() {
    }

    public static void receiveOnClient(Consumer<Message> value) {
        receiver = Objects.requireNonNull(value);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("compat-materials-8");
        // The lambda reads the static receiver when a message arrives, so a receiver installed
        // after registration still gets later messages.
        registrar.playToClient(Message.TYPE, Message.CODEC, (message, context) -> receiver.accept(message));
        registrar.playToServer(TransferOrigin.Message.TYPE, TransferOrigin.Message.CODEC, (message, context) -> {
            // Origin messages from anything other than a server player are ignored.
            if (context.player() instanceof ServerPlayer player) {
                TransferOrigin.accept(player, message);
            }
        });
    }

    /**
     * The order of the checks sets the result: installed=true, configured=false, shaped=false
     * gives CONFIG_DISABLED, not API_MISMATCH, because config is checked first.
     */
    public static State classify(boolean installed, boolean configured, boolean shaped) {
        if (!installed) {
            return State.ABSENT;
        }
        if (!configured) {
            return State.CONFIG_DISABLED;
        }
        if (!shaped) {
            return State.API_MISMATCH;
        }
        return State.READY;
    }

    public static State fxnt() {
        return classify(ModList.get().isLoaded("fxntstorage"), FmpConfig.fxntMaterialsEnabled(),
                OptionalMixins.fxntTransferCompatible());
    }

    public static State emi() {
        return classify(ModList.get().isLoaded("emi"), FmpConfig.emiCraftingEnabled(),
                OptionalMixins.emiTransferCompatible());
    }

    public static State sophisticated() {
        return classify(SophisticatedAccess.installed(), FmpConfig.sophisticatedEnabled(), SophisticatedAccess.ready());
    }

    public static State factory() {
        return classify(FactoryLogistics.installed(), FmpConfig.factoryLogisticsEnabled(), FactoryLogistics.ready());
    }

    public static State sbw() {
        return classify(ModList.get().isLoaded("superbwarfare"), FmpConfig.sbwEnabled(), OptionalMixins.sbwCompatible());
    }

    public static State maid() {
        return classify(ModList.get().isLoaded("touhou_little_maid"), FmpConfig.maidEnabled(), MaidCompatibility.ready());
    }

    public static State tacz() {
        return classify(ModList.get().isLoaded("tacz"), FmpConfig.taczAmmoEnabled(), TaczMaterials.ready());
    }

    public static State wand() {
        return classify(ModList.get().isLoaded("constructionwand"), FmpConfig.constructionWandEnabled(),
                WandMaterials.ready());
    }

    public static State effortless() {
        return classify(ModList.get().isLoaded("effortlessbuilding"), FmpConfig.effortlessEnabled(),
                OptionalMixins.effortlessCompatible());
    }

    public static State gadgets() {
        return classify(ModList.get().isLoaded("buildinggadgets2"), FmpConfig.gadgetsEnabled(),
                OptionalMixins.gadgetsCompatible());
    }

    public static State craftingTweaks() {
        // Passing true for configured means this state can only be ABSENT, API_MISMATCH or READY;
        // the same holds for paper, bee, phantom and biotech.
        return classify(ModList.get().isLoaded("craftingtweaks"), true, OptionalMixins.craftingTweaksCompatible());
    }

    public static State paper() {
        // Maid courier readiness is required only when the maid mod is loaded and enabled. If the
        // maid mod is absent, paperReady() alone decides, for example giving READY even if
        // MaidCouriers.paperReady() is false.
        boolean maid = ModList.get().isLoaded("touhou_little_maid") && FmpConfig.maidEnabled();
        return classify(ModList.get().isLoaded("cmpackagecouriers"), true,
                TransportDispatch.paperReady() && (!maid || MaidCouriers.paperReady()));
    }

    public static State bee() {
        boolean maid = ModList.get().isLoaded("touhou_little_maid") && FmpConfig.maidEnabled();
        return classify(ModList.get().isLoaded("create_mobile_packages"), true,
                TransportDispatch.beeReady() && (!maid || MaidCouriers.beeReady()));
    }

    public static State phantom() {
        boolean maid = ModList.get().isLoaded("touhou_little_maid") && FmpConfig.maidEnabled();
        return classify(ModList.get().isLoaded("createphantom"), true,
                PhantomDispatch.ready() && (!maid || PhantomMaidCompat.ready()));
    }

    public static State biotech() {
        return classify(ModList.get().isLoaded("create_biotech"), true, BiotechCompatibility.ready());
    }

    public static void tick(ServerPlayer player) {
        // Uses the player's own tickCount, so each player is checked on their own 20-tick cycle
        // rather than on a shared one.
        if (player.tickCount % 20 != 0) return;
        Message now = new Message(tacz(), wand(), gadgets(), effortless(), fxnt(), emi(), sophisticated(), maid(),
                factory(), sbw(), craftingTweaks(), paper(), bee(), phantom(), biotech());
        // put returns the previous message, which is null on the first call, so the first status
        // is always sent; record equality compares all fifteen states.
        if (!now.equals(LAST.put(player, now))) {
            PacketDistributor.sendToPlayer(player, now);
        }
        AccessGate.Result access = AccessGate.resolve(player);
        // The ledger is consulted only when access is active; otherwise record stays null and the
        // else branch clears the notice tracking.
        CacheRecord record = access.active()
                ? CacheLedger.get(player.getServer()).find(access.handle().cacheId())
                : null;
        if (record != null && record.fluids().hasSuspendedResiduals()) {
            // The notice goes out once per cache state id; later ticks with the same id are
            // silent, and a new id sends it again.
            if (!record.state().id().equals(SUSPENDED.put(player, record.state().id()))) {
                player.sendSystemMessage(Component.translatable(
                        "message.create_feed_me_packages.compat.fluid_residual_suspended",
                        record.fluids().suspendedResiduals().size()));
            }
        } else {
            // Clearing here lets the notice show again if residuals are later suspended under the
            // same state id.
            SUSPENDED.remove(player);
        }
    }

    /**
     * Besides clearing both maps, this also clears TransferOrigin's tracking. After a forget, the
     * next 20-tick check always resends the full status.
     */
    public static void forget(ServerPlayer player) {
        LAST.remove(player);
        SUSPENDED.remove(player);
        TransferOrigin.forget(player);
    }

    /**
     * Ordinals are the wire format, so reordering or inserting constants changes how every byte is
     * read on the other side.
     */
    public enum State {
        ABSENT,
        READY,
        CONFIG_DISABLED,
        API_MISMATCH
    }

    public record Message(
            State tacz,
            State wand,
            State gadgets,
            State effortless,
            State fxnt,
            State emi,
            State sophisticated,
            State maid,
            State factory,
            State sbw,
            State craftingTweaks,
            State paper,
            State bee,
            State phantom,
            State biotech) implements CustomPacketPayload {
        public static final Type<Message> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "create_feed_me_packages", "compatibility_status"));
        /**
         * Writes one byte per state in record-component order; the decoder below must read them
         * back in exactly this order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Message> CODEC = StreamCodec.of((b, m) -> {
            b.writeByte(m.tacz.ordinal());
            b.writeByte(m.wand.ordinal());
            b.writeByte(m.gadgets.ordinal());
            b.writeByte(m.effortless.ordinal());
            b.writeByte(m.fxnt.ordinal());
            b.writeByte(m.emi.ordinal());
            b.writeByte(m.sophisticated.ordinal());
            b.writeByte(m.maid.ordinal());
            b.writeByte(m.factory.ordinal());
            b.writeByte(m.sbw.ordinal());
            b.writeByte(m.craftingTweaks.ordinal());
            b.writeByte(m.paper.ordinal());
            b.writeByte(m.bee.ordinal());
            b.writeByte(m.phantom.ordinal());
            b.writeByte(m.biotech.ordinal());
        }, b -> {
            // PanelPackets.bound receives the count of 15 fields before reading, and
            // PanelPackets.end is called once all of them are read.
            PanelPackets.bound(b, 15);
            State[] states = new State[15];
            for (int i = 0; i < states.length; i++) {
                int value = b.readUnsignedByte();
                // readUnsignedByte yields 0 to 255, so only values of 4 or more need rejecting;
                // with four constants, bytes 0 to 3 are the only valid ones.
                if (value >= State.values().length) {
                    throw new IllegalArgumentException("Unknown compatibility status");
                }
                states[i] = State.values()[value];
            }
            PanelPackets.end(b);
            return new Message(states[0], states[1], states[2], states[3], states[4], states[5], states[6],
                    states[7], states[8], states[9], states[10], states[11], states[12], states[13], states[14]);
        });

        /**
         * Rejecting null states here keeps ordinal() in the encoder from failing on a missing
         * field.
         */
        public Message {
            Objects.requireNonNull(tacz);
            Objects.requireNonNull(wand);
            Objects.requireNonNull(gadgets);
            Objects.requireNonNull(effortless);
            Objects.requireNonNull(fxnt);
            Objects.requireNonNull(emi);
            Objects.requireNonNull(sophisticated);
            Objects.requireNonNull(maid);
            Objects.requireNonNull(factory);
            Objects.requireNonNull(sbw);
            Objects.requireNonNull(craftingTweaks);
            Objects.requireNonNull(paper);
            Objects.requireNonNull(bee);
            Objects.requireNonNull(phantom);
            Objects.requireNonNull(biotech);
        }

        /**
         * Fills the five newer fields (craftingTweaks, paper, bee, phantom, biotech) with ABSENT.
         */
        public Message(
                State tacz,
                State wand,
                State gadgets,
                State effortless,
                State fxnt,
                State emi,
                State sophisticated,
                State maid,
                State factory,
                State sbw) {
            this(tacz, wand, gadgets, effortless, fxnt, emi, sophisticated, maid, factory, sbw,
                    State.ABSENT, State.ABSENT, State.ABSENT, State.ABSENT, State.ABSENT);
        }

        /**
         * Chains through the ten-argument form, so sbw and the five later fields all become
         * ABSENT.
         */
        public Message(
                State tacz,
                State wand,
                State gadgets,
                State effortless,
                State fxnt,
                State emi,
                State sophisticated,
                State maid,
                State factory) {
            this(tacz, wand, gadgets, effortless, fxnt, emi, sophisticated, maid, factory, State.ABSENT);
        }

        /**
         * Chains through the nine-argument form, adding ABSENT for factory and then for every
         * field after it.
         */
        public Message(
                State tacz,
                State wand,
                State gadgets,
                State effortless,
                State fxnt,
                State emi,
                State sophisticated,
                State maid) {
            this(tacz, wand, gadgets, effortless, fxnt, emi, sophisticated, maid, State.ABSENT);
        }

        @Override
        public Type<Message> type() {
            return TYPE;
        }
    }
}
