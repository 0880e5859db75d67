// Stand-in for Mojang's brigadier (not served here): a cursor over the command text.
package com.mojang.brigadier;

public class StringReader {
    private final String text;
    private int cursor;

    public StringReader(String text, int cursor) {
        this.text = text;
        this.cursor = cursor;
    }

    public String getString() { return text; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < text.length(); }
    public String getRemaining() { return text.substring(cursor); }

    /** The text up to the next space. */
    public String readUnquotedString() {
        // Any character but a space is taken here, unlike brigadier, which stops at characters
        // other than letters, digits and _-.+.
        int start = cursor;
        while (canRead() && text.charAt(cursor) != ' ') cursor++;
        return text.substring(start, cursor);
    }
}
