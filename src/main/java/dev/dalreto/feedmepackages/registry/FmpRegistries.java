/*
 * Declares the mod's items and the data components kept on item stacks, through two NeoForge
 * deferred registers under one mod id. The public fields are only holders until register attaches
 * both registers to the mod event bus, so resolving them with get works only after that
 * registration has run. All UUID components share one persistent codec and one network stream
 * codec through uuid, and the two seal components share ParcelSeal's codecs through seal.
 */
package dev.dalreto.feedmepackages.registry;

import com.mojang.serialization.Codec;

import dev.dalreto.feedmepackages.item.PendantItem;
import dev.dalreto.feedmepackages.item.PocketPalletItem;
import dev.dalreto.feedmepackages.logistics.ParcelSeal;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's items and item data components. */
public final class FmpRegistries {
    private FmpRegistries() {}

    private static final String MOD_ID = "create_feed_me_packages";
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, MOD_ID);

    /**
     * Pendants stack to one; AccessGate also refuses any pendant stack whose count is not exactly
     * one before it reads an identity.
     */
    public static final DeferredItem<PendantItem> PENDANT =
            ITEMS.registerItem("pendant", PendantItem::new, new Item.Properties().stacksTo(1));
    public static final DeferredItem<PocketPalletItem> POCKET_PALLET =
            ITEMS.registerItem("pocket_pallet", PocketPalletItem::new, new Item.Properties().stacksTo(1));
    // Retired items: they stay registered so old stacks still load and can be converted.
    public static final DeferredItem<Item> PERSONAL_PENDANT =
            ITEMS.registerItem("personal_pendant", Item::new, new Item.Properties().stacksTo(1));
    /**
     * These two use default properties, so unlike the retired pendant above they stack normally.
     */
    public static final DeferredItem<Item> PRIVATE_LINK = ITEMS.registerSimpleItem("private_link");
    public static final DeferredItem<Item> INCOMPLETE_PRIVATE_LINK = ITEMS.registerSimpleItem("incomplete_private_link");

    /** The cache bound to a pendant. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> IDENTITY = uuid("identity");
    /** The Create logistics network a pendant is tuned to. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> NETWORK = uuid("network");
    /** The owner of a legacy personal pendant. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> OWNER = uuid("owner");
    /**
     * persistent keeps the value when the stack is saved, and networkSynchronized sends it to
     * clients along with the stack.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> OWNER_NAME =
            COMPONENTS.registerComponentType("owner_name", builder -> builder.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));
    /**
     * AccessGate reads this flag with a default of false and refuses to resolve an identity for a
     * stack on which it is true.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> PREVIEW =
            COMPONENTS.registerComponentType("preview", builder -> builder.persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL));
    /** The receipt of the legacy retirement that delivered a pendant. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> RETIREMENT_RECEIPT = uuid("retirement_receipt");
    /**
     * Both seals carry a ParcelSeal but are separate component types, so one stack can carry
     * either seal without one replacing the other.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ParcelSeal>> PARCEL_SEAL = seal("parcel_seal");
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ParcelSeal>> FLUID_PARCEL_SEAL = seal("fluid_parcel_seal");

    private static DeferredHolder<DataComponentType<?>, DataComponentType<UUID>> uuid(String name) {
        return COMPONENTS.registerComponentType(name, builder -> builder.persistent(UUIDUtil.CODEC).networkSynchronized(UUIDUtil.STREAM_CODEC));
    }

    private static DeferredHolder<DataComponentType<?>, DataComponentType<ParcelSeal>> seal(String name) {
        return COMPONENTS.registerComponentType(name, builder -> builder.persistent(ParcelSeal.CODEC).networkSynchronized(ParcelSeal.STREAM_CODEC));
    }

    /**
     * Must be called once with the mod's event bus; until then none of the holders above can be
     * resolved.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        COMPONENTS.register(modBus);
    }
}
