// Stand-in for Minecraft's game Window (not served here): only the GUI-scaled size, which the host may change.
package com.mojang.blaze3d.platform;

public final class Window {
    /**
     * Minecraft derives these from the framebuffer and GUI scale instead.
     */
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;

    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int getGuiScaledHeight() { return guiScaledHeight; }
    /** The window in pixels, at a GUI scale of 2. */
    public int getScreenWidth() { return guiScaledWidth * 2; }
    public int getScreenHeight() { return guiScaledHeight * 2; }

    public void setGuiScaledSize(int width, int height) {
        guiScaledWidth = width;
        guiScaledHeight = height;
    }
}
