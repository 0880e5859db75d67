// Stand-in for Minecraft's Font (not served here): every character is 6 pixels wide, as most of the default font is.
package net.minecraft.client.gui;

public class Font {
    private static final int CHAR_WIDTH = 6;

    public int width(String text) {
        // Formatting codes count as characters here; Minecraft's Font gives them no width.
        return CHAR_WIDTH * text.codePointCount(0, text.length());
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        int count = text.codePointCount(0, text.length());
        return chars >= count ? text : text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
