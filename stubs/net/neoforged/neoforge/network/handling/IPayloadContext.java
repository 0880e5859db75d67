// Stand-in for NeoForge's IPayloadContext (not served here): who a payload came to or from, and which way.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** On the server the sending player; on the client the client's own player. */
    Player player();

    PacketFlow flow();

    /**
     * Runs the work on the game thread. The stand-in handles payloads on the calling thread, so the work runs
     * at once; the future completes with its outcome.
     */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        try {
            work.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
    }
}
