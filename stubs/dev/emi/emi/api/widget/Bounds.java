// Stand-in for the EMI API (not served here): a screen rectangle.
package dev.emi.emi.api.widget;

public record Bounds(int x, int y, int width, int height) {
}
