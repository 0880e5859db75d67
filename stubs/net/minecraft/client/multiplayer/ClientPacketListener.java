// Stand-in for Minecraft's ClientPacketListener (not served here): only named as a mixin target, so it has no members.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
