// Stand-in for Minecraft's Overlay (not served here): a loading overlay that blocks input while shown.
package net.minecraft.client.gui.screens;

/**
 * Minecraft's Overlay is a Renderable with an isPauseScreen method; this one has no members.
 */
public abstract class Overlay {
}
