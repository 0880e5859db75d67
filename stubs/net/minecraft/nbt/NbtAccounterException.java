// Stand-in for Minecraft's NbtAccounterException (not served here): NBT being read went over its byte quota or depth.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
