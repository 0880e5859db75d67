// Stand-in for NeoForge's loader and the game around the mod (not served here): it builds the mod bus, constructs
// the @Mod class, registers the @EventBusSubscriber classes, posts the loading events for the client and its
// integrated server, loads the server config from the run folder, ticks a stand-in server and runs console commands.
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.logistics.box.AllPackages;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModHost implements AutoCloseable {
    /** The mods that the game itself brings; every other id comes from the mods' metadata. */
    private static final List<String> BASE_MODS = List.of("minecraft", "neoforge", "create", "curios");

    /** The game is launched once per JVM; worlds are then started and stopped on it, as in single player. */
    private static final IEventBus modBus = BusBuilder.builder().build();
    private static final List<ModContainer> containers = new ArrayList<>();
    private static final List<Path> resourceRoots = new ArrayList<>();
    private static boolean launched;

    private final Path runDir;
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private final List<CommentedFileConfig> serverConfigs = new ArrayList<>();
    private MinecraftServer server;

    private ModHost(Path runDir) {
        this.runDir = runDir;
    }

    /** Loads every mod on the class path, the first time, and starts the server of a new or existing world in runDir. */
    public static synchronized ModHost start(Path runDir) throws IOException {
        if (!launched) {
            launch();
            launched = true;
        }
        ModHost host = new ModHost(runDir);
        host.startServer();
        return host;
    }

    public MinecraftServer server() { return server; }
    public IEventBus modBus() { return modBus; }
    public Path runDir() { return runDir; }
    public List<ModContainer> mods() { return containers; }

    /** Every line the console has been sent. */
    public List<String> replies() { return replies; }

    /** Runs a console command on the calling thread and returns its result. */
    public int command(String line) {
        return server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    /** Reads the server configs again from their files, as NeoForge does when a file changes. */
    public void reloadConfigs() {
        for (ModContainer container : containers) {
            for (ModConfig config : serverConfigsOf(container)) {
                readConfig(config);
                modBus.post(new ModConfigEvent.Reloading(config));
            }
        }
    }

    private static void launch() throws IOException {
        // Vanilla, Create and the other stand-in mods' content registers first, as the game's bootstrap does.
        List.of(Items.AIR, Fluids.EMPTY, DataComponents.MAX_STACK_SIZE, AllDataComponents.PACKAGE_CONTENTS,
                AllPackages.CARDBOARD_BOX, AllItems.CARDBOARD, com.yision.phantom.registry.AllItems.MINI_PHANTOM);
        List<String> modIds = new ArrayList<>(BASE_MODS);
        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (URL metadata : Collections.list(ModHost.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
            List<Config> mods = new TomlParser().parse(metadata).get("mods");
            for (Config mod : mods) modIds.add(mod.get("modId"));
            resourceRoots.add(root(metadata));
            scan(root(metadata), modClasses, subscribers);
        }
        LoadingModList.set(modIds);
        for (Class<?> modClass : modClasses) {
            ModContainer container = new ModContainer(modClass.getAnnotation(Mod.class).value(), modBus);
            containers.add(container);
            try {
                modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot construct " + modClass.getName(), failure);
            }
        }
        for (Class<?> subscriber : subscribers) {
            EventBusSubscriber info = subscriber.getAnnotation(EventBusSubscriber.class);
            if (!Arrays.asList(info.value()).contains(Dist.CLIENT)) continue;
            (info.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
        }
        // Only the item, fluid and data component registries get a RegisterEvent here, while
        // NeoForge posts one for every registry, so a handler for any other registry never runs.
        for (Registry<?> registry : List.of(BuiltInRegistries.ITEM, BuiltInRegistries.FLUID, BuiltInRegistries.DATA_COMPONENT_TYPE))
            modBus.post(new RegisterEvent(registry));
        modBus.post(new RegisterPayloadHandlersEvent());
        dispatch(new FMLCommonSetupEvent());
        // The client registers its keys, item renderers and extra models before its setup runs.
        modBus.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
        modBus.post(new RegisterClientExtensionsEvent(new HashMap<>()));
        modBus.post(new ModelEvent.RegisterAdditional(new HashSet<>()));
        modBus.post(new ModelEvent.BakingCompleted());
        dispatch(new FMLClientSetupEvent());
    }

    private void startServer() throws IOException {
        // The world's own data packs load after the mods' data.
        List<Path> roots = new ArrayList<>(resourceRoots);
        Path packs = runDir.resolve("world/datapacks");
        if (Files.isDirectory(packs)) try (var listed = Files.list(packs)) { listed.sorted().forEach(roots::add); }
        ServerData data = ServerData.read(roots);
        server = new MinecraftServer(runDir.resolve("world"), message -> {
            replies.add(message.getString());
            System.out.println(message.getString());
        }, data.advancements());
        for (ModContainer container : containers) {
            for (ModConfig config : serverConfigsOf(container)) {
                readConfig(config);
                modBus.post(new ModConfigEvent.Loading(config));
            }
        }
        data.bind();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    /** A player joins with the name's offline id, loading what the world saved of them. */
    public ServerPlayer join(String name) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        Path saved = runDir.resolve("world/playerdata").resolve(player.getStringUUID() + ".dat");
        if (Files.exists(saved)) {
            try {
                player.load(NbtIo.readCompressed(saved, NbtAccounter.unlimitedHeap()));
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
        server.overworld().addFreshEntity(player);
        server.getPlayerList().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** The player leaves and is saved. */
    public void leave(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.savePlayer(player);
        server.getPlayerList().remove(player);
        server.overworld().removeEntity(player);
    }

    /**
     * Listeners run one after another on the calling thread, and the queued work runs straight
     * after them, while NeoForge dispatches these events to the mods in parallel and runs the
     * enqueued work on the main thread afterwards.
     */
    private static void dispatch(ParallelDispatchEvent event) {
        modBus.post(event);
        event.runEnqueuedWork();
    }

    private static List<ModConfig> serverConfigsOf(ModContainer container) {
        return container.getConfigs().stream().filter(config -> config.getType() == ModConfig.Type.SERVER).toList();
    }

    /** A server config lives in the world's serverconfig folder; a missing file is written with the defaults. */
    private void readConfig(ModConfig config) {
        Path file = runDir.resolve("world/serverconfig").resolve(config.getFileName());
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot create " + file.getParent(), failure);
        }
        CommentedFileConfig document = CommentedFileConfig.builder(file).sync().build();
        document.load();
        ModConfigSpec spec = (ModConfigSpec) config.getSpec();
        if (spec.correct(document) || !Files.exists(file)) document.save();
        spec.acceptConfig(document);
        serverConfigs.add(document);
    }

    private static Path root(URL metadata) throws IOException {
        try {
            return Path.of(metadata.toURI()).getParent().getParent();
        } catch (URISyntaxException failure) {
            throw new IOException(failure);
        }
    }

    /** Finds the annotated classes by reading their bytecode, so no class is loaded before its turn. */
    private static void scan(Path root, List<Class<?>> modClasses, List<Class<?>> subscribers) throws IOException {
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(file -> file.toString().endsWith(".class")).sorted().toList();
        }
        for (Path file : classes) {
            List<String> annotations = new ArrayList<>();
            try (InputStream in = Files.newInputStream(file)) {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        annotations.add(descriptor);
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
            }
            boolean mod = annotations.contains("Lnet/neoforged/fml/common/Mod;");
            boolean subscriber = annotations.contains("Lnet/neoforged/fml/common/EventBusSubscriber;");
            if (!mod && !subscriber) continue;
            String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
            try {
                Class<?> type = Class.forName(name.substring(0, name.length() - ".class".length()), false, ModHost.class.getClassLoader());
                (mod ? modClasses : subscribers).add(type);
            } catch (ClassNotFoundException absent) {
                throw new IOException(absent);
            }
        }
    }

    /** Saves the world and its players, stops the server and unloads the server configs. */
    @Override
    public void close() {
        if (server != null) {
            for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) leave(player);
            server.saveEverything(true, true, true);
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
            ServerLifecycleHooks.handleServerStopped(server);
        }
        for (ModContainer container : containers) {
            for (ModConfig config : serverConfigsOf(container)) {
                modBus.post(new ModConfigEvent.Unloading(config));
                ((ModConfigSpec) config.getSpec()).acceptConfig(null);
            }
        }
        serverConfigs.forEach(CommentedFileConfig::close);
        serverConfigs.clear();
    }

    /** Starts the host in ./run, ticks the server twenty times a second and runs console lines until "stop". */
    public static void main(String[] args) throws Exception {
        ModHost host = start(Path.of(args.length > 0 ? args[0] : "run"));
        Thread ticker = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                host.server.tickServer();
                try {
                    // A fixed 50 ms sleep follows each tick, so slow ticks bring the rate below
                    // twenty per second, unlike the vanilla server, which schedules each tick 50
                    // ms after the previous one was due.
                    Thread.sleep(50);
                } catch (InterruptedException stop) {
                    return;
                }
            }
        }, "Server thread");
        ticker.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            line = line.strip();
            if (line.equals("stop")) break;
            if (line.isEmpty()) continue;
            String command = line;
            host.server.execute(() -> host.command(command));
        }
        ticker.interrupt();
        ticker.join();
        // Commands typed just before "stop" still run.
        host.server.tickServer();
        System.out.println("Stopping the server");
        host.close();
    }
}
