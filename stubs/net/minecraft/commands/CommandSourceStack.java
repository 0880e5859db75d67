// Stand-in for Minecraft's CommandSourceStack (not served here): who runs a command, at which permission level, and where replies go.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {
    private final CommandSource output;
    private final int permission;
    private final String textName;
    private final MinecraftServer server;

    public CommandSourceStack(CommandSource output, int permission, String textName, MinecraftServer server) {
        this.output = output;
        this.permission = permission;
        this.textName = textName;
        this.server = server;
    }

    public boolean hasPermission(int level) { return permission >= level; }
    public MinecraftServer getServer() { return server; }
    public String getTextName() { return textName; }
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    /**
     * broadcastToOps is ignored and the message always goes to the output, while Minecraft's also
     * tells online operators when it is set.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) { output.sendSystemMessage(message.get()); }

    public void sendFailure(Component message) { output.sendSystemMessage(message); }
}
