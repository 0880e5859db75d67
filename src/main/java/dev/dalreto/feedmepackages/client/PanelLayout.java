/*
 * Computes the pixel rectangles of the logistics panel to the left of a container menu from a
 * cache snapshot's total, first and count. The factory of builds an immutable layout: a single tab
 * when folded, otherwise cells placed row-major, an optional scrollbar, the address field and an
 * optional maid pickup row. Callers hit-test cells with cellAt and cell, and drive the scrollbar
 * through thumb and firstAt, which map between the first row shown and the thumb position in
 * opposite directions. control places a pop-up box next to a cell and keeps it on screen.
 */
package dev.dalreto.feedmepackages.client;

import dev.dalreto.feedmepackages.domain.CacheGrid;
import dev.dalreto.feedmepackages.domain.CacheViewport;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen geometry of the logistics panel left of a container screen: the cache cells with a
 * scrollbar, the return address field below them and, for a maid's cache, her pickup switch
 * below that; or only a tab while folded.
 */
public final class PanelLayout {
    public record Rect(int x, int y, int width, int height) {
        /** Half-open, so neighbouring cells never share a point. */
        public boolean contains(double px, double py) {
            // A cell at x 10 with width 18 covers 10 up to but not including 28; x 28 belongs to
            // the next cell.
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }

    /** A drawn cell: its cache slot and its screen bounds. */
    public record CellBox(int slot, Rect bounds) {}

    /**
     * Side in pixels of every square cell.
     */
    static final int CELL = 18;
    /** Rows shown at once; CacheViewport scrolls so that six rows stay filled. */
    static final int ROWS = CacheViewport.SIZE / CacheViewport.COLUMNS;
    /**
     * GAP separates the panel from the menu, BAR is the scrollbar width, FIELD the height of the
     * address and pickup rows, and EDGE both the screen margin and the space between those two
     * rows.
     */
    private static final int PAD = 5, GAP = 4, BAR = 4, FIELD = 12, EDGE = 2, TAB_WIDTH = 12, TAB_HEIGHT = 20;

    final boolean folded;
    /** The whole panel, or the tab while folded. */
    final Rect panel;
    /** Null when every row fits. */
    final Rect scrollbar;
    /** Null while folded. */
    final Rect address;
    /** Null unless the cache is a maid's. */
    final Rect pickup;
    final List<CellBox> cells;
    final int columns;
    /**
     * Rows in view, the row of the first shown slot, and the highest row the view can start at.
     */
    private final int rows, firstRow, lastRow;

    private PanelLayout(boolean folded, Rect panel, Rect scrollbar, Rect address, Rect pickup, List<CellBox> cells, int columns,
                        int rows, int firstRow, int lastRow) {
        this.folded = folded;
        this.panel = panel;
        this.scrollbar = scrollbar;
        this.address = address;
        this.pickup = pickup;
        this.cells = cells;
        this.columns = columns;
        this.rows = rows;
        this.firstRow = firstRow;
        this.lastRow = lastRow;
    }

    /** Columns that fit between the screen edge and the menu at anchor, from 1 to 6. */
    static int columnsFor(int anchor) {
        // Anchor 100 gives (100 - 4 - 10 - 4 - 2 - 2) / 18 = 4 columns; anchor 30 rounds to 0 and
        // is raised to 1.
        return Math.clamp((anchor - GAP - 2 * PAD - BAR - 2 - EDGE) / CELL, 1, CacheViewport.COLUMNS);
    }

    /** How many cells of a snapshot are drawn; the server sends more than fit when columns are limited. */
    static int visible(int total, int columnLimit, int count) {
        int columns = CacheGrid.columnsFor(total, columnLimit);
        // The count is capped at the columns times at most ROWS rows, so extra cells from the
        // server are never placed.
        return Math.min(count, columns * Math.min(ROWS, CacheGrid.rowsFor(total, columns)));
    }

