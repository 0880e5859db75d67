/*
 * Limits typed input for a return address to MAX_UNITS UTF-16 units and checks stored text for
 * length and properly paired surrogates.
 */
package dev.dalreto.feedmepackages.domain;

public final class ReturnAddress {
    public static final int MAX_UNITS = 128;
    /**
     * A UTF-16 unit takes at most three UTF-8 bytes, so 128 units fit in 384 bytes.
     */
    public static final int MAX_BYTES = MAX_UNITS * 3;

    private ReturnAddress() {}

    public static String appendInput(String current, String input) {
        var result = new StringBuilder(current);
        for (int index = 0; index < input.length(); ) {
            var codePoint = input.codePointAt(index);
            index += Character.charCount(codePoint);
            // Control characters and unpaired surrogates, which codePointAt returns as themselves,
            // are dropped.
            if (Character.isISOControl(codePoint)
                    || codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE) continue;
            if (result.length() == MAX_UNITS) break;
            // With 127 units used, a two-unit character is skipped, yet a later one-unit character
            // can still be appended.
            if (result.length() + Character.charCount(codePoint) <= MAX_UNITS)
                result.appendCodePoint(codePoint);
        }
        return result.toString();
    }

    public static boolean valid(String text) {
        if (text == null || text.length() > MAX_UNITS) return false;
        for (int index = 0; index < text.length(); index++) {
            var unit = text.charAt(index);
            if (Character.isHighSurrogate(unit)) {
                if (++index >= text.length() ||
                        !Character.isLowSurrogate(text.charAt(index)))
                    return false;
            } else if (Character.isLowSurrogate(unit))
                return false;
        }
        return true;
    }
}
