// Stand-in for Minecraft's UUIDUtil (not served here): UUID codecs as four ints in NBT and two longs on the wire.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.UUID;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    private UUIDUtil() {}

    public static final Codec<UUID> CODEC = Codec.of(id -> IntArrayTag.valueOf(uuidToIntArray(id)), tag -> {
        // A tag that is not four ints throws here, unlike Minecraft, whose codec reports a
        // DataResult error instead.
        if (!(tag instanceof IntArrayTag ints) || ints.getAsIntArray().length != 4) throw new IllegalArgumentException("Not a UUID: " + tag);
        return uuidFromIntArray(ints.getAsIntArray());
    });
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
            (buffer, id) -> buffer.writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()),
            buffer -> new UUID(buffer.readLong(), buffer.readLong()));

    public static int[] uuidToIntArray(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID uuidFromIntArray(int[] ints) {
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }
}
