// Stand-in for Minecraft's ByteBufCodecs (not served here): the stream codecs of plain values.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buffer, value) -> FriendlyByteBuf.writeUtf(buffer, value, Short.MAX_VALUE), buffer -> FriendlyByteBuf.readUtf(buffer, Short.MAX_VALUE));
    /**
     * This uses the compressed, length-prefixed form from this stub's FriendlyByteBuf, so the
     * bytes differ from Minecraft's COMPOUND_TAG, which writes the bare tag.
     */
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, FriendlyByteBuf::readNbt);
}
