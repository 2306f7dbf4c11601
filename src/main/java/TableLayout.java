/*
 * Lays out panels in a grid whose cells may span several columns or rows, then paints each cell's
 * background, content and outline. Callers build the table with addRow and addCell, call
 * expandSpans once, and then call layout. expandSpans inserts placeholder cells for spans and
 * allocates the track arrays. layout sizes columns and rows from the measured cells, places each
 * cell's panel and reserves the table's area in the host panel. Placeholders have no panel and
 * point to their spanning cell through origin, so passes that touch panels skip them but still
 * count their grid slot.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class TableLayout extends Widget {

    /**
     * Width the table may fill, recomputed by layout from the host panel's inner width and
     * fixedWidth.
     */
    private int availableWidth;
    /**
     * Zero gives no explicit width, a negative value is a percentage of the host's inner width,
     * and a positive value is a pixel width used only when it is smaller than that inner width.
     */
    private int fixedWidth;
    /**
     * Only compared with zero, so it switches the cell and outer outlines on or off.
     */
    private int borderWidth;
    private int borderColor;
    private int backgroundColor;
    private int margin;
    private int gap;

    /**
     * One Vector per row, each holding LayoutCell entries; addCell always appends to the last one.
     */
    private Vector rows = new Vector();
    /**
     * Together with rowAlign, defaults that addRow sets for the cells added afterwards.
     */
    private int rowColor;
    private int rowAlign;

    /**
     * Allocated by expandSpans; layout and paint return early while they are still null.
     */
    private int[] rowHeights;
    private int[] columnWidths;

    /**
     * Set by layout; used for panel.advance and for the outer border in paint.
     */
    private int contentWidth;
    private int contentHeight;

    public TableLayout(int width, int border, int borderColour,
                       int backgroundColour, int margin, int gap) {
        fixedWidth = width;
        availableWidth = width;
        borderWidth = border;
        backgroundColor = backgroundColour;
        borderColor = borderColour;
        this.margin = margin;
        this.gap = gap;
        rowColor = backgroundColour;
    }

    /**
     * Moves the table origin and each real cell's stored position and panel; placeholders are
     * skipped because their element is null.
     */
    public void shiftX(int dx) {
        super.shiftX(dx);
        for (int i = 0; i < rows.size(); i++) {
            Vector row = (Vector) rows.elementAt(i);
            for (int j = 0; j < row.size(); j++) {
                LayoutCell cell = (LayoutCell) row.elementAt(j);
                if (cell.origin == null) {
                    cell.x += dx;
                    cell.element.shiftX(dx);
                }
            }
        }
    }

    public void shiftY(int dy) {
        super.shiftY(dy);
        for (int i = 0; i < rows.size(); i++) {
            Vector row = (Vector) rows.elementAt(i);
            for (int j = 0; j < row.size(); j++) {
                LayoutCell cell = (LayoutCell) row.elementAt(j);
                if (cell.origin == null) {
                    cell.y += dy;
                    cell.element.shiftY(dy);
                }
            }
        }
    }

    /**
     * Must run after all rows and cells are added and before layout, because it allocates the
     * arrays that layout checks.
     */
    public void expandSpans() {
        int max = 0;
        int rowsize = rows.size();
        for (int i = 0; i < rowsize; i++) {
            Vector row = (Vector) rows.elementAt(i);

            int j;
            for (j = 0; j < row.size(); j++) {
                LayoutCell cell = (LayoutCell) row.elementAt(j);
                if (cell.origin == null) {
                    // Inserts colSpan-1 placeholders right after the spanning cell, so a colSpan 3
                    // cell at column 0 occupies entries 0, 1 and 2. Placeholders keep the origin's
                    // rowSpan, so the next pass fills the rows below them too, and their non-null
                    // origin stops them from being expanded again.
                    for (int k = 1; k < cell.colSpan; k++) {
                        row.insertElementAt(new LayoutCell(
                                this, null, 1, cell.rowSpan, 0, 0,
                                cell.valign, 0, cell), j + 1);
                    }
                }
            }

            if (row.size() > max) {
                max = row.size();
            }
        }

        // Walks column by column, so a placeholder pushed into a lower row at column j is in place
        // before any later column of that row is read.
        for (int j = 0; j < max; j++) {
            for (int i = 0; i < rowsize; i++) {
                Vector row = (Vector) rows.elementAt(i);
                if (j < row.size()) {
                    LayoutCell cell = (LayoutCell) row.elementAt(j);
                    if (cell.rowSpan > 1) {
                        LayoutCell origin = cell;
                        // A horizontal placeholder refers to its spanning cell, so the vertical
                        // placeholders under it point at the real cell too.
                        if (cell.origin != null) {
                            origin = cell.origin;
                        }
                        // Stops at the last row, so a span reaching past the table is cut short.
                        for (int k = 1; (k < cell.rowSpan) && (i + k < rowsize); k++) {
                            row = (Vector) rows.elementAt(i + k);
                            // A lower row with fewer than j entries gets the placeholder appended
                            // at its end instead.
                            if (j < row.size()) {
                                row.insertElementAt(new LayoutCell(
                                        this, null, 1, 1, 0, 0, cell.valign, 0, origin),
                                        j);
                            } else {
                                row.addElement(new LayoutCell(
                                        this, null, 1, 1, 0, 0, cell.valign, 0, origin));
                            }
                        }
                    }
                }

                if (row.size() > max) {
                    max = row.size();
                }
            }
        }

        // Sized to the row count and to the largest column count seen; the arrays start at zero,
        // and both loops set that explicitly.
        rowHeights = new int[rowsize];
        columnWidths = new int[max];

        for (int i = 0; i < rowsize; i++) {
            rowHeights[i] = 0;
        }

        for (int i = 0; i < max; i++) {
            columnWidths[i] = 0;
        }
    }

    /**
     * Later addCell calls fall back on this row's alignment and colour.
     */
    public void addRow(int valign, int colour) {
        Vector row = new Vector();
        rows.addElement(row);
        rowColor = colour;
        rowAlign = valign;
    }

    /**
     * Requires an earlier addRow, because lastElement throws NoSuchElementException on an empty
     * Vector. width uses the same rule as fixedWidth: zero, a negative percentage or positive
     * pixels.
     */
    public void addCell(Panel panel, int colSpan, int rowSpan, int width,
                        int height, int alignment, int colour) {
        Vector row = (Vector) rows.lastElement();

        // A negative colour takes the row colour, but only when that colour is non-negative.
        if (colour < 0 && rowColor >= 0) {
            colour = rowColor;
        }

        if (alignment == -1) {
            alignment = rowAlign;
        }

        row.addElement(new LayoutCell(this, panel, colSpan, rowSpan, width, height,
                alignment, colour, null));
        // The table margin becomes padding on all four sides of the cell's panel.
        panel.setPaddingLeft(margin);
        panel.setPaddingTop(margin);
        panel.setPaddingRight(margin);
        panel.setPaddingBottom(margin);
    }

    /**
     * Sizes the tracks in four passes: measure cells, fit the columns to availableWidth, widen
     * tracks for spanning cells, then place the panels.
     */
    public void layout(Panel panel) {
        if (columnWidths == null) return;
        if (columnWidths.length == 0) return;

        availableWidth = panel.getWidth() - panel.getPaddingLeft() - panel.getPaddingRight();
        // Example: with an inner width of 200 and fixedWidth -50, availableWidth becomes
        // 200*50/100 - 1 = 99.
        if (fixedWidth < 0) {
            availableWidth = ((availableWidth * -fixedWidth) / 100) - 1;
        } else if (fixedWidth > 0 && fixedWidth < availableWidth) {
            availableWidth = fixedWidth;
        }

        // Ends any partly filled line first, so the cursor gives the table's top-left corner.
        if (!panel.isLineEmpty()) {
            panel.flushRow(0);
        }

        x = panel.getCursorX();
        y = panel.getCursorY();

        // Holds the largest width any cell requested for each column.
        int[] userwidths = new int[columnWidths.length];
        for (int i = 0; i < userwidths.length; i++) {
            userwidths[i] = 0;
        }

        for (int i = 0; i < rows.size(); i++) {
            Vector row = (Vector) rows.elementAt(i);

            for (int j = 0; j < row.size(); j++) {
                LayoutCell cell = (LayoutCell) row.elementAt(j);
                if (cell.origin == null) {
                    if (cell.fixedWidth == 0) {
                        // A cell with no requested width is laid out at the full available width
                        // before its preferred width is read.
                        cell.element.setWidth(availableWidth);
                    } else if (cell.fixedWidth < 0) {
                        int size = (availableWidth * -cell.fixedWidth) / 100;
                        cell.element.setWidth(size);
                        if (size > userwidths[j]) { userwidths[j] = size; }
                    } else {
                        int size = cell.fixedWidth;
                        cell.element.setWidth(cell.fixedWidth);
                        if (size > userwidths[j]) { userwidths[j] = size; }
                    }

                    // hmm.. this may cause trouble with the underlying
                    // layout model?
                    cell.element.layout(null);

                    // The measured width is raised to the requested width, so a cell is never
                    // narrower than it asked to be.
                    cell.minWidth = cell.element.getPreferredWidth();
                    if (cell.fixedWidth < 0) {
                        if (cell.minWidth < (availableWidth * -cell.fixedWidth) / 100) {
                            cell.minWidth = (availableWidth * -cell.fixedWidth) / 100;
                        }
                    } else if (cell.fixedWidth > 0) {
                        if (cell.minWidth < cell.fixedWidth) {
                            cell.minWidth = cell.fixedWidth;
                        }
                    }

                    cell.minHeight = cell.element.getHeight();

                    // Spanning cells do not set single tracks here; the span pass below handles
                    // them.
                    if (cell.rowSpan == 1 && cell.minHeight > rowHeights[i]) {
                        rowHeights[i] = cell.minHeight;
                    }

                    if (cell.colSpan == 1 && cell.minWidth > columnWidths[j]) {
                        columnWidths[j] = cell.minWidth;
                    }
                }
            }
        }

        int totalColumnWidth = 0;

        for (int i = 0; i < columnWidths.length; i++) {
            // A requested width replaces the measured one, even when it is narrower.
            if (userwidths[i] > 0) {
                columnWidths[i] = userwidths[i];
            }
            totalColumnWidth += columnWidths[i];
        }

        // Spare room is shared out only when the table has an explicit width. Example: 99
        // available, columns totalling 60, 4 columns: inc = 9, so the total becomes 96 and the
        // remainder is dropped.
        if (totalColumnWidth < availableWidth) {
            if (fixedWidth != 0) {
                int inc = (availableWidth - totalColumnWidth) / columnWidths.length;

                for (int i = 0; i < columnWidths.length; i++) {
                    columnWidths[i] += inc;
                }
            }
        } else {
            // Shrinks only the columns wider than an even share that have no requested width.
            // Example: 100 available, columns 70, 50 and 10: overflow 30, share 33, two columns
            // shrinkable, inc 15, giving 55, 35 and 10.
            int overflow = totalColumnWidth - availableWidth;
            int defaultColWidth = availableWidth / columnWidths.length;

            int shrinkable = 0;
            int minColWidth = 100000;

            for (int i = 0; i < columnWidths.length; i++) {
                if (columnWidths[i] > defaultColWidth) {
                    if (userwidths[i] <= 0) {
                        shrinkable++;
                    }
                }
                if (columnWidths[i] < minColWidth) {
                    minColWidth = columnWidths[i];
                }
            }

            if (shrinkable > 0) {
                int inc = overflow / shrinkable;

                for (int i = 0; i < columnWidths.length; i++) {
                    if (columnWidths[i] > defaultColWidth) {
                        if (userwidths[i] <= 0) {
                            columnWidths[i] -= inc;
                            if (columnWidths[i] < 0) {
                                // A column pushed below zero falls back to the narrowest width
                                // measured before shrinking.
                                columnWidths[i] = minColWidth;
                            }
                        }
                    }
                }
            }
        }


        // Widens the spanned tracks when a spanning cell needs more room. Example: minWidth 100
        // over columns 30 and 40 gives incr (100-70)/2 = 15, so the columns become 45 and 55.
        for (int i = 0; i < rows.size(); i++) {
            Vector row = (Vector) rows.elementAt(i);

            for (int j = 0; j < row.size(); j++) {
                LayoutCell cell = (LayoutCell) row.elementAt(j);
                if (cell.origin == null) {
                    if (cell.colSpan > 1) {
                        int width = 0;
                        for (int k = j; k < j + cell.colSpan && k < columnWidths.length; k++) {
                            width += columnWidths[k];
                        }

                        if (width >= cell.minWidth) {
                            cell.minWidth = width;
                        } else {
                            int incr = (cell.minWidth - width) / cell.colSpan;

                            for (int k = j; k < j + cell.colSpan && k < columnWidths.length; k++) {
                                columnWidths[k] += incr;
                            }
                        }
                    }

                    if (cell.rowSpan > 1) {
                        int height = 0;

                        // The sum stops at the last row, matching the truncation in expandSpans.
                        for (int k = i; k < i + cell.rowSpan && k < rowHeights.length; k++) {
                            height += rowHeights[k];
                        }

                        if (height >= cell.minHeight) {
                            cell.minHeight = height;
                        } else {
                            int incr = (cell.minHeight - height) / cell.rowSpan;

                            for (int k = i; k < i + cell.rowSpan && k < rowHeights.length; k++) {
                                rowHeights[k] += incr;
                            }
                        }
                    }
                }
            }
        }

        int cursorY = 0;
        contentWidth = 0;

        for (int i = 0; i < rows.size(); i++) {
            int cursorX = 0;
            Vector row = (Vector) rows.elementAt(i);
            for (int j = 0; j < row.size(); j++) {
                LayoutCell cell = (LayoutCell) row.elementAt(j);
                // Every entry, placeholders included, takes its track sizes here, and paint draws
                // rectangles from these values.
                if (cell.rowSpan == 1) {
                    cell.minHeight = rowHeights[i];
                } else {
                    cell.minHeight = 0;
                    for (int k = i; k < i + cell.rowSpan && k < rowHeights.length; k++) {
                        cell.minHeight += rowHeights[k];
                    }
                }

                if (cell.colSpan == 1) {
                    cell.minWidth = columnWidths[j];
                } else {
                    cell.minWidth = 0;
                    for (int k = j; k < j + cell.colSpan && k < columnWidths.length; k++) {
                        cell.minWidth += columnWidths[k];
                    }
                }

                if (cell.origin == null) {
                    cell.element.x = cursorX + x;
                    cell.element.y = cursorY + y;

                    cell.x = cell.element.x;
                    cell.y = cell.element.y;

                    // force full size
                    cell.element.setWidth(cell.minWidth);

                    // hmm.. this may cause trouble with the underlying
                    // layout model?
                    cell.element.layout(null);

                    // Laying out again at the final width can make the panel taller, so the row
                    // grows; only cells placed after this point see the new height.
                    if (cell.element.getHeight() > rowHeights[i]) {
                        rowHeights[i] = cell.element.getHeight();
                        cell.minHeight = rowHeights[i];
                    }

                    // vertical alignment: 1 centres the element, 2 moves it to the bottom
                    switch (cell.valign) {
                        case 1:
                            // Example: a slot 40 high holding a 30-high panel is shifted down by
                            // 5.
                            cell.element.shiftY((cell.minHeight - cell.element.getHeight()) / 2);
                            break;

                        case 2:
                            cell.element.shiftY(cell.minHeight - cell.element.getHeight());
                            break;

                        default:
                            break;
                    }
                }

                // The cursor also advances for placeholders, so the next real cell lands in its
                // own column.
                cursorX += columnWidths[j];
            }

            // Resets the height of each single-row cell to the final row height, so its background
            // and outline cover the whole row.
            for (int j = 0; j < row.size(); j++) {
                LayoutCell cell = (LayoutCell) row.elementAt(j);
                if (cell.origin == null && cell.rowSpan == 1) {
                    cell.minHeight = rowHeights[i];
                }
            }

            if (cursorX > contentWidth) contentWidth = cursorX;
            cursorY += rowHeights[i];
        }

        contentHeight = cursorY;

        // Passes the table and its measured content size to the host panel.
        panel.addDeferred(this);
        panel.advance(contentWidth, contentHeight);
    }

    /**
     * Draws nothing until expandSpans has allocated the tracks.
     */
    public void paint(Graphics graphics, int dx, int dy) {
        if (columnWidths == null) return;
        if (columnWidths.length <= 0) return;

        for (int i = 0; i < rows.size(); i++) {
            Vector row = (Vector) rows.elementAt(i);

            for (int j = 0; j < row.size(); j++) {
                LayoutCell cell = (LayoutCell) row.elementAt(j);
                if (cell.origin == null) {
                    // A negative cell colour falls back to the table background, and a negative
                    // table background leaves the cell unfilled.
                    if (cell.background >= 0) {
                        graphics.setColor(cell.background);
                        graphics.fillRect(cell.x + dx, cell.y + dy, cell.minWidth, cell.minHeight);
                    } else {
                        if (backgroundColor >= 0) {
                            graphics.setColor(backgroundColor);
                            graphics.fillRect(cell.x + dx, cell.y + dy, cell.minWidth, cell.minHeight);
                        }
                    }

                    // The panel is painted over its background, and the outline is drawn last so
                    // it sits on top of both.
                    cell.element.paint(graphics, dx, dy);
                    if (borderWidth > 0) {
                        graphics.setColor(borderColor);
                        graphics.drawRect(cell.x + dx, cell.y + dy, cell.minWidth, cell.minHeight);
                    }
                }
            }
        }

        // Outlines the whole content area, using the size stored by the last layout.
        if (borderWidth > 0) {
            graphics.setColor(borderColor);
            graphics.drawRect(x + dx, y + dy, contentWidth, contentHeight);
        }
    }
}
