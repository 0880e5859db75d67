// Stand-in for Minecraft's server (not served here): the overworld and its saved data, the player list, the
// advancements, a task queue and the tick loop (level, entities and players, with NeoForge's tick events),
// driven by the host on one server thread.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Path worldDir;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandSource console;
    private final PlayerList playerList = new PlayerList();
    private final RecipeManager recipeManager = new RecipeManager();
    private final ServerLevel overworld;
    private final ServerAdvancementManager advancements;
    private volatile Thread serverThread;
    private int tickCount;

    public MinecraftServer(Path worldDir, CommandSource console, Map<ResourceLocation, AdvancementHolder> advancements) {
        this.worldDir = worldDir;
        this.console = console;
        this.serverThread = Thread.currentThread();
        this.advancements = new ServerAdvancementManager(advancements);
        this.overworld = new ServerLevel(this, Level.OVERWORLD,
                new DimensionDataStorage(getWorldPath(LevelResource.DATA), registryAccess()));
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    /** The thread that ticks is the server thread. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
        for (ServerLevel level : getAllLevels()) {
            level.tick();
            for (Entity entity : level.entities()) {
                if (entity instanceof ServerPlayer || entity.isRemoved()) continue;
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity));
                entity.tick();
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            player.tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }

    public int getTickCount() { return tickCount; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public void execute(Runnable task) { tasks.add(task); }
    public Commands getCommands() { return commands; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }
    /**
     * This is always RegistryAccess.EMPTY here. Minecraft's server returns the registries it
     * loaded.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public PlayerList getPlayerList() { return playerList; }
    public RecipeManager getRecipeManager() { return recipeManager; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public ServerLevel overworld() { return overworld; }
    /**
     * This holds only the overworld. Minecraft's server also holds the Nether and the End, so
     * getLevel gives null for those dimensions here.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return dimension.equals(Level.OVERWORLD) ? overworld : null; }

    /** A dedicated server: no player owns it, so every player is saved in playerdata. */
    public boolean isSingleplayerOwner(GameProfile profile) { return false; }

    /** Writes every player to playerdata/<uuid>.dat and flushes the saved data. */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        for (ServerPlayer player : playerList.getPlayers()) savePlayer(player);
        // Only the overworld's saved data and the players are written. Minecraft's server also
        // saves the chunks of every level and the level data.
        overworld.getDataStorage().save();
        return true;
    }

    public void savePlayer(ServerPlayer player) {
        try {
            Path folder = worldDir.resolve("playerdata");
            Files.createDirectories(folder);
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), folder.resolve(player.getStringUUID() + ".dat"));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    /** The console, at the highest permission level. */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(console, 4, "Server", this); }
}
