/*
 * Receives client requests to fill a Sophisticated crafting grid from a recipe, then runs them
 * through `SophisticatedMaterials`. Each request is rejected as `STALE` unless it is on the server
 * thread, the feature and viewer are enabled, the player is within a per-player rate budget, and
 * the recipe id resolves to a crafting recipe. After a successful transfer, a non-zero action also
 * clicks the crafting output slot for the player. The payload codec and the compact record
 * constructor bound every field before a request is built.
 */
package dev.dalreto.feedmepackages.compat.sophisticated;

import dev.dalreto.feedmepackages.network.TransferOrigin;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/** Validated server entry points for Sophisticated's native 3x3 transfer. */
public final class SophisticatedTransfer {
  /**
   * Each budget holds the window's start tick and the request count so far. Weak keys let an entry
   * go once the player object is no longer referenced.
   */
  private static final Map<ServerPlayer, long[]> BUDGETS = new WeakHashMap<>();

  private SophisticatedTransfer() {}

  public static void register(RegisterPayloadHandlersEvent event) {
    // The handler ignores payloads whose sender is not a server player.
    event.registrar("sophisticated-native-2")
        .playToServer(
            Request.TYPE,
            Request.CODEC,
            (request, context) -> {
              if (context.player() instanceof ServerPlayer player) accept(player, request);
            });
  }

  public static boolean accept(ServerPlayer player, Request request) {
    return apply(player, request) == SophisticatedMaterials.Transfer.Result.OK;
  }

  public static SophisticatedMaterials.Transfer.Result apply(ServerPlayer player, Request request) {
    if (!player.getServer().isSameThread()
        || !SophisticatedAccess.enabled()
        || !request.viewer.enabled()) return SophisticatedMaterials.Transfer.Result.STALE;
    // At most 16 requests per player within a 20-tick window.
    long tick = player.serverLevel().getGameTime();
    var budget = BUDGETS.computeIfAbsent(player, ignored -> new long[] {tick, 0});
    // The window restarts after 20 ticks, or if game time went backwards. For example, with a
    // start at tick 100, the 17th request at tick 119 is refused, and a request at tick 120 starts
    // a new count.
    if (tick < budget[0] || tick - budget[0] >= 20) {
      budget[0] = tick;
      budget[1] = 0;
    }
    // The count rises before any other check, so refused and malformed requests also use up
    // budget.
    if (++budget[1] > 16) return SophisticatedMaterials.Transfer.Result.STALE;
    var recipe = player.serverLevel().getRecipeManager().byKey(request.recipe).orElse(null);
    if (recipe == null || !(recipe.value() instanceof CraftingRecipe)) {
      return SophisticatedMaterials.Transfer.Result.STALE;
    }
    var transfer =
        SophisticatedMaterials.prepare(
            player,
            request.menu,
            request.upgrade,
            request.cache,
            (RecipeHolder<CraftingRecipe>) recipe,
            request.maximum);
    if (transfer == null) return SophisticatedMaterials.Transfer.Result.STALE;
    var current = SophisticatedAccess.resolve(player);
    // The output slot is resolved before `execute`, and a missing slot refuses a clicking request
    // before anything is moved.
    var output = request.action == 0 ? null : current.output();
    if (request.action != 0 && output == null) {
      return SophisticatedMaterials.Transfer.Result.STALE;
    }
    transfer.execute();
    if (transfer.result() == SophisticatedMaterials.Transfer.Result.OK
        && request.action != 0
        && current.current()) {
      // Action 1 picks the result up onto the cursor and action 2 shift-clicks it. The click only
      // happens after an `OK` result while the context is still current.
      current.menu().clicked(
          output.index,
          0,
          request.action == 1
              ? ClickType.PICKUP
              : ClickType.QUICK_MOVE,
          player);
      current.menu().broadcastChanges();
    }
    return transfer.result();
  }

  public record Request(
      int menu,
      int upgrade,
      UUID cache,
      ResourceLocation recipe,
      boolean maximum,
      TransferOrigin.Viewer viewer,
      int action) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<Request> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(
                "create_feed_me_packages", "sophisticated_crafting"));
    public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
        StreamCodec.of(
            (b, r) -> {
              b.writeVarInt(r.menu);
              b.writeVarInt(r.upgrade);
              b.writeUUID(r.cache);
              b.writeUtf(r.recipe.toString(), 256);
              b.writeBoolean(r.maximum);
              b.writeByte(r.viewer.ordinal());
              b.writeByte(r.action);
            },
            b -> {
              // Oversized buffers are rejected before any field is parsed.
              if (b.readableBytes() > 1056)
                throw new IllegalArgumentException("Oversized crafting request");
              int menu = b.readVarInt(), upgrade = b.readVarInt();
              var cache = b.readUUID();
              var recipe = ResourceLocation.parse(b.readUtf(256));
              int maximum = b.readUnsignedByte(),
                  viewer = b.readUnsignedByte(),
                  action = b.readUnsignedByte();
              // The maximum flag must be 0 or 1, the viewer index must fall between 1 and the last
              // enum index, and no trailing bytes may remain. This mirrors the writer's field
              // order.
              if (maximum > 1
                  || viewer < 1
                  || viewer >= TransferOrigin.Viewer.values().length
                  || b.isReadable()) throw new IllegalArgumentException("Malformed crafting request");
              return new Request(
                  menu, upgrade, cache, recipe, maximum == 1, TransferOrigin.Viewer.values()[viewer], action);
            });

    public Request(
        int menu,
        int upgrade,
        UUID cache,
        ResourceLocation recipe,
        boolean maximum,
        TransferOrigin.Viewer viewer) {
      // Requests built with this constructor use action 0, which fills the grid without clicking
      // the output.
      this(menu, upgrade, cache, recipe, maximum, viewer, 0);
    }

    public Request {
      Objects.requireNonNull(cache);
      Objects.requireNonNull(recipe);
      Objects.requireNonNull(viewer);
      // The action must be 0 to 2, and only the EMI viewer may use a non-zero action. Decoded
      // packets also pass through this check.
      if (menu < 0
          || upgrade < 0
          || upgrade > 512
          || viewer == TransferOrigin.Viewer.UNKNOWN
          || action < 0
          || action > 2
          || (viewer != TransferOrigin.Viewer.EMI && action != 0))
        throw new IllegalArgumentException("Invalid crafting request");
    }

    @Override
    public CustomPacketPayload.Type<Request> type() {
      return TYPE;
    }
  }
}