    /**
     * anchor is the left edge of the menu and top its top edge; first, total and count come from
     * the snapshot being shown.
     */
    static PanelLayout of(int anchor, int top, int columnLimit, int total, int first, int count, boolean folded, boolean maid) {
        if (folded) {
            // Only the tab is kept; it sits GAP to the left of the anchor with no cells,
            // scrollbar, address or pickup.
            return new PanelLayout(true, new Rect(anchor - GAP - TAB_WIDTH, top, TAB_WIDTH, TAB_HEIGHT), null, null, null,
                    List.of(), 1, 0, 0, 0);
        }
        int columns = CacheGrid.columnsFor(total, columnLimit);
        int rows = Math.min(ROWS, CacheGrid.rowsFor(total, columns));
        // Dividing the last possible first slot by the column count turns it into the last row the
        // view can start at.
        int lastRow = CacheViewport.lastFirst(total, columnLimit) / columns;
        // The width follows the column limit, not the cell count, so the address field stays usable
        // and the scrollbar space is always kept.
        int width = PAD + columnLimit * CELL + 2 + BAR + PAD;
        // Three pixels separate the cells from the address field; with no rows the field moves up
        // to the top padding.
        int gridBottom = rows > 0 ? rows * CELL + 3 : 0;
        int x = anchor - GAP - width, gridX = x + PAD, gridY = top + PAD;
        var cells = new ArrayList<CellBox>();
        for (int i = 0; i < visible(total, columnLimit, count); i++) {
            // Cells run row-major: with 6 columns, cell 7 lands in column 1 of row 1.
            cells.add(new CellBox(first + i, new Rect(gridX + i % columns * CELL, gridY + i / columns * CELL, CELL, CELL)));
        }
        // A scrollbar exists only when the view can start past row 0, that is when some rows don't
        // fit.
        Rect scrollbar = lastRow > 0 ? new Rect(gridX + columnLimit * CELL + 2, gridY, BAR, rows * CELL) : null;
        Rect address = new Rect(gridX, gridY + gridBottom, width - 2 * PAD, FIELD);
        Rect pickup = maid ? new Rect(gridX, address.y() + FIELD + EDGE, address.width(), FIELD) : null;
        // Padding, grid, address field and, for a maid, the spacing and pickup row, plus the
        // bottom padding.
        int height = PAD + gridBottom + FIELD + (maid ? EDGE + FIELD : 0) + PAD;
        return new PanelLayout(false, new Rect(x, top, width, height), scrollbar, address, pickup,
                List.copyOf(cells), columns, rows, first / columns, lastRow);
    }

    CellBox cellAt(double x, double y) {
        for (var cell : cells) if (cell.bounds().contains(x, y)) return cell;
        return null;
    }

    CellBox cell(int slot) {
        for (var cell : cells) if (cell.slot() == slot) return cell;
        return null;
    }

    /** The scrollbar thumb, sized by the share of rows in view. */
    Rect thumb() {
        // Needs a scrollbar, which also guarantees lastRow > 0 for the division below. A 108 px
        // bar with 6 rows in view and lastRow 6 gives a 54 px thumb, never under 6 px.
        int height = Math.max(6, scrollbar.height() * rows / (lastRow + rows));
        // The thumb moves in proportion to firstRow / lastRow; the min keeps it inside the bar.
        int y = scrollbar.y() + (scrollbar.height() - height) * Math.min(firstRow, lastRow) / lastRow;
        return new Rect(scrollbar.x(), y, BAR, height);
    }

    /** The first slot that puts the thumb's centre under the mouse. */
    int firstAt(double mouseY) {
        int height = thumb().height();
        double span = Math.max(1, scrollbar.height() - height);
        // The reverse of thumb: with a 54 px thumb and span 54 and lastRow 6, a pointer 54 px
        // below the bar's top gives 27 / 54 * 6 = row 3.
        int row = (int) Math.round((mouseY - scrollbar.y() - height / 2.0) / span * lastRow);
        // The row is clamped into range and turned back into a slot by multiplying by the column
        // count.
        return Math.clamp(row, 0, lastRow) * columns;
    }

    /** The cell control box below its cell, or above it near the bottom, kept on screen. */
    static Rect control(Rect cell, int screenWidth, int screenHeight) {
        int width = CellControlGeometry.WIDTH, height = CellControlGeometry.HEIGHT;
        // Centred under the cell, then kept EDGE px from both sides; the max keeps the range valid
        // on screens narrower than the box.
        int x = Math.clamp(cell.x() + CELL / 2 - width / 2, EDGE, Math.max(EDGE, screenWidth - width - EDGE));
        int y = cell.y() + CELL + 2;
        // If the box would pass the bottom margin, it goes 2 px above the cell instead, but no
        // higher than EDGE.
        if (y + height > screenHeight - EDGE) y = Math.max(EDGE, cell.y() - height - 2);
        return new Rect(x, y, width, height);
    }
}
