// Stand-in for Minecraft's Level (not served here): a dimension with its blocks, block entities, entities,
// game time and recipes, NeoForge's block snapshot capture and block capabilities, and a record of the sounds
// played (nothing is heard).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public class Level implements LevelAccessor {
    public static final ResourceKey<Registry<Level>> DIMENSION_REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("overworld"));
    /** The overworld's build height. */
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    public final boolean isClientSide;
    /** NeoForge: while true, every setBlock first records what it replaces. */
    public boolean captureBlockSnapshots;
    public ArrayList<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();
    /** NeoForge: true while snapshots are put back, so the restores are not captured again. */
    public boolean restoringBlockSnapshots;

    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<BlockCapability<?, ?>, Map<BlockPos, Function<?, ?>>> capabilities = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();
    private final List<PlayedSound> sounds = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private RecipeManager recipeManager = new RecipeManager();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    public MinecraftServer getServer() { return null; }
    /**
     * Always the empty registry access, whereas Minecraft hands out the level's loaded registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public long getGameTime() { return gameTime; }
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.VANILLA; }
    public WorldBorder getWorldBorder() { return worldBorder; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    /** The client gets the server's recipes when it joins; the host hands them over here. */
    public void setRecipeManager(RecipeManager recipes) { recipeManager = recipes; }

    /**
     * Always adds the entity and returns true with no join event, unlike NeoForge's server level,
     * which posts EntityJoinLevelEvent and may refuse the entity.
     */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** A copy, so entities may leave while the caller walks it. */
    public List<Entity> entities() { return List.copyOf(entities); }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** One game tick: time moves on and the removed entities leave. */
    public void tick() {
        gameTime++;
        for (Entity entity : entities()) if (entity.isRemoved()) removeEntity(entity);
    }

    // Blocks

    private boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < MIN_Y || pos.getY() >= MAX_Y; }

    /** Chunks are loaded unless the host unloaded them. */
    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) unloadedChunks.remove(chunkKey(chunkX, chunkZ));
        else unloadedChunks.add(chunkKey(chunkX, chunkZ));
    }

    private static long chunkKey(int chunkX, int chunkZ) { return (long) chunkX & 0xFFFFFFFFL | ((long) chunkZ & 0xFFFFFFFFL) << 32; }

    /** Inside the build height and in a loaded chunk. */
    public boolean hasChunkAt(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && !unloadedChunks.contains(chunkKey(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }

    /** Vanilla lets anyone interact anywhere; the server level adds its own limits. */
    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air, where Minecraft gives void air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Sets the state; a different block drops the old block entity. With capture on (server only) the
     * replaced block is recorded first, and the record is dropped again when nothing changed.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags only go into the snapshot: there are no neighbour updates, no client sync and
        // no block entity made for the new block, as Minecraft would do.
        if (isOutsideBuildHeight(pos)) return false;
        BlockSnapshot snapshot = null;
        if (captureBlockSnapshots && !isClientSide && !restoringBlockSnapshots) {
            snapshot = BlockSnapshot.create(dimension, this, pos, flags);
            capturedBlockSnapshots.add(snapshot);
        }
        BlockState old = getBlockState(pos);
        if (old == state) {
            if (snapshot != null) capturedBlockSnapshots.remove(snapshot);
            return false;
        }
        BlockPos key = pos.immutable();
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        if (old.getBlock() != state.getBlock()) blockEntities.remove(key);
        return true;
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    @Override public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }

    // NeoForge block capabilities

    /** Stand-in for registering a block capability: the provider answers for this position. */
    public <T, C> void registerCapability(BlockCapability<T, C> capability, BlockPos pos, Function<C, T> provider) {
        capabilities.computeIfAbsent(capability, key -> new HashMap<>()).put(pos.immutable(), provider);
    }

    /** What was registered at the position, or null. */
    @SuppressWarnings("unchecked")
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        Map<BlockPos, Function<?, ?>> providers = capabilities.get(capability);
        Function<C, T> provider = providers == null ? null : (Function<C, T>) providers.get(pos);
        return provider == null ? null : provider.apply(context);
    }

    // Sounds: recorded, never heard

    public record PlayedSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** Plays to everyone near but the given player, who plays it locally; here it is only recorded. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new PlayedSound(except, pos.immutable(), sound, source, volume, pitch));
    }

    public List<PlayedSound> playedSounds() { return sounds; }
}
