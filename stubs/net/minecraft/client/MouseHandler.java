// Stand-in for Minecraft's MouseHandler (not served here): the pointer in window pixels, set by the host.
package net.minecraft.client;

public class MouseHandler {
    private double x;
    private double y;

    public double xpos() { return x; }
    public double ypos() { return y; }

    /**
     * Minecraft's MouseHandler has no such setter; its GLFW cursor callbacks move it.
     */
    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
