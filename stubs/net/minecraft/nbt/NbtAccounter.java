// Stand-in for Minecraft's NbtAccounter (not served here): counts the bytes of NBT read and stops at a quota.
package net.minecraft.nbt;

/**
 * Counts bytes only; the game's accounter also tracks nesting depth, which NbtIo here checks by
 * itself.
 */
public class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }

    void accountBytes(long bytes) {
        if (bytes > quota - usage) {
            usage = quota;
            throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + bytes + " bytes where max allowed: " + quota);
        }
        usage += bytes;
    }

    /** Fails if that many more bytes would pass the quota, without counting them. */
    void checkRoom(long bytes) {
        if (bytes > quota - usage) {
            throw new NbtAccounterException("Tried to read NBT tag that was too big; needs " + bytes + " more bytes where max allowed: " + quota);
        }
    }
}
