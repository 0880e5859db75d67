// Stand-in for Minecraft's NbtIo (not served here): GZIP-compressed binary NBT files, as the game saves them.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        return readCompressed(Files.newInputStream(path), accounter);
    }

    /** Reads one root compound and closes the stream. */
    public static CompoundTag readCompressed(InputStream stream, NbtAccounter accounter) throws IOException {
        try (InputStream raw = stream;
                DataInputStream in = new DataInputStream(new CountingInput(new BufferedInputStream(new GZIPInputStream(raw)), accounter))) {
            byte type = in.readByte();
            if (type != Tag.TAG_COMPOUND) {
                throw new IOException("Root tag must be a compound tag, got type " + type);
            }
            in.readUTF();
            return (CompoundTag) readPayload(in, type, accounter, 0);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        writeCompressed(tag, Files.newOutputStream(path));
    }

    /** Writes the compound as an unnamed root and closes the stream. */
    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        try (OutputStream raw = stream;
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(raw)))) {
            out.writeByte(Tag.TAG_COMPOUND);
            out.writeUTF("");
            writePayload(out, tag);
        }
    }

    private static void writePayload(DataOutput out, Tag tag) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.getAsByte());
            case ShortTag t -> out.writeShort(t.getAsShort());
            case IntTag t -> out.writeInt(t.getAsInt());
            case LongTag t -> out.writeLong(t.getAsLong());
            case FloatTag t -> out.writeFloat(t.getAsFloat());
            case DoubleTag t -> out.writeDouble(t.getAsDouble());
            case StringTag t -> out.writeUTF(t.getAsString());
            case ByteArrayTag t -> {
                out.writeInt(t.getAsByteArray().length);
                out.write(t.getAsByteArray());
            }
            case IntArrayTag t -> {
                out.writeInt(t.getAsIntArray().length);
                for (int v : t.getAsIntArray()) {
                    out.writeInt(v);
                }
            }
            case LongArrayTag t -> {
                out.writeInt(t.getAsLongArray().length);
                for (long v : t.getAsLongArray()) {
                    out.writeLong(v);
                }
            }
            case ListTag t -> {
                out.writeByte(t.getElementType());
                out.writeInt(t.size());
                for (Tag element : t) {
                    writePayload(out, element);
                }
            }
            case CompoundTag t -> {
                for (String key : t.getAllKeys()) {
                    Tag value = t.get(key);
                    out.writeByte(value.getId());
                    out.writeUTF(key);
                    writePayload(out, value);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> throw new IOException("Unknown tag type " + tag.getClass().getName());
        }
    }

    private static Tag readPayload(DataInput in, byte type, NbtAccounter accounter, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new NbtAccounterException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        switch (type) {
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT:
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[arrayLength(in, accounter, 1)];
                in.readFully(data);
                return ByteArrayTag.valueOf(data);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[arrayLength(in, accounter, 4)];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readInt();
                }
                return IntArrayTag.valueOf(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[arrayLength(in, accounter, 8)];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readLong();
                }
                return LongArrayTag.valueOf(data);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                if (size < 0) {
                    throw new IOException("Negative list size " + size);
                }
                if (elementType == Tag.TAG_END && size > 0) {
                    throw new IOException("Missing type on ListTag");
                }
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(in, elementType, accounter, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte id; (id = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(in, id, accounter, depth + 1));
                }
                return compound;
            }
            default:
                throw new IOException("Invalid tag type " + type);
        }
    }

    // Checked before allocating, so a forged length cannot claim more memory than the quota allows.
    private static int arrayLength(DataInput in, NbtAccounter accounter, int elementSize) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative array length " + length);
        }
        accounter.checkRoom((long) length * elementSize);
        return length;
    }

    /** Counts every byte read from the decompressed stream against the accounter. */
    private static final class CountingInput extends FilterInputStream {
        /**
         * Charges raw decompressed bytes as they are read; the game's reader instead charges each
         * tag an estimated in-memory size while loading it, so the same quota can trip at a
         * different point.
         */
        private final NbtAccounter accounter;

        CountingInput(InputStream in, NbtAccounter accounter) {
            super(in);
            this.accounter = accounter;
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                accounter.accountBytes(1);
            }
            return b;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int n = super.read(buffer, offset, length);
            if (n > 0) {
                accounter.accountBytes(n);
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            accounter.accountBytes(skipped);
            return skipped;
        }
    }
}
