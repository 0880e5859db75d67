// Stand-in for Minecraft's ServerPlayerGameMode (not served here): only named as a mixin target, so it has no members.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
}
