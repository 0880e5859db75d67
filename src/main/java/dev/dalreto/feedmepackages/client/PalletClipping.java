/*
 * Clips one quad against one plane, either as float vertex arrays for PalletClipBuffers or as
 * packed int vertex data. Both walk each edge from the previous vertex to the current one, adding
 * an interpolated point where the edge crosses the plane and adding the current vertex when it is
 * kept, which yields 0, 3, 4 or 5 points.
 */
package dev.dalreto.feedmepackages.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PalletClipping {
    private PalletClipping() {}

    // Clips one quad against the plane, keeping the side where the distance is <= 0
    static List<float[]> clip(float[][] vertices, float nx, float ny, float nz, float limit) {
        var output = new ArrayList<float[]>(5);
        var previous = vertices[3];
        float before = distance(previous, nx, ny, nz, limit);
        for (var current : vertices) {
            float after = distance(current, nx, ny, nz, limit);
            if ((before <= 0) != (after <= 0)) {
                float t = before / (before - after);
                var cut = new float[current.length];
                for (int i = 0; i < cut.length; i++) cut[i] = mix(previous[i], current[i], t);
                output.add(cut);
            }
            if (after <= 0) output.add(current);
            previous = current; before = after;
        }
        return output;
    }

    static float distance(float[] vertex, float nx, float ny, float nz, float limit) {
        return vertex[0] * nx + vertex[1] * ny + vertex[2] * nz - limit;
    }

    /**
     * Expects 32 ints, eight per vertex, with z stored as float bits at index 2; vertices with z
     * at or below the plane are kept.
     */
    public static List<int[]> clip(int[] data, float plane) {
        if (data.length != 32) throw new IllegalArgumentException("Expected four BLOCK-format vertices");
        var output = new ArrayList<int[]>(5);
        var previous = Arrays.copyOfRange(data, 24, 32);
        boolean before = z(previous) <= plane;
        for (int i = 0; i < 4; i++) {
            var current = Arrays.copyOfRange(data, i * 8, i * 8 + 8);
            boolean inside = z(current) <= plane;
            if (inside != before) output.add(intersection(previous, current, plane));
            if (inside) output.add(current);
            previous = current; before = inside;
        }
        return output;
    }

    private static float z(int[] v) { return Float.intBitsToFloat(v[2]); }

    /**
     * Interpolates the floats at indices 0, 1, 2, 4 and 5, then sets z exactly to the plane. It
     * blends index 3 as four unsigned bytes, 6 as two 16-bit halves and 7 as signed bytes, and
     * copies any other int from a.
     */
    private static int[] intersection(int[] a, int[] b, float plane) {
        float t = (plane - z(a)) / (z(b) - z(a));
        var v = a.clone();
        for (int k : new int[]{0, 1, 2, 4, 5}) v[k] = Float.floatToRawIntBits(
                mix(Float.intBitsToFloat(a[k]), Float.intBitsToFloat(b[k]), t));
        v[2] = Float.floatToRawIntBits(plane);
        v[3] = packed(a[3], b[3], t, 8, false);
        v[6] = packed(a[6], b[6], t, 16, false);
        v[7] = packed(a[7], b[7], t, 8, true);
        return v;
    }

    /**
     * Blends each lane of the given bit width separately and masks it back into place. Signed
     * lanes are sign-extended first, so blending 0xFF with 0x01 halfway gives 0 rather than 128.
     */
    private static int packed(int a, int b, float t, int bits, boolean signed) {
        int mask = (1 << bits) - 1, result = 0;
        for (int shift = 0; shift < 32; shift += bits) {
            int x = a >>> shift & mask, y = b >>> shift & mask;
            if (signed) { x = (byte) x; y = (byte) y; }
            result |= (Math.round(mix(x, y, t)) & mask) << shift;
        }
        return result;
    }

    private static float mix(float a, float b, float t) { return a + (b - a) * t; }
}
