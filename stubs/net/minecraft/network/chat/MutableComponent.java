// Stand-in for Minecraft's MutableComponent (not served here): text with arguments and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    /** The translation key, or null for literal text. */
    public String getKey() { return key; }
    /**
     * Minecraft's MutableComponent has no key or arguments of its own. They sit on its
     * TranslatableContents, which is reached through getContents().
     */
    public Object[] getArgs() { return args.clone(); }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : Language.getInstance().format(key, args));
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    @Override public String toString() { return getString(); }
    @Override public boolean equals(Object other) {
        return other instanceof MutableComponent that && Objects.equals(literal, that.literal)
                && Objects.equals(key, that.key) && Arrays.deepEquals(args, that.args) && siblings.equals(that.siblings);
    }
    @Override public int hashCode() { return Objects.hash(literal, key, Arrays.deepHashCode(args), siblings); }
}
