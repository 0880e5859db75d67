/*
 * The mod's entry point: it registers content, config, network payloads and server-side hooks on
 * the mod and game event buses. The constructor only adds listeners. The integrations are found
 * later, during common setup, on the main thread. Each server player tick drives the retirement,
 * pallet, supply, compatibility and panel services in a fixed order and polls returns every 40
 * ticks. Logout then cancels or forgets the per-player state those same services keep.
 */
package dev.dalreto.feedmepackages;

import com.mojang.logging.LogUtils;

import dev.dalreto.feedmepackages.compat.biotech.BiotechCompatibility;
import dev.dalreto.feedmepackages.compat.maid.MaidCompatibility;
import dev.dalreto.feedmepackages.compat.sophisticated.SophisticatedAccess;
import dev.dalreto.feedmepackages.compat.sophisticated.SophisticatedTransfer;
import dev.dalreto.feedmepackages.compat.wand.WandMaterials;
import dev.dalreto.feedmepackages.consumption.CraftingReservations;
import dev.dalreto.feedmepackages.consumption.PalletService;
import dev.dalreto.feedmepackages.interaction.FluidActions;
import dev.dalreto.feedmepackages.logistics.LogisticsEndpoint;
import dev.dalreto.feedmepackages.logistics.ReturnRecovery;
import dev.dalreto.feedmepackages.logistics.ReturnService;
import dev.dalreto.feedmepackages.logistics.SupplyService;
import dev.dalreto.feedmepackages.network.CompatibilityStatus;
import dev.dalreto.feedmepackages.network.PalletNetwork;
import dev.dalreto.feedmepackages.network.PanelPackets;
import dev.dalreto.feedmepackages.registry.FmpRegistries;
import dev.dalreto.feedmepackages.storage.LegacyRetirement;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import org.slf4j.Logger;

@Mod("create_feed_me_packages")
public final class FeedMePackages {
    /**
     * Shared logger for the whole mod; LogisticsPanel also writes its close-time failures here.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /** Wires every part that nothing else starts. */
    public FeedMePackages(IEventBus modBus, ModContainer container) {
        FmpRegistries.register(modBus);
        FmpConfig.register(container, modBus);
        modBus.addListener(PalletNetwork::register);
        modBus.addListener(CompatibilityStatus::register);
        modBus.addListener(PanelPackets::register);
        modBus.addListener(SophisticatedTransfer::register);
        modBus.addListener(FeedMePackages::setup);
        // The typed lambda parameter names the event class this game bus listener subscribes to.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> ReturnRecovery.register(event));
        NeoForge.EVENT_BUS.addListener(FeedMePackages::playerTick);
        NeoForge.EVENT_BUS.addListener(FeedMePackages::loggedOut);
        LOGGER.info("Create: Feed Me Packages loaded");
    }

    /** The integrations look for their mods once; the client reads some of them too. */
    private static void setup(FMLCommonSetupEvent event) {
        // enqueueWork runs the block on the main thread after the parallel setup phase, so the
        // four lookups do not race other mods' setup.
        event.enqueueWork(() -> {
            MaidCompatibility.initialize();
            BiotechCompatibility.initialize();
            SophisticatedAccess.initialize();
            WandMaterials.initialize();
        });
    }

    private static void playerTick(PlayerTickEvent.Post event) {
        // The event also fires for client-side players, which hold none of the server services'
        // state.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        LegacyRetirement.tick(player);
        PalletService.tick(player);
        SupplyService.tick(player);
        // Returns are checked as often as a maid's, whether or not access is active.
        if (player.tickCount % 40 == 0) ReturnService.check(LogisticsEndpoint.player(player));
        CompatibilityStatus.tick(player);
        PanelPackets.tick(player);
    }

    /** What a leaving player held open is given back or dropped. */
    private static void loggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The open menu is passed so that reservations tied to it are cancelled before the forget
        // calls below drop the player's state.
        CraftingReservations.cancel(player, player.containerMenu);
        FluidActions.cancel(player);
        PalletService.forget(player);
        CompatibilityStatus.forget(player);
        ReturnService.forget(player);
        PanelPackets.forget(player);
    }
}
