// Stand-in for the game client beside the integrated server (not served here): one connected player, its menus
// kept in step with the server's after every tick, screen input posted as NeoForge's screen events first, and the
// server's answers handed over once the client has finished the input or tick that caused them.
package host;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientSide {
    private ClientSide() {}

    /** The client joins as the server player; payloads then travel between the two. */
    public static LocalPlayer connect(ServerPlayer server) {
        // Joining posts no ClientPlayerNetworkEvent.LoggingIn here, though disconnect posts
        // LoggingOut; NeoForge's client posts LoggingIn when the player logs in.
        var minecraft = Minecraft.getInstance();
        var level = new ClientLevel(Level.OVERWORLD);
        level.setRecipeManager(server.getServer().getRecipeManager());
        var player = new LocalPlayer(level, server.getGameProfile());
        minecraft.level = level;
        minecraft.player = player;
        minecraft.cameraEntity = player;
        NetworkRegistry.connect(server);
        sync();
        return player;
    }

    public static ServerPlayer connected() { return NetworkRegistry.connected(); }

    public static void disconnect() {
        var minecraft = Minecraft.getInstance();
        if (minecraft.player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
        minecraft.setScreen(null);
        NetworkRegistry.disconnect();
        minecraft.player = null;
        minecraft.cameraEntity = null;
        minecraft.level = null;
    }

    /** What the server would send in its slot updates: the inventory, the open menu's slots and the cursor. */
    public static void sync() {
        var server = NetworkRegistry.connected();
        var client = Minecraft.getInstance().player;
        if (server == null || client == null) return;
        client.getAbilities().instabuild = server.getAbilities().instabuild;
        for (int slot = 0; slot < server.getInventory().getContainerSize(); slot++) {
            client.getInventory().setItem(slot, server.getInventory().getItem(slot).copy());
        }
        var from = server.containerMenu;
        var to = client.containerMenu;
        if (from.getClass() == to.getClass() && from.slots.size() == to.slots.size()) {
            for (int slot = 0; slot < from.slots.size(); slot++) {
                var target = to.getSlot(slot);
                target.container.setItem(target.getContainerSlot(), from.getSlot(slot).getItem().copy());
            }
            to.setCarried(from.getCarried().copy());
        }
    }

    /** One client tick, after the server's slot updates and the payloads that arrived. */
    public static void tick() {
        NetworkRegistry.runClientTasks();
        sync();
        // Only the Post tick event is posted; NeoForge's client also posts ClientTickEvent.Pre
        // before each tick.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        NetworkRegistry.runClientTasks();
    }

    public static void render(int mouseX, int mouseY) {
        var minecraft = Minecraft.getInstance();
        minecraft.mouseHandler.setPosition(mouseX * 2.0, mouseY * 2.0);
        var graphics = new GuiGraphics(minecraft);
        minecraft.screen.render(graphics, mouseX, mouseY, 0);
        // Only Render.Post is posted; NeoForge's client also posts ScreenEvent.Render.Pre before
        // drawing the screen.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(minecraft.screen, graphics, mouseX, mouseY, 0));
        NetworkRegistry.runClientTasks();
    }

    /** True when the screen or a listener took the press. */
    public static boolean click(double x, double y, int button) {
        var screen = screen();
        return answered(posted(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)) || screen.mouseClicked(x, y, button));
    }

    public static boolean release(double x, double y, int button) {
        var screen = screen();
        return answered(posted(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button)) || screen.mouseReleased(x, y, button));
    }

    public static boolean drag(double x, double y, int button, double dragX, double dragY) {
        var screen = screen();
        return answered(posted(new ScreenEvent.MouseDragged.Pre(screen, x, y, button, dragX, dragY))
                || screen.mouseDragged(x, y, button, dragX, dragY));
    }

    public static boolean scroll(double x, double y, double amount) {
        var screen = screen();
        return answered(posted(new ScreenEvent.MouseScrolled.Pre(screen, x, y, 0, amount)) || screen.mouseScrolled(x, y, 0, amount));
    }

    public static boolean key(int keyCode) {
        var screen = screen();
        return answered(posted(new ScreenEvent.KeyPressed.Pre(screen, keyCode, 0, 0)) || screen.keyPressed(keyCode, 0, 0));
    }

    public static boolean type(char codePoint) {
        // Only the event is posted, so typing reaches listeners alone; the game client also calls
        // the screen's charTyped when the event is not canceled.
        return answered(posted(new ScreenEvent.CharacterTyped.Pre(screen(), codePoint, 0)));
    }

    /** The server's answers reach the client once the input has been handled. */
    private static boolean answered(boolean taken) {
        NetworkRegistry.runClientTasks();
        return taken;
    }

    private static Screen screen() {
        var screen = Minecraft.getInstance().screen;
        if (screen == null) throw new IllegalStateException("No screen is open");
        return screen;
    }

    private static boolean posted(net.neoforged.bus.api.Event event) {
        NeoForge.EVENT_BUS.post(event);
        return event instanceof ICancellableEvent cancellable && cancellable.isCanceled();
    }
}
