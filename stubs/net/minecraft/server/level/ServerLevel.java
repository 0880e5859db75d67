// Stand-in for Minecraft's ServerLevel (not served here): a level of the server, with its saved data, the
// server's recipes and a record of the particles sent (nothing is drawn).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<SentParticles> particles = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }
    @Override public RecipeManager getRecipeManager() { return server.getRecipeManager(); }
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** Players may only change blocks inside the world border. */
    @Override
    public boolean mayInteract(Player player, BlockPos pos) { return getWorldBorder().isWithinBounds(pos); }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities()) if (entity.getUUID().equals(id)) return entity;
        return null;
    }

    public record SentParticles(ParticleOptions options, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {}

    /** Sends particles to the players in this level; returns to how many. Here they are only recorded. */
    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        particles.add(new SentParticles(options, x, y, z, count, xDist, yDist, zDist, speed));
        int players = 0;
        // This counts every player in the level. Minecraft's count covers only the players the
        // packet reached, within 32 blocks of the point unless the send is forced.
        for (Entity entity : entities()) if (entity instanceof ServerPlayer) players++;
        return players;
    }

    public List<SentParticles> sentParticles() { return particles; }
}
