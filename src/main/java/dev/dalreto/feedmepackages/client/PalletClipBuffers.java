/*
 * Wraps a buffer source so that quads drawn through it lose any part past a plane fixed in the
 * tool's pose. Each quad buffer is handed out as a Cut that holds up to four vertices, tests them
 * against the plane, and writes a whole quad, a clipped polygon or nothing to the real buffer.
 * Buffers in other modes pass straight through. Buffered vertices are written when a fifth vertex
 * starts, when another buffer is requested, or on close, so callers close after drawing.
 */
package dev.dalreto.feedmepackages.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

// Clips quads against the tool's rear plane; buffers that are not quads pass through unclipped.
final class PalletClipBuffers implements MultiBufferSource, AutoCloseable {
    private final MultiBufferSource target;
    private final float nx, ny, nz, limit;
    private final List<Cut> pending = new ArrayList<>();

    /**
     * Row 2 of the inverse pose gives a vertex's tool-space z as m02*x + m12*y + m22*z + m32, so
     * distance is that z minus rearPlane, and points with z at or below rearPlane are kept.
     */
    PalletClipBuffers(MultiBufferSource target, PoseStack toolPose, float rearPlane) {
        this.target = target;
        var inverse = new Matrix4f(toolPose.last().pose()).invert();
        nx = inverse.m02(); ny = inverse.m12(); nz = inverse.m22();
        limit = rearPlane - inverse.m32();
    }

    @Override public VertexConsumer getBuffer(RenderType type) {
        // Flushes every pending Cut before the target is asked for another buffer, so earlier
        // quads are written first.
        close();
        var output = target.getBuffer(type);
        if (type.mode() != VertexFormat.Mode.QUADS) return output;
        var cut = new Cut(output);
        pending.add(cut);
        return cut;
    }

    @Override public void close() { pending.forEach(Cut::flush); }

    // Holds one quad: 16 floats per vertex for position, color, uv, uv1, uv2 and normal
    private final class Cut implements VertexConsumer {
        private final VertexConsumer output;
        private final float[][] vertices = new float[4][16];
        /**
         * Index of the last stored vertex, -1 when empty; the attribute setters write into that
         * vertex.
         */
        private int current = -1;

        Cut(VertexConsumer output) { this.output = output; }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            if (current == 3) flush();
            var vertex = vertices[++current];
            // Zeroing makes any attribute that is never set come out as 0.
            Arrays.fill(vertex, 0f);
            vertex[0] = x; vertex[1] = y; vertex[2] = z;
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            var vertex = vertices[current];
            vertex[3] = r; vertex[4] = g; vertex[5] = b; vertex[6] = a;
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) {
            var vertex = vertices[current];
            vertex[7] = u; vertex[8] = v;
            return this;
        }

        @Override public VertexConsumer setUv1(int u, int v) {
            var vertex = vertices[current];
            vertex[9] = u; vertex[10] = v;
            return this;
        }

        @Override public VertexConsumer setUv2(int u, int v) {
            var vertex = vertices[current];
            vertex[11] = u; vertex[12] = v;
            return this;
        }

        @Override public VertexConsumer setNormal(float x, float y, float z) {
            var vertex = vertices[current];
            vertex[13] = x; vertex[14] = y; vertex[15] = z;
            return this;
        }

        private void flush() {
            if (current < 0) return;
            // A quad with fewer than four vertices is passed through as it stands.
            if (current != 3) for (int i = 0; i <= current; i++) emit(vertices[i]);
            else {
                int inside = 0;
                for (var v : vertices) if (PalletClipping.distance(v, nx, ny, nz, limit) <= 0) inside++;
                // A quad with all four vertices inside is emitted unchanged; one with none inside
                // is dropped.
                if (inside == 4) for (var v : vertices) emit(v);
                else if (inside > 0) {
                    var p = PalletClipping.clip(vertices, nx, ny, nz, limit);
                    // Four points stay a quad; other polygons are fanned into degenerate quads
                    if (p.size() == 4) p.forEach(this::emit);
                    else for (int i = 1; i < p.size() - 1; i++) {
                        // A triangle becomes one quad that repeats its last point, and five points
                        // give two quads, for i = 1 and 2, fanned from point 0.
                        emit(p.get(0)); emit(p.get(i)); emit(p.get(i + 1)); emit(p.get(i + 1));
                    }
                }
            }
            current = -1;
        }

        /**
         * Integer attributes were stored as floats, so rounding turns stored or interpolated
         * values back into ints.
         */
        private void emit(float[] v) {
            output.addVertex(v[0], v[1], v[2])
                    .setColor(Math.round(v[3]), Math.round(v[4]), Math.round(v[5]), Math.round(v[6]))
                    .setUv(v[7], v[8]).setUv1(Math.round(v[9]), Math.round(v[10]))
                    .setUv2(Math.round(v[11]), Math.round(v[12])).setNormal(v[13], v[14], v[15]);
        }
    }
}
