// Stand-in for Minecraft's FriendlyByteBuf (not served here): a view of a Netty buffer (served) with Minecraft's
// var-ints, strings, UUIDs and NBT; the view keeps its own read and write positions.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    @Override public FriendlyByteBuf writeBoolean(boolean value) { super.writeBoolean(value); return this; }
    @Override public FriendlyByteBuf writeByte(int value) { super.writeByte(value); return this; }
    @Override public FriendlyByteBuf writeInt(int value) { super.writeInt(value); return this; }
    @Override public FriendlyByteBuf writeLong(long value) { super.writeLong(value); return this; }

    public FriendlyByteBuf writeVarInt(int value) { writeVarInt(this, value); return this; }
    public int readVarInt() { return readVarInt(this); }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        return writeLong(id.getLeastSignificantBits());
    }

    public UUID readUUID() { return new UUID(readLong(), readLong()); }

    public FriendlyByteBuf writeUtf(String text) { return writeUtf(text, Short.MAX_VALUE); }
    public FriendlyByteBuf writeUtf(String text, int maxLength) { writeUtf(this, text, maxLength); return this; }
    public String readUtf() { return readUtf(Short.MAX_VALUE); }
    public String readUtf(int maxLength) { return readUtf(this, maxLength); }
    public FriendlyByteBuf writeNbt(CompoundTag tag) { writeNbt(this, tag); return this; }
    public CompoundTag readNbt() { return readNbt(this); }

    public static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & -128) != 0) {
            buffer.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        buffer.writeByte(value);
    }

    public static int readVarInt(ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte next = buffer.readByte();
            value |= (next & 127) << shift;
            if ((next & 128) == 0) return value;
        }
    }

    public static void writeUtf(ByteBuf buffer, String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }

    public static String readUtf(ByteBuf buffer, int maxLength) {
        int length = readVarInt(buffer);
        // Minecraft throws DecoderException for these checks and EncoderException in writeUtf.
        // This stub throws IllegalArgumentException in both places.
        if (length > maxLength * 3 || length < 0 || length > buffer.readableBytes())
            throw new IllegalArgumentException("The received encoded string buffer length is not valid: " + length);
        byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    /** The tag goes as its length and its compressed bytes, so reading stops where it ends. */
    public static void writeNbt(ByteBuf buffer, CompoundTag tag) {
        // Minecraft writes this tag uncompressed, with no length in front, and writes an end tag
        // for null. This stub writes a length and then compressed bytes, so its output does not
        // match Minecraft's.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            NbtIo.writeCompressed(tag, bytes);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        writeVarInt(buffer, bytes.size());
        buffer.writeBytes(bytes.toByteArray());
    }

    public static CompoundTag readNbt(ByteBuf buffer) {
        // Minecraft reads a bare, uncompressed tag and gives null when it meets an end tag. This
        // stub has no null case.
        byte[] bytes = new byte[readVarInt(buffer)];
        buffer.readBytes(bytes);
        try {
            return NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(2097152L));
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
