// Stand-in for Minecraft's chat Component (not served here): literal or translatable text, read through the loaded language.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args.clone()); }

    /** The text as a player would read it. */
    String getString();
}
