// Stand-in for Minecraft's ServerPlayer (not served here): a player on the server, with its game mode,
// advancements and the messages it was sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final PlayerAdvancements advancements;
    private final List<Component> systemMessages = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.advancements = new PlayerAdvancements(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public PlayerAdvancements getAdvancements() { return advancements; }

    public GameType gameMode() { return gameMode; }
    public void setGameMode(GameType mode) {
        gameMode = mode;
        // Only instabuild follows the mode here. Minecraft's GameType.updatePlayerAbilities also
        // sets flying, invulnerability and build rights, and the change is sent to the client.
        getAbilities().instabuild = mode == GameType.CREATIVE;
    }
    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    @Override public void sendSystemMessage(Component message) { systemMessages.add(message); }
    public List<Component> systemMessages() { return systemMessages; }

    /** What playerdata/<uuid>.dat holds: the inventory, the persistent data and the game mode. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Inventory", getInventory().save(new ListTag(), registryAccess()));
        tag.put("NeoForgeData", getPersistentData().copy());
        tag.putInt("playerGameType", gameMode.ordinal());
        tag.put("neoforge:attachments", saveAttachments());
        return tag;
    }

    public void load(CompoundTag tag) {
        getInventory().load(tag.getList("Inventory", Tag.TAG_COMPOUND), registryAccess());
        setPersistentData(tag.getCompound("NeoForgeData").copy());
        setGameMode(GameType.values()[tag.getInt("playerGameType")]);
        loadAttachments(tag.getCompound("neoforge:attachments"));
    }
}
