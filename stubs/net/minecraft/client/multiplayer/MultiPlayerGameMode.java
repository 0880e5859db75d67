// Stand-in for Minecraft's MultiPlayerGameMode (not served here): the client's block breaking, which never starts here.
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
    public void stopDestroyBlock() {}
}
