/*
 * Keeps the client side of the pocket pallet: the selected material, the server's confirmation of
 * it, the stock shown for it, and the animation clocks that renderers read. register installs
 * network receivers and event listeners. Most of them, and getters such as cache and selected,
 * call sync, which resets state when the material cache id changes or the pallet is not held,
 * sends one Recall per cache, and turns stock changes into feed animations. Each request carries
 * the cache id and an incremented sequence, and a reply is applied only when both match the latest
 * values, so older replies are dropped.
 */
package dev.dalreto.feedmepackages.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.dalreto.feedmepackages.compat.sbw.SbwMaterials;
import dev.dalreto.feedmepackages.consumption.PalletService;
import dev.dalreto.feedmepackages.consumption.PalletUse;
import dev.dalreto.feedmepackages.domain.PalletFeedPose;
import dev.dalreto.feedmepackages.domain.PalletFluidFeedback;
import dev.dalreto.feedmepackages.domain.PalletMorph;
import dev.dalreto.feedmepackages.item.PocketPalletItem;
import dev.dalreto.feedmepackages.mixin.OptionalMixins;
import dev.dalreto.feedmepackages.network.PalletFluids;
import dev.dalreto.feedmepackages.network.PalletNetwork;
import dev.dalreto.feedmepackages.registry.FmpRegistries;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class PalletClient {
    /**
     * Seconds at which the current feed animation began, or -1 when none is running; feedPose
     * turns it into elapsed time.
     */
    private static double feedStarted = -1D;
    /**
     * Negative infinity makes handLowering's hold ratio infinite, so no use bump shows until a use
     * press records a time.
     */
    private static double handUseStarted = Double.NEGATIVE_INFINITY;
    /**
     * Stock version last turned into a cargo state; -1 marks a reset, so the next sync records
     * cargo without animating.
     */
    private static long stockVersion = -1L;
    private static long feedReceipts;
    private static boolean cargo;
    /**
     * Set when a feed arrived while the morph was not item-ready; sync replays animate once it is.
     */
    private static boolean queuedFeed;
    private static final PalletMorph morph = new PalletMorph();
    /**
     * Material last confirmed by the server; selected can run ahead of it after choose until the
     * reply arrives.
     */
    private static PalletMaterial confirmed = PalletMaterial.EMPTY;
    private static final PalletFluidFeedback fluidFeedback = new PalletFluidFeedback();
    private static double cogFrom;
    private static double cogSince;
    private static double cogDuration;
    private static PalletFeedPose interrupted;

    /**
     * Ticks plus the partial tick, divided by 20, give seconds; tick 100 with partial 0.5 gives
     * 5.025. Without a level the result is 0.
     */
    private static double time(float partial) { var level = Minecraft.getInstance().level; return level == null ? 0 : (level.getGameTime() + partial) / 20D; }

    /**
     * Stops the feed, cog and fluid animations and forgets cargo, then snaps the morph to the
     * confirmed material's fluid mode.
     */
    public static void resetMotion() {
        fluidFeedback.reset();
        cogDuration = cogSince = cogFrom = 0D; feedStarted = -1D;
        cargo = false; stockVersion = -1L; interrupted = null; queuedFeed = false;
        morph.snap(!confirmed.fluid().isEmpty());
    }

    public static PalletMorph.Pose modePose(float partial) { return morph.pose(time(partial)); }

    public static boolean hasCargo() {
        return cargo;
    }

    public static PalletFluidFeedback.Pose fluidPose(float partial) {
        return fluidFeedback.pose(time(partial));
    }

    public static float fluidJetRadius(float partial) {
        return (float) fluidFeedback.jetRadius(time(partial));
    }

    /**
     * Returns 0.15 times the largest of equip progress, a sine bump over the quarter second after
     * a use press, and a sine of swing progress. At 0.125 s after the press, hold is 0.5, the sine
     * is 1 and the result is the full 0.15; from 0.25 s on, the use term is 0.
     */
    public static float handLowering(float partial, float swing, float equip) {
        double hold = (time(partial) - handUseStarted) / 0.25D;
        double use = hold > 0 && hold < 1 ? Math.sin(Math.PI * hold) : 0;
        return 0.15F * (float) Math.max(Math.clamp(equip, 0, 1), Math.max(use, Math.sin(Math.PI * Math.clamp(swing, 0, 1))));
    }

    private static void cancelFluidFeedback() { fluidFeedback.cancel(time(0)); }

    // Steady backwards spin, plus one eased full turn after each turnCog call.
    public static float cogAngle(float partial) { return (float) (cogAt(time(partial)) % 360D); }

    /**
     * The steady spin is -40 degrees per second, offset by cogFrom, and a smoothstep t*t*(3-2t)
     * subtracts one full turn across cogDuration. With cogDuration 0, t stays 0; halfway through a
     * turn t is 0.5 and 180 degrees have been subtracted.
     */
    private static double cogAt(double now) {
        double t = cogDuration == 0 ? 0 : Math.clamp((now - cogSince) / cogDuration, 0D, 1D);
        return -40D * now + cogFrom - 360D * t * t * (3D - 2D * t);
    }

    /**
     * Folds the current angle, minus the steady spin, into cogFrom modulo 360 before t restarts at
     * 0, so the shown angle does not jump even when a turn is interrupted.
     */
    private static void turnCog(double duration) {
        double now = time(0);
        cogFrom = (cogAt(now) + 40D * now) % 360D;
        cogSince = now; cogDuration = duration;
    }

    public static long feedReceipts() { return feedReceipts; }

    public static PalletMaterial displayed() { return confirmed; }

    /**
     * Until the morph is itemReady the pose stays at -1 without cargo; after that, elapsed is the
     * seconds since feedStarted, or -1 if no feed started.
     */
    public static PalletFeedPose feedPose(float partial) {
        if (!modePose(partial).itemReady()) return PalletFeedPose.at(-1D, false);
        return PalletFeedPose.interrupted(interrupted, feedStarted < 0D ? -1D : time(partial) - feedStarted, cargo);
    }

    /**
     * Records the cargo state and the stock version it answers to, then starts a feed. Fluid mode
     * clears any feed, and a morph that is not item-ready queues the feed for sync. Otherwise the
     * current pose is saved as interrupted before feedStarted is overwritten, and the cog turns
     * for 0.35 s.
     */
    private static void animate(boolean next) {
        cargo = next; stockVersion = version();
        if (!confirmed.fluid().isEmpty()) { queuedFeed = false; feedStarted = -1D; interrupted = null; return; }
        if (!modePose(0).itemReady()) { queuedFeed = true; feedStarted = -1D; interrupted = null; return; }
        interrupted = feedPose(0); feedStarted = time(0); queuedFeed = false;
        turnCog(0.35D);
    }

    private PalletClient() {}
    private static PalletMaterial selected = PalletMaterial.EMPTY;
    private static PalletFluids.Stock fluids;
    private static long fluidVersion;
    private static UUID cache;
    private static int sequence;
    /**
     * A bump of either the material version or the fluid version changes this sum, so sync
     * recomputes cargo.
     */
    public static long version() { return ClientMaterials.version() + fluidVersion; }
    private static boolean spiral = true;
    /**
     * True once a Recall was sent or a selection chosen for the current cache, so sync asks the
     * server at most once per cache.
     */
    private static boolean recalled;

    public static void register() {
        PalletService.clientUse(PalletClient::use);
        PalletUse.clientSelection(() -> selected().item());
        // Each fluid stock update bumps fluidVersion, so version() changes.
        PalletFluids.receive(stock -> { fluids = stock; fluidVersion++; });
        if (ModList.get().isLoaded("superbwarfare") && OptionalMixins.sbwCompatible())
            SbwMaterials.clientSources(() -> ClientCompatibility.sbwSourcesAvailable() ? ClientMaterials.stacks() : List.of());
        PalletNetwork.receiveOnClient(message -> {
            if (Minecraft.getInstance().player == null) return;
            // Only the reply to the latest request for this cache is applied; a lower sequence
            // means a newer choose or Recall is still in flight.
            if (Objects.equals(cache, message.cache()) && sequence == message.sequence()) {
                selected = PalletMaterial.decode(message.encoded());
                // Both flags compare against the old confirmed value, so they must be read before
                // it is replaced.
                boolean changed = !confirmed.equals(selected);
                boolean modeChanged = confirmed.fluid().isEmpty() != selected.fluid().isEmpty();
                confirmed = selected;
                morph.target(!confirmed.fluid().isEmpty(), time(0));
                if (changed) {
                    cancelFluidFeedback();
                    // The new feed has cargo only when the new material is non-empty and has an
                    // amount above zero.
                    animate(!confirmed.isEmpty() && amount(confirmed) > 0);
                }
                // A switch between item and fluid mode also turns the cog for 0.3 s.
                if (modeChanged) turnCog(0.3D);
            }
        });
        PalletNetwork.receiveFeedOnClient(message -> {
            var mc = Minecraft.getInstance(); var choice = message.selection();
            // Feed results are ignored if they are for another cache, an older request, or a
            // material other than the current selection, or if they arrive while the pallet is not
            // held.
            if (mc.player == null || !PalletService.holding(mc.player) ||
                    !Objects.equals(cache, choice.cache()) ||
                    sequence != choice.sequence() || selected.isEmpty() ||
                    !selected.encoded().equals(choice.encoded())) return;
            feedReceipts++; animate(message.hasNext());
            if (!confirmed.fluid().isEmpty() && confirmed.equals(selected)) {
                fluidFeedback.success(time(0)); turnCog(0.24D);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            sync();
            if (Minecraft.getInstance().player != null) PalletUse.tick(Minecraft.getInstance().player);
        });
        // The fluidVersion bump makes the next version() differ from any recorded stockVersion.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            if (event.getPlayer() != null) PalletUse.forget(event.getPlayer());
            cache = null; selected = confirmed = PalletMaterial.EMPTY;
            sequence = 0; recalled = false; fluids = null; fluidVersion++;
            handUseStarted = Double.NEGATIVE_INFINITY; resetMotion();
        });
        NeoForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered event) -> {
            var mc = Minecraft.getInstance();
            // Records the press time for handLowering, but only for a main-hand use with no screen
            // open while the pallet is held.
            if (!event.isCanceled() && event.isUseItem() && event.getHand() == InteractionHand.MAIN_HAND &&
                    mc.screen == null && mc.player != null && PalletService.holding(mc.player)) handUseStarted = time(0);
        });
        // Mouse presses that open reports as handled are cancelled so they do not reach the game;
        // key presses only run open.
        NeoForge.EVENT_BUS.addListener((InputEvent.MouseButton.Pre event) -> { if (event.getAction() == GLFW.GLFW_PRESS && open(InputConstants.Type.MOUSE.getOrCreate(event.getButton()))) event.setCanceled(true); });
        NeoForge.EVENT_BUS.addListener((InputEvent.Key event) -> { if (event.getAction() == GLFW.GLFW_PRESS) open(InputConstants.getKey(event.getKey(), event.getScanCode())); });
        NeoForge.EVENT_BUS.addListener((ItemTooltipEvent event) -> {
            var stack = event.getItemStack();
            if (stack.is(FmpRegistries.PERSONAL_PENDANT.get()) ||
                    stack.is(FmpRegistries.PRIVATE_LINK.get()) ||
                    stack.is(FmpRegistries.INCOMPLETE_PRIVATE_LINK.get()))
                event.getToolTip().add(Component.translatable("tooltip.create_feed_me_packages.legacy_retired"));
            if (stack.getItem() instanceof PocketPalletItem) event.getToolTip().add(Component.translatable("item.create_feed_me_packages.pocket_pallet.tip",
                    ClientBootstrap.PALLET_SELECT.getTranslatedKeyMessage(), Minecraft.getInstance().options.keyUse.getTranslatedKeyMessage()));
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
            var mc = Minecraft.getInstance(); sync();
            if (mc.player == null || !PalletService.holding(mc.player) || selected.isEmpty()) return;
            var g = event.getGuiGraphics();
            // Places the selection right of centre but at least 96 pixels from the right edge.
            // With a GUI 320 wide, 256 and 224 give x = 224, which leaves 74 pixels for the name.
            int x = Math.min(g.guiWidth() / 2 + 96, g.guiWidth() - 96), y = g.guiHeight() - 22;
            selected.render(g, x, y);
            g.drawString(mc.font, mc.font.plainSubstrByWidth(selected.getHoverName().getString(), g.guiWidth() - x - 22), x + 19, y + 5, 0xFFEEEEEE, true);
        });
    }

    /**
     * Acts only on a press of the pallet select key in game, with no screen or overlay open and
     * the pallet held. It returns true even when access is denied, so the mouse handler still
     * cancels that press.
     */
    private static boolean open(InputConstants.Key key) {
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null ||
                mc.getOverlay() != null || !PalletService.holding(mc.player) ||
                !ClientBootstrap.PALLET_SELECT.isActiveAndMatches(key)) return false;
        sync();
        if (ClientMaterials.active()) mc.setScreen(new PalletScreen(spiral));
        else mc.player.displayClientMessage(Component.translatable("message.create_feed_me_packages.pallet.no_access"), true);
        // The key is released so the press is neither left held nor queued as a click.
        releaseKey(key); return true;
    }

    /**
     * Clears the key's pressed state, then for each mapping bound to it drops the down flag and
     * drains every pending click.
     */
    static void releaseKey(InputConstants.Key key) {
        KeyMapping.set(key, false);
        for (var mapping : Minecraft.getInstance().options.keyMappings) {
            if (!mapping.getKey().equals(key)) continue;
            mapping.setDown(false); while (mapping.consumeClick());
        }
    }

    public static void sync() {
        var next = ClientMaterials.cacheId();
        // A new cache id invalidates the selection, the confirmation and the one-time Recall.
        if (!Objects.equals(cache, next)) { cache = next; selected = confirmed = PalletMaterial.EMPTY; recalled = false; resetMotion(); }
        var player = Minecraft.getInstance().player;
        if (player == null || !PalletService.holding(player)) handUseStarted = Double.NEGATIVE_INFINITY;
        // While there is no player, the pallet is not held or materials are inactive, motion is
        // reset on every call, which keeps stockVersion at -1.
        if (player == null || !PalletService.holding(player) || !ClientMaterials.active()) { resetMotion(); return; }
        if (!recalled && cache != null) {
            recalled = true;
            PacketDistributor.sendToServer(new PalletNetwork.Recall(++sequence, cache));
        }
        if (stockVersion != version()) {
            // There is cargo while the confirmed material is among the candidates or is being
            // eaten or drunk from the main hand.
            boolean nextCargo = !confirmed.isEmpty() && (candidates().contains(confirmed) || usingCargo(player, confirmed.item()));
            // Only a change from no cargo to cargo animates, and never on the first check after a
            // reset.
            if (!cargo && nextCargo && stockVersion >= 0L) animate(nextCargo);
            cargo = nextCargo; stockVersion = version();
        }
        if (queuedFeed && modePose(0).itemReady()) animate(cargo);
    }

    public static UUID cache() { sync(); return cache; }
    public static PalletMaterial selected() { sync(); return selected; }
    public static boolean selected(PalletMaterial material) { return selected().equals(material); }
    /**
     * Lists supported item stacks first, then fluid templates as materials prefixed with fluid:,
     * taking fluid stock only when its cache matches the current one; the result is an
     * unmodifiable copy.
     */
    public static List<PalletMaterial> candidates() {
        var all = new ArrayList<PalletMaterial>();
        ClientMaterials.stacks().stream().filter(PalletUse::supported).map(PalletMaterial::of).forEach(all::add);
        if (fluids != null && Objects.equals(fluids.cache(), ClientMaterials.cacheId()))
            fluids.templates().forEach(key -> all.add(PalletMaterial.decode("fluid:" + key)));
        return List.copyOf(all);
    }

    static boolean usingCargo(LocalPlayer player, ItemStack cargo) {
        if (player == null || !player.isUsingItem() || player.getUsedItemHand() != InteractionHand.MAIN_HAND) return false;
        var used = player.getUseItem();
        var animation = used.getUseAnimation();
        return (animation == UseAnim.EAT || animation == UseAnim.DRINK) && ItemStack.isSameItemSameComponents(used, cargo);
    }

    /**
     * For a fluid, the 6-character fluid: prefix is stripped and the template's index picks the
     * amount; stale or unknown fluids give 0. For an item, the counts of every stack with the same
     * item and components are summed.
     */
    public static long amount(PalletMaterial material) {
        if (!material.fluid().isEmpty()) {
            if (fluids == null || !Objects.equals(fluids.cache(), ClientMaterials.cacheId())) return 0;
            int index = fluids.templates().indexOf(material.encoded().substring(6));
            return index < 0 ? 0 : fluids.amounts().get(index);
        }
        return ClientMaterials.stacks().stream().filter(s -> ItemStack.isSameItemSameComponents(s, material.item()))
                .mapToLong(ItemStack::getCount).sum();
    }

    /**
     * Does nothing without a cache, a player, active materials or a non-empty material. It sets
     * recalled so sync sends no Recall, which would bump the sequence past this selection's reply.
     */
    public static void choose(PalletMaterial material) {
        sync(); var mc = Minecraft.getInstance();
        if (cache == null || mc.player == null || !ClientMaterials.active() || material.isEmpty()) return;
        if (!selected.equals(material)) cancelFluidFeedback();
        selected = material; recalled = true;
        PacketDistributor.sendToServer(new PalletNetwork.Selection(++sequence, cache, selected.encoded()));
    }

    public static void mode(boolean value) {
        spiral = value;
    }

    /**
     * Fails unless the selection is still among the candidates. A fluid consumes the click without
     * a block action. An item runs its own useOn with the same hit, using the selected stack in
     * place of the pallet, and any result that does not consume the action becomes FAIL.
     */
    private static InteractionResult use(UseOnContext context) {
        sync();
        if (!ClientMaterials.active() || selected.isEmpty() || candidates().stream().noneMatch(PalletClient::selected)) return InteractionResult.FAIL;
        if (!selected.fluid().isEmpty()) return InteractionResult.CONSUME;
        var material = selected.item();
        var hit = new BlockHitResult(context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), context.isInside());
        var result = material.useOn(new UseOnContext(context.getLevel(), context.getPlayer(), context.getHand(), material, hit));
        return result.consumesAction() ? result : InteractionResult.FAIL;
    }
}
