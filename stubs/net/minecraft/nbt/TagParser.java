// Stand-in for Minecraft's TagParser (not served here): reads SNBT text back into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern PLAIN_DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    // Not in the game's grammar, but StringTagVisitor writes these for NaN and infinite values.
    private static final Pattern SPECIAL = Pattern.compile("[-+]?(?:NaN|Infinity)[fFdD]");

    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /** Parses one compound; anything but whitespace after it is an error. */
    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        parser.skipWhitespace();
        if (!parser.canRead() || parser.peek() != '{') {
            throw parser.error("Expected '{'");
        }
        CompoundTag tag = parser.readCompound();
        parser.skipWhitespace();
        if (parser.canRead()) {
            throw parser.error("Unexpected trailing data");
        }
        return tag;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected value");
        }
        char c = peek();
        if (c == '{') {
            return readCompound();
        }
        if (c == '[') {
            boolean typed = pos + 2 < text.length() && "BIL".indexOf(text.charAt(pos + 1)) >= 0 && text.charAt(pos + 2) == ';';
            return typed ? readArray() : readList();
        }
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(readQuoted());
        }
        String token = readPlain();
        if (token.isEmpty()) {
            throw error("Expected value");
        }
        return typeOf(token);
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipWhitespace();
        while (canRead() && peek() != '}') {
            String key = readKey();
            skipWhitespace();
            expect(':');
            tag.put(key, readValue());
            if (!nextIsComma()) {
                break;
            }
            skipWhitespace();
        }
        skipWhitespace();
        expect('}');
        return tag;
    }

    private ListTag readList() throws CommandSyntaxException {
        expect('[');
        ListTag list = new ListTag();
        skipWhitespace();
        while (canRead() && peek() != ']') {
            int start = pos;
            Tag element = readValue();
            if (!list.add(element)) {
                pos = start;
                throw error("Can't insert tag of type " + element.getId() + " into list of type " + list.getElementType());
            }
            if (!nextIsComma()) {
                break;
            }
            skipWhitespace();
        }
        skipWhitespace();
        expect(']');
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        char kind = text.charAt(pos);
        pos += 2;
        List<Long> values = new ArrayList<>();
        skipWhitespace();
        while (canRead() && peek() != ']') {
            int start = pos;
            Tag element = readValue();
            long min = kind == 'B' ? Byte.MIN_VALUE : kind == 'I' ? Integer.MIN_VALUE : Long.MIN_VALUE;
            long max = kind == 'B' ? Byte.MAX_VALUE : kind == 'I' ? Integer.MAX_VALUE : Long.MAX_VALUE;
            // Any whole-number tag that fits is accepted, so [L;1,2] reads like [L;1L,2L].
            boolean whole = element.getId() >= Tag.TAG_BYTE && element.getId() <= Tag.TAG_LONG;
            // The game's parser instead requires each element to have the array's own tag type, so
            // it rejects [L;1,2].
            long value = whole ? ((NumericTag) element).getAsLong() : 0;
            if (!whole || value < min || value > max) {
                pos = start;
                throw error("Invalid element in " + kind + " array");
            }
            values.add(value);
            if (!nextIsComma()) {
                break;
            }
            skipWhitespace();
        }
        skipWhitespace();
        expect(']');
        int n = values.size();
        switch (kind) {
            case 'B' -> {
                byte[] bytes = new byte[n];
                for (int i = 0; i < n; i++) {
                    bytes[i] = values.get(i).byteValue();
                }
                return ByteArrayTag.valueOf(bytes);
            }
            case 'I' -> {
                int[] ints = new int[n];
                for (int i = 0; i < n; i++) {
                    ints[i] = values.get(i).intValue();
                }
                return IntArrayTag.valueOf(ints);
            }
            default -> {
                long[] longs = new long[n];
                for (int i = 0; i < n; i++) {
                    longs[i] = values.get(i);
                }
                return LongArrayTag.valueOf(longs);
            }
        }
    }

    private Tag typeOf(String token) {
        try {
            if (FLOAT.matcher(token).matches()) {
                return FloatTag.valueOf(Float.parseFloat(stripSuffix(token)));
            }
            if (BYTE.matcher(token).matches()) {
                return ByteTag.valueOf(Byte.parseByte(stripSuffix(token)));
            }
            if (LONG.matcher(token).matches()) {
                return LongTag.valueOf(Long.parseLong(stripSuffix(token)));
            }
            if (SHORT.matcher(token).matches()) {
                return ShortTag.valueOf(Short.parseShort(stripSuffix(token)));
            }
            if (INT.matcher(token).matches()) {
                return IntTag.valueOf(Integer.parseInt(token));
            }
            if (DOUBLE.matcher(token).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(stripSuffix(token)));
            }
            if (PLAIN_DOUBLE.matcher(token).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(token));
            }
            if (SPECIAL.matcher(token).matches()) {
                char suffix = Character.toLowerCase(token.charAt(token.length() - 1));
                String number = stripSuffix(token);
                return suffix == 'f' ? FloatTag.valueOf(Float.parseFloat(number)) : DoubleTag.valueOf(Double.parseDouble(number));
            }
        } catch (NumberFormatException e) {
            // Out of range for its type: the game keeps such a token as text.
        }
        if (token.equalsIgnoreCase("true")) {
            return ByteTag.valueOf(true);
        }
        if (token.equalsIgnoreCase("false")) {
            return ByteTag.valueOf(false);
        }
        return StringTag.valueOf(token);
    }

    private static String stripSuffix(String token) { return token.substring(0, token.length() - 1); }

    private String readKey() throws CommandSyntaxException {
        skipWhitespace();
        if (!canRead()) {
            throw error("Expected key");
        }
        if (peek() == '"' || peek() == '\'') {
            return readQuoted();
        }
        String key = readPlain();
        if (key.isEmpty()) {
            throw error("Expected key");
        }
        return key;
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (canRead()) {
            char c = text.charAt(pos++);
            if (c == quote) {
                return sb.toString();
            }
            if (c == '\\') {
                if (!canRead()) {
                    break;
                }
                char escaped = text.charAt(pos++);
                // Either quote mark may be escaped here; the game's string reader allows only the
                // enclosing quote or a backslash after one.
                if (escaped != '\\' && escaped != '"' && escaped != '\'') {
                    pos--;
                    throw error("Invalid escape sequence '\\" + escaped + "' in quoted string");
                }
                sb.append(escaped);
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private String readPlain() {
        int start = pos;
        while (canRead() && isPlainChar(peek())) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private static boolean isPlainChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Skips whitespace and a comma if one comes next. */
    private boolean nextIsComma() {
        skipWhitespace();
        if (canRead() && peek() == ',') {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) {
            throw error("Expected '" + c + "'");
        }
        pos++;
    }

    private void skipWhitespace() {
        while (canRead() && Character.isWhitespace(peek())) {
            pos++;
        }
    }

    private boolean canRead() { return pos < text.length(); }

    private char peek() { return text.charAt(pos); }

    private CommandSyntaxException error(String message) {
        int from = Math.max(0, pos - 10);
        return new CommandSyntaxException(message + " at position " + pos + ": ..." + text.substring(from, Math.min(text.length(), pos)) + "<--[HERE]");
    }
}
