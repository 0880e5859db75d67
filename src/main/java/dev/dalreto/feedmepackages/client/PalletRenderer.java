/*
 * Draws the pocket pallet item, either as one model or as an animated set of part models. Static
 * handlers on the client mod bus register every part model before baking. They also attach one
 * lazily created renderer plus a main-hand transform to the item, and reset PalletClient motion
 * after each bake. renderByItem draws the single "whole" model, or "fallback" if "whole" is
 * missing, in every view except the local player's own main-hand first-person view. In that view
 * it reads one partial tick and samples every pose from PalletClient with it. Sliding parts are
 * then drawn through clippedPart/clippedQuad, so geometry beyond a fixed z plane is cut off even
 * while the part moves.
 */
package dev.dalreto.feedmepackages.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.dalreto.feedmepackages.consumption.PalletService;
import dev.dalreto.feedmepackages.domain.PalletUsePose;
import dev.dalreto.feedmepackages.registry.FmpRegistries;

import java.util.List;

import net.createmod.catnip.platform.NeoForgeCatnipServices;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.fluids.FluidStack;

@EventBusSubscriber(modid = "create_feed_me_packages", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PalletRenderer extends BlockEntityWithoutLevelRenderer {
    /** Local-player part models registered as clipped render passes. */
    private static final List<String> PARTS = List.of("create_body_fixed", "create_cog",
            "feed_socket_fixed", "rails_fixed", "head_fixed", "tray_slide", "jaw_left", "jaw_right",
            "outlet_gate", "fluid_pipe", "fluid_head", "nozzle_collar", "nozzle_middle", "nozzle_tip");
    /**
     * Shared renderer, built on the first getCustomRenderer call, because the constructor reads
     * the block-entity dispatcher and entity models from the running client.
     */
    private static PalletRenderer instance;

    private PalletRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /** Return a stable standalone resource for one pallet render part. */
    public static ModelResourceLocation modelId(String name) {
        // Example: modelId("jaw_left") names the standalone model
        // create_feed_me_packages:item/pocket_pallet/jaw_left.
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath(
                "create_feed_me_packages", "item/pocket_pallet/" + name));
    }

    /** Register every render-part model before model baking. */
    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        // "whole" and "fallback" sit outside PARTS because renderByItem checks them first and
        // draws them on their own.
        event.register(modelId("whole"));
        event.register(modelId("fallback"));
        event.register(modelId("fixed"));
        PARTS.forEach(name -> event.register(modelId(name)));
    }

    /** Attach the shared renderer and local-only held-item transform. */
    @SubscribeEvent
    public static void extensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public boolean applyForgeHandTransform(PoseStack pose, LocalPlayer player, HumanoidArm arm,
                    ItemStack stack, float partial, float equip, float swing) {
                // Only the main arm holding a pocket pallet gets this transform; returning false
                // leaves the default hand transform in place, so an offhand pallet keeps it.
                if (arm != player.getMainArm() || !player.getMainHandItem().is(FmpRegistries.POCKET_PALLET.get())) {
                    return false;
                }
                // The x offset is mirrored per arm, and the y offset drops further by
                // PalletClient.handLowering for the current partial tick, swing and equip
                // progress; returning true applies this in place of the default transform.
                pose.translate(arm == HumanoidArm.RIGHT ? 0.56f : -0.56f,
                        -0.52f - PalletClient.handLowering(partial, swing, equip), -0.72f);
                return true;
            }

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (instance == null) {
                    instance = new PalletRenderer();
                }
                return instance;
            }
        }, FmpRegistries.POCKET_PALLET.get());
    }

    /** Return cosmetic animation to rest after every resource reload. */
    @SubscribeEvent
    public static void reloaded(ModelEvent.BakingCompleted event) {
        // Baking replaces every model, so part animation restarts from rest instead of keeping
        // poses sampled against the old models.
        PalletClient.resetMotion();
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        var mc = Minecraft.getInstance();
        var models = mc.getModelManager();
        var whole = models.getModel(modelId("whole"));
        var missing = models.getMissingModel();
        // The model manager hands back its missing model for an unbaked id, so an identity check
        // is enough to detect that "whole" failed to load.
        if (whole == missing) {
            draw(models.getModel(modelId("fallback")), stack, pose, buffers, light, overlay);
            return;
        }

        var player = mc.player;
        // The hand context has to match the main arm: a right-handed player needs
        // FIRST_PERSON_RIGHT_HAND, and a left-handed player needs the left context, where both
        // sides are false. Third person, GUI and offhand views all fall to the whole model.
        boolean local = context.firstPerson() && player != null && PalletService.holding(player)
                && (context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND)
                == (player.getMainArm() == HumanoidArm.RIGHT);
        // If even one part is missing, a half-built assembly is never shown; the whole model is
        // drawn instead.
        if (!local || PARTS.stream().anyMatch(name -> models.getModel(modelId(name)) == missing)) {
            draw(whole, stack, pose, buffers, light, overlay);
            return;
        }

        // One partial tick is read so that every pose below comes from the same moment.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        var mode = PalletClient.modePose(partial);
        var motion = PalletClient.feedPose(partial);
        var fluidMotion = PalletClient.fluidPose(partial);

        draw(models.getModel(modelId("create_body_fixed")), stack, pose, buffers, light, overlay);
        draw(models.getModel(modelId("feed_socket_fixed")), stack, pose, buffers, light, overlay);
        pose.pushPose();
        // The cog turns about a pivot at (8, 9, 4) pixels: translate to the pivot, rotate about Z,
        // translate back. Push/pop keeps the rotation off every later part.
        pose.translate(0.5, 0.5625, 0.25);
        pose.mulPose(Axis.ZP.rotationDegrees(PalletClient.cogAngle(partial)));
        pose.translate(-0.5, -0.5625, -0.25);
        draw(models.getModel(modelId("create_cog")), stack, pose, buffers, light, overlay);
        pose.popPose();
        if (mode.itemVisible()) {
            // Item parts slide along z by itemOffset pixels and are cut at 2.8 px for rails and
            // tray and 1 px for the others. The jaws also move apart in x by opposite signs of
            // motion.jaws().
            clippedPart("rails_fixed", 0, mode.itemOffset(), 2.8, stack, pose, buffers, light, overlay, false);
            clippedPart("head_fixed", 0, mode.itemOffset(), 1, stack, pose, buffers, light, overlay, false);
            clippedPart("jaw_left", -motion.jaws(), mode.itemOffset(), 1, stack, pose, buffers, light, overlay, false);
            clippedPart("jaw_right", motion.jaws(), mode.itemOffset(), 1, stack, pose, buffers, light, overlay, false);
        }
        if (mode.trayVisible()) {
            clippedPart("tray_slide", 0, motion.tray(), 2.8, stack, pose, buffers, light, overlay, false);
        }
        // The gate is drawn into PalletClipBuffers with 0.175F, and the wrapper is closed by
        // try-with-resources once the gate is done. It hinges at (8, 10.7, 1.1) pixels, following
        // motion.gate() when the item is ready and mode.gate() otherwise.
        try (var clipped = new PalletClipBuffers(buffers, pose, 0.175F)) {
            pose.pushPose();
            pose.translate(0.5, 10.7 / 16.0, 1.1 / 16.0);
            pose.mulPose(Axis.XP.rotationDegrees((float) (mode.itemReady() ? motion.gate() : mode.gate())));
            pose.translate(-0.5, -10.7 / 16.0, -1.1 / 16.0);
            draw(models.getModel(modelId("outlet_gate")), stack, pose, clipped, light, overlay);
            pose.popPose();
        }
        var cargo = PalletClient.displayed();
        if (mode.fluidVisible()) {
            // window=true makes head and pipe use a cutout no-cull atlas type in place of their
            // model render types.
            clippedPart("fluid_head", 0, mode.fluidOffset(), 1, stack, pose, buffers, light, overlay, true);
            clippedPart("fluid_pipe", 0, mode.fluidOffset(), 1, stack, pose, buffers, light, overlay, true);
            clippedPart("nozzle_collar", 0, mode.fluidOffset(), 1, stack, pose, buffers, light, overlay, false);
            clippedPart("nozzle_middle", 0, mode.fluidOffset() + fluidMotion.middle(), 1, stack, pose, buffers,
                    light, overlay, false);
            // The tip sits 2 px further back than the fluid offset, plus its own motion.
            clippedPart("nozzle_tip", 0, mode.fluidOffset() + fluidMotion.tip() - 2, 1, stack, pose, buffers,
                    light, overlay, false);
            if (PalletClient.hasCargo() && !cargo.fluid().isEmpty()) {
                // Fluid cargo inside the pipe, clipped at the socket plane.
                pose.pushPose();
                // The boxes shift by fluidOffset while the plane passed is (1 - offset)/16, so the
                // cut always lands at 1 px after the shift. Example: offset -4 gives a raw plane
                // of 5/16, and a raw z of 0.96 px ends at -3.04 px.
                pose.translate(0, 0, mode.fluidOffset() / 16.0);
                fluidBoxes(cargo.fluid(), FLUID_REGIONS, (float) ((1 - mode.fluidOffset()) / 16),
                        pose, buffers, light, overlay);
                pose.popPose();
            }
            float radius = PalletClient.fluidJetRadius(partial);
            // The jet is only drawn when its radius is positive, the cargo is a fluid and the mode
            // transition has finished (progress exactly 1).
            if (radius > 0 && !cargo.fluid().isEmpty() && mode.progress() == 1) {
                // Fluid jet out of the nozzle tip.
                pose.pushPose();
                // Rotating +90° about X turns the box's y range of -1.2..0 into a 1.2-block run
                // toward negative z, starting at the tip (-17.7 px plus tip motion).
                pose.translate(0.5, 0.55, (-17.7 + fluidMotion.tip()) / 16.0);
                pose.mulPose(Axis.XP.rotationDegrees(90));
                NeoForgeCatnipServices.FLUID_RENDERER.renderFluidBox(cargo.fluid(),
                        -radius, -1.2f, -radius, radius, 0, radius,
                        buffers, pose, light, true, true);
                pose.popPose();
            }
        }
        // Item cargo is shown only when the item mode is ready, the feed animation shows cargo or
        // the player is using it, and the cargo is a non-empty item rather than a fluid.
        if (mode.itemReady() && (motion.cargo() || PalletClient.usingCargo(player, cargo.item()))
                && !cargo.isEmpty() && cargo.fluid().isEmpty()) {
            PalletUsePose use = usePose(player, cargo.item(), partial);
            try (var clipped = new PalletClipBuffers(buffers, pose, 0.175F)) {
                pose.pushPose();
                // The use pose's lift (in pixels) is added to a base height of 8.9 px, and the
                // item is scaled to 3/16 (0.1875).
                pose.translate(0.5, (8.9 + use.lift()) / 16.0, motion.cargoZ() / 16.0);
                pose.mulPose(Axis.YP.rotationDegrees((float) use.turn()));
                pose.scale(0.1875F, 0.1875F, 0.1875F);
                mc.getItemRenderer().renderStatic(cargo.item(), ItemDisplayContext.NONE, light, overlay,
                        pose, clipped, mc.level, 0);
                pose.popPose();
            }
        }
    }

    /** Rest pose unless the player is currently using the cargo item. */
    private static PalletUsePose usePose(LocalPlayer player, ItemStack cargo, float partial) {
        if (!PalletClient.usingCargo(player, cargo)) {
            return PalletUsePose.REST;
        }
        // Adding the partial tick to the use ticks keeps the eating pose smooth between ticks.
        return PalletUsePose.at(player.getTicksUsingItem() + partial);
    }

    /** Fluid-filled boxes in model pixels: min x, y, z then max x, y, z. */
    private static final double[][] FLUID_REGIONS = {
        {7.26, 8.06, -10.46, 8.74, 9.47, -7.04},
        {7.26, 8.06, -6.96, 8.74, 9.47, -3.04},
        {7.26, 8.06, -2.96, 8.74, 9.47, 0.96},
        {6.8, 7.6, -13.3, 9.2, 10, -10.95},
    };
    /**
     * Corner indices into each box's points array: 0–3 are on the min-z side and 4–7 on the max-z
     * side. The six rows are ordered to match NORMALS.
     */
    private static final int[][] FACES = {
        {0, 3, 2, 1}, {4, 5, 6, 7}, {0, 4, 7, 3},
        {1, 2, 6, 5}, {0, 1, 5, 4}, {3, 7, 6, 2},
    };
    private static final Direction[] NORMALS = {
        Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP,
    };

    /**
     * Turns each pixel box into six atlas-textured quads in block units and feeds every face
     * through clippedQuad against the plane. A fluid with no still texture draws nothing. Block
     * light is raised to the fluid's own light level, while sky light is kept.
     */
    private static void fluidBoxes(FluidStack fluid, double[][] boxes, float plane, PoseStack pose,
                                   MultiBufferSource buffers, int light, int overlay) {
        var extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
        ResourceLocation texture = extensions.getStillTexture(fluid);
        if (texture == null) {
            return;
        }
        var atlas = InventoryMenu.BLOCK_ATLAS;
        var sprite = Minecraft.getInstance().getTextureAtlas(atlas).apply(texture);
        var consumer = buffers.getBuffer(RenderType.entityTranslucent(atlas));
        int tint = extensions.getTintColor(fluid);
        int lit = LightTexture.pack(
                Math.max(LightTexture.block(light), fluid.getFluidType().getLightLevel(fluid)),
                LightTexture.sky(light));
        for (var box : boxes) {
            double[][] points = {
                {box[0], box[1], box[2]}, {box[3], box[1], box[2]}, {box[3], box[4], box[2]}, {box[0], box[4], box[2]},
                {box[0], box[1], box[5]}, {box[3], box[1], box[5]}, {box[3], box[4], box[5]}, {box[0], box[4], box[5]},
            };
            for (int face = 0; face < 6; face++) {
                // Each vertex takes 8 ints: position x, y, z as float bits, then colour -1 (opaque
                // white), then u and v; the last two stay zero.
                int[] data = new int[32];
                for (int v = 0; v < 4; v++) {
                    var point = points[FACES[face][v]];
                    int offset = v * 8;
                    for (int axis = 0; axis < 3; axis++) {
                        data[offset + axis] = Float.floatToRawIntBits((float) (point[axis] / 16));
                    }
                    data[offset + 3] = -1;
                    // U0 goes to vertices 0 and 3 and V1 to vertices 0 and 1, so the whole sprite
                    // is stretched over each face whatever the box size.
                    data[offset + 4] = Float.floatToRawIntBits(v == 0 || v == 3 ? sprite.getU0() : sprite.getU1());
                    data[offset + 5] = Float.floatToRawIntBits(v < 2 ? sprite.getV1() : sprite.getV0());
                }
                var quad = new net.minecraft.client.renderer.block.model.BakedQuad(
                        data, -1, NORMALS[face], sprite, true);
                // The fluid tint travels as a separate ARGB int and is applied in emit, not stored
                // in the vertices.
                clippedQuad(quad, plane, pose, consumer, lit, overlay, tint);
            }
        }
    }

    /** Render one part shifted by x/z, clipped at the given plane. */
    private static void clippedPart(String name, double x, double z, double plane, ItemStack stack,
                                    PoseStack pose, MultiBufferSource buffers, int light, int overlay,
                                    boolean window) {
        pose.pushPose();
        pose.translate(x / 16.0, 0, z / 16.0);
        var model = Minecraft.getInstance().getModelManager().getModel(modelId(name));
        for (var pass : model.getRenderPasses(stack, true)) {
            for (var type : pass.getRenderTypes(stack, true)) {
                var render = window ? RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS) : type;
                var consumer = ItemRenderer.getFoilBufferDirect(buffers, render, true, stack.hasFoil());
                // The random source is reset to 42 before every side is queried, so any
                // random-dependent quads come out the same each frame. Faces 0–5 are the six
                // directions and 6 (null) gives the quads that are not culled.
                RandomSource random = RandomSource.create(42L);
                for (int face = 0; face <= 6; face++) {
                    random.setSeed(42L);
                    var side = face == 6 ? null : Direction.values()[face];
                    for (var quad : pass.getQuads(null, side, random)) {
                        // The plane moves by -z so it stays fixed in pose space while the part
                        // slides. Example: plane 1 and z -5 give a raw plane of 6/16, which lands
                        // at 1/16 after the translate.
                        clippedQuad(quad, (float)((plane - z) / 16.0), pose, consumer, light, overlay, -1);
                    }
                }
            }
        }
        pose.popPose();
    }

    private static void clippedQuad(net.minecraft.client.renderer.block.model.BakedQuad quad,
                                    float plane, PoseStack pose, VertexConsumer consumer,
                                    int light, int overlay, int tint) {
        int[] data = quad.getVertices();
        int inside = 0;
        // Index 2 of each 8-int vertex is z, so this loop counts how many corners lie at or below
        // the plane.
        for (int i = 2; i < data.length; i += 8) {
            if (Float.intBitsToFloat(data[i]) <= plane) {
                inside++;
            }
        }
        // No corner inside means the quad is dropped; all four inside means it is emitted
        // unchanged without clipping.
        if (inside == 0) {
            return;
        }
        if (inside == 4) {
            emit(quad, pose, consumer, light, overlay, tint);
            return;
        }
        // The clipped polygon from PalletClipping is treated as a list of whole vertices, and
        // fewer than three of them cannot form a face.
        var clipped = PalletClipping.clip(data, plane);
        if (clipped.size() < 3) {
            return;
        }
        // Four vertices fit one quad. Any other count is fanned from vertex 0 into triangles whose
        // fourth vertex repeats the third; five vertices give three triangles.
        if (clipped.size() == 4) {
            emit(clippedFace(quad, clipped.get(0), clipped.get(1), clipped.get(2), clipped.get(3)),
                    pose, consumer, light, overlay, tint);
        } else {
            for (int i = 1; i < clipped.size() - 1; i++) {
                emit(clippedFace(quad, clipped.get(0), clipped.get(i),
                        clipped.get(i + 1), clipped.get(i + 1)), pose, consumer, light, overlay, tint);
            }
        }
    }

    private static net.minecraft.client.renderer.block.model.BakedQuad clippedFace(
            net.minecraft.client.renderer.block.model.BakedQuad source, int[]... vertices) {
        // Copies 8 ints per vertex and keeps the source tint index, direction, sprite, shading and
        // ambient occlusion.
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(vertices[i], 0, data, i * 8, 8);
        }
        return new net.minecraft.client.renderer.block.model.BakedQuad(
                data, source.getTintIndex(), source.getDirection(), source.getSprite(),
                source.isShade(), source.hasAmbientOcclusion());
    }

    private static void emit(net.minecraft.client.renderer.block.model.BakedQuad quad, PoseStack pose,
                             VertexConsumer consumer, int light, int overlay, int tint) {
        // The ARGB tint is unpacked into 0–1 channels: -1 gives 1.0 for each, and alpha comes from
        // the top byte.
        consumer.putBulkData(pose.last(), quad,
                ((tint >> 16) & 0xFF) / 255f, ((tint >> 8) & 0xFF) / 255f, (tint & 0xFF) / 255f,
                ((tint >>> 24) & 0xFF) / 255f, light, overlay, true);
    }

    private static void draw(BakedModel model, ItemStack stack, PoseStack pose, MultiBufferSource buffers,
                             int light, int overlay) {
        // Every render pass is drawn with each of its render types, foil included, and nothing is
        // clipped.
        for (BakedModel pass : model.getRenderPasses(stack, true)) {
            for (var type : pass.getRenderTypes(stack, true)) {
                Minecraft.getInstance().getItemRenderer().renderModelLists(pass, stack, light, overlay, pose,
                        ItemRenderer.getFoilBufferDirect(buffers, type, true, stack.hasFoil()));
            }
        }
    }

}
