/*
 * Keeps the server's compatibility state for each supported mod, and turns it into client-side
 * availability checks and chat warnings. The receiver set up in register fills all fifteen static
 * state fields from one status message. The logout listener sets them back to null, and a client
 * tick handler compares each server state with a local check through check. Until the first
 * message arrives every field is null, so each availability accessor returns false and tick does
 * nothing. The reported set carries warnings from one check to the next, so each problem is
 * announced once while it persists.
 */
package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.FmpConfig;
import dev.dalreto.feedmepackages.compat.sophisticated.SophisticatedAccess;
import dev.dalreto.feedmepackages.compat.tacz.TaczClientSources;
import dev.dalreto.feedmepackages.compat.tacz.TaczMaterials;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;
import dev.dalreto.feedmepackages.network.CompatibilityStatus;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientCompatibility {
    /**
     * Null means no status has been received since login or since the last logout; any other value
     * is the server's answer for that mod.
     */
    private static CompatibilityStatus.State serverFxnt, serverEmi, serverTacz, serverWand, serverGadgets, serverEffortless, serverSophisticated, serverMaid,
            serverFactory, serverSbw, serverCraftingTweaks, serverPaper, serverBee, serverPhantom, serverBiotech;

    /**
     * Each availability check needs the server to report READY and the matching local check to
     * pass, so a feature stays off when either side lacks the integration; fxnt alone depends only
     * on the server.
     */
    public static boolean sbwSourcesAvailable() {
        return serverSbw == CompatibilityStatus.State.READY && OptionalMixins.sbwCompatible();
    }

    public static boolean sophisticatedSourcesAvailable() {
        return serverSophisticated == CompatibilityStatus.State.READY && SophisticatedAccess.enabled();
    }

    public static boolean effortlessSourcesAvailable() {
        return serverEffortless == CompatibilityStatus.State.READY && OptionalMixins.effortlessCompatible();
    }

    public static boolean gadgetsSourcesAvailable() {
        return serverGadgets == CompatibilityStatus.State.READY && OptionalMixins.gadgetsCompatible();
    }

    public static boolean fxntSourcesAvailable() {
        return serverFxnt == CompatibilityStatus.State.READY;
    }

    public static boolean emiSourcesAvailable() {
        return serverEmi == CompatibilityStatus.State.READY && OptionalMixins.emiPreviewCompatible();
    }

    public static boolean taczSourcesAvailable() {
        // TaCZ also needs both TaczMaterials and TaczClientSources to report ready.
        return serverTacz == CompatibilityStatus.State.READY && TaczMaterials.ready() && TaczClientSources.ready();
    }

    public static void register() {
        // Every field is assigned from the one message, which is why tick can use serverFxnt alone
        // as the sign that a status has arrived.
        CompatibilityStatus.receiveOnClient(m -> {
            serverFxnt = m.fxnt();
            serverEmi = m.emi();
            serverTacz = m.tacz();
            serverWand = m.wand();
            serverGadgets = m.gadgets();
            serverEffortless = m.effortless();
            serverSophisticated = m.sophisticated();
            serverMaid = m.maid();
            serverFactory = m.factory();
            serverSbw = m.sbw();
            serverCraftingTweaks = m.craftingTweaks();
            serverPaper = m.paper();
            serverBee = m.bee();
            serverPhantom = m.phantom();
            serverBiotech = m.biotech();
        });
        // Clearing reported along with the states means a warning that still holds after
        // reconnecting is shown again in the new session.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut __) -> {
            serverFxnt = null;
            serverEmi = null;
            serverTacz = null;
            serverWand = null;
            serverGadgets = null;
            serverEffortless = null;
            serverSophisticated = null;
            serverMaid = null;
            serverFactory = null;
            serverSbw = null;
            serverCraftingTweaks = null;
            serverPaper = null;
            serverBee = null;
            serverPhantom = null;
            serverBiotech = null;
            reported = Set.of();
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post __) -> tick());
    }

    // Once a second, reports compatibility problems that have not been reported yet.
    private static void tick() {
        var player = Minecraft.getInstance().player;
        // Stops with no player, before any status message, and on all but every twentieth player
        // tick: tickCount 40 runs the checks, 41 does not.
        if (player == null || serverFxnt == null || player.tickCount % 20 != 0) return;
        var warnings = new HashSet<Warning>();
        // Passing false as present means these mods never produce a missing warning, only a
        // mismatch when the server reports an API mismatch or is READY while the local check
        // fails.
        check(warnings, "Crafting Tweaks", serverCraftingTweaks, false, OptionalMixins::craftingTweaksSafe);
        check(warnings, "Paper Couriers", serverPaper, false, () -> true);
        check(warnings, "Create: Mobile Packages", serverBee, false, () -> true);
        check(warnings, "Create: Phantom Logistics", serverPhantom, false, () -> true);
        check(warnings, "Create: BioTech", serverBiotech, false, () -> true);
        check(warnings, "Superb Warfare", serverSbw, false, OptionalMixins::sbwCompatible);
        check(warnings, "Create: Factory Logistics", serverFactory, false, () -> true);
        check(warnings, "Touhou Little Maid", serverMaid, false, () -> true);
        check(warnings, "Sophisticated Core", serverSophisticated, false,
                () -> !SophisticatedAccess.installed() || SophisticatedAccess.ready());
        var mods = ModList.get();
        check(warnings, "Effortless Building", serverEffortless, mods.isLoaded("effortlessbuilding"),
                () -> !mods.isLoaded("effortlessbuilding") || OptionalMixins.effortlessCompatible());
        check(warnings, "Building Gadgets 2", serverGadgets, mods.isLoaded("buildinggadgets2"),
                () -> !mods.isLoaded("buildinggadgets2") || OptionalMixins.gadgetsCompatible());
        check(warnings, "Construction Wand", serverWand, false, () -> true);
        check(warnings, "TaCZ", serverTacz, mods.isLoaded("tacz"), () -> !mods.isLoaded("tacz") || taczSourcesAvailable());
        check(warnings, "EMI", serverEmi, mods.isLoaded("emi"), () -> !mods.isLoaded("emi") || OptionalMixins.emiPreviewCompatible());
        // Create: Storage is flagged when EMI is loaded with EMI crafting on but the origin check
        // fails, or when JEI is loaded with JEI crafting on and any preview failures were
        // recorded.
        check(warnings, "Create: Storage", serverFxnt, false, () -> (!mods.isLoaded("emi") || !FmpConfig.emiCraftingEnabled() || OptionalMixins.fxntEmiOriginCompatible())
                && (!mods.isLoaded("jei") || !FmpConfig.jeiCraftingEnabled() || OptionalMixins.fxntPreviewFailures().isEmpty()));
        for (String reason : new String[]{"missing", "mismatch"}) {
            // Gathers the names for one reason that were not in the previous check's set, sorted
            // and comma-joined, so EMI and TaCZ newly mismatched give one message listing "EMI,
            // TaCZ"; missing is announced before mismatch.
            String names = warnings.stream().filter(w -> w.reason().equals(reason) && !reported.contains(w)).map(Warning::mod).sorted().collect(Collectors.joining(", "));
            if (!names.isEmpty()) player.displayClientMessage(Component.translatable("gui.create_feed_me_packages.compat." + reason, names), false);
        }
        // Replacing rather than adding means a warning that clears and later returns is announced
        // again.
        reported = Set.copyOf(warnings);
    }

    private static void check(Set<Warning> warnings, String mod, CompatibilityStatus.State server, boolean present,
                              BooleanSupplier client) {
        // Since && binds tighter than ||, this reads API_MISMATCH or (READY and local check
        // fails), and the supplier is only called for READY; a null state matches neither branch
        // and adds nothing.
        if (server == CompatibilityStatus.State.API_MISMATCH || server == CompatibilityStatus.State.READY && !client.getAsBoolean())
            warnings.add(new Warning("mismatch", mod));
        else if (server == CompatibilityStatus.State.ABSENT && present) warnings.add(new Warning("missing", mod));
    }

    /**
     * Equality by reason and mod name is what lets the reported set recognise a warning seen on an
     * earlier check.
     */
    private record Warning(String reason, String mod) {
    }

    private static Set<Warning> reported = Set.of();

    private ClientCompatibility() {
    }
}
