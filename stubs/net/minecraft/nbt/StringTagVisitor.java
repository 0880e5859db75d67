// Stand-in for Minecraft's StringTagVisitor (not served here): writes a tag as SNBT text, compound keys sorted.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class StringTagVisitor {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final StringBuilder out = new StringBuilder();

    public StringTagVisitor() {
    }

    public String visit(Tag tag) {
        // Clears earlier output, so one visitor can be reused; the game's visit appends to what it
        // wrote before.
        out.setLength(0);
        write(tag);
        return out.toString();
    }

    private void write(Tag tag) {
        switch (tag) {
            case ByteTag t -> out.append(t.getAsByte()).append('b');
            case ShortTag t -> out.append(t.getAsShort()).append('s');
            case IntTag t -> out.append(t.getAsInt());
            case LongTag t -> out.append(t.getAsLong()).append('L');
            case FloatTag t -> out.append(t.getAsFloat()).append('f');
            case DoubleTag t -> out.append(t.getAsDouble()).append('d');
            case StringTag t -> out.append(quote(t.getAsString()));
            case ByteArrayTag t -> {
                out.append("[B;");
                byte[] data = t.getAsByteArray();
                for (int i = 0; i < data.length; i++) {
                    out.append(i == 0 ? "" : ",").append(data[i]).append('B');
                }
                out.append(']');
            }
            case IntArrayTag t -> {
                out.append("[I;");
                int[] data = t.getAsIntArray();
                for (int i = 0; i < data.length; i++) {
                    out.append(i == 0 ? "" : ",").append(data[i]);
                }
                out.append(']');
            }
            case LongArrayTag t -> {
                out.append("[L;");
                long[] data = t.getAsLongArray();
                for (int i = 0; i < data.length; i++) {
                    out.append(i == 0 ? "" : ",").append(data[i]).append('L');
                }
                out.append(']');
            }
            case ListTag t -> {
                out.append('[');
                for (int i = 0; i < t.size(); i++) {
                    if (i > 0) {
                        out.append(',');
                    }
                    write(t.get(i));
                }
                out.append(']');
            }
            case CompoundTag t -> {
                List<String> keys = new ArrayList<>(t.getAllKeys());
                Collections.sort(keys);
                out.append('{');
                for (int i = 0; i < keys.size(); i++) {
                    String key = keys.get(i);
                    out.append(i == 0 ? "" : ",");
                    out.append(PLAIN_KEY.matcher(key).matches() ? key : quote(key)).append(':');
                    write(t.get(key));
                }
                out.append('}');
            }
            default -> throw new IllegalArgumentException("Unknown tag type " + tag.getClass().getName());
        }
    }

    /** Double quotes, unless the text holds a double quote and no single quote. */
    private static String quote(String text) {
        // The game picks the quote from the first quote mark in the text, using single quotes if
        // that mark is a double quote, so text holding both kinds can come out quoted differently
        // here.
        char q = text.indexOf('"') >= 0 && text.indexOf('\'') < 0 ? '\'' : '"';
        StringBuilder sb = new StringBuilder(text.length() + 2).append(q);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == q) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append(q).toString();
    }
}
