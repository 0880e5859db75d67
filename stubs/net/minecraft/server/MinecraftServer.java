// Stand-in for Minecraft's server (not served here): a world folder, a task queue and a tick counter,
// ticked by the host on one server thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CommandSource console;
    private volatile Thread serverThread;
    private int tickCount;

    public MinecraftServer(Path worldDir, CommandSource console) {
        this.worldDir = worldDir;
        this.console = console;
        this.serverThread = Thread.currentThread();
    }

    /** The thread that ticks is the server thread. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        tickCount++;
    }

    public int getTickCount() { return tickCount; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public void execute(Runnable task) { tasks.add(task); }
    public Commands getCommands() { return commands; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    /** The console, at the highest permission level. */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(console, 4, "Server", this); }
}
