// Stand-in for Minecraft's VertexFormat (not served here): a format with no element layout.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    VertexFormat() {}

    public enum Mode {
        /**
         * Only QUADS exists here; Minecraft's Mode has more.
         */
        QUADS
    }
}
