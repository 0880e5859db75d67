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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import net.minecraft.server.MinecraftServer;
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
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModHost implements AutoCloseable {
    /** The mods that the game itself brings; every other id comes from the mods' metadata. */
    private static final List<String> BASE_MODS = List.of("minecraft", "neoforge", "create", "curios");

    private final Path runDir;
    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<ModContainer> containers = new ArrayList<>();
    private final List<String> replies = new CopyOnWriteArrayList<>();
    private final List<CommentedFileConfig> serverConfigs = new ArrayList<>();
    private final MinecraftServer server;

    private ModHost(Path runDir) {
        this.runDir = runDir;
        this.server = new MinecraftServer(runDir.resolve("world"), message -> {
            replies.add(message.getString());
            System.out.println(message.getString());
        });
    }

    /** Loads every mod on the class path and starts the server of a new or existing world in runDir. */
    public static ModHost start(Path runDir) throws IOException {
        ModHost host = new ModHost(runDir);
        host.load();
        return host;
    }

    public MinecraftServer server() { return server; }
    public IEventBus modBus() { return modBus; }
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

    private void load() throws IOException {
        List<String> modIds = new ArrayList<>(BASE_MODS);
        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        URL metadata = ModHost.class.getClassLoader().getResource("META-INF/neoforge.mods.toml");
        if (metadata != null) {
            List<Config> mods = new TomlParser().parse(metadata).get("mods");
            for (Config mod : mods) modIds.add(mod.get("modId"));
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
        dispatch(new FMLCommonSetupEvent());
        dispatch(new FMLClientSetupEvent());
        for (ModContainer container : containers) {
            for (ModConfig config : serverConfigsOf(container)) {
                readConfig(config);
                modBus.post(new ModConfigEvent.Loading(config));
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    private void dispatch(ParallelDispatchEvent event) {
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

    /** Posts the unloading of the server configs, as the server stops. */
    @Override
    public void close() {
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
