/* package */ class LayoutCell {
    /**
     * The panel holding this cell's content.
     */
    public Panel element;
    public int colSpan, rowSpan, valign, background;
    /**
     * Another cell given by the table when this one is created. It may be null.
     */
    public LayoutCell origin;
    public int x, y;
    public int minWidth, minHeight;
    public int fixedWidth, fixedHeight;
    private final TableLayout owner;
    
    /**
     * Position and minimum size stay zero here. Both fixed sizes are kept as passed in.
     */
    public LayoutCell(TableLayout owner, Panel element, int colSpan, int rowSpan,
            int fixedWidth, int fixedHeight, int valign, int background, LayoutCell origin) {
        this.owner = owner;
        this.element = element;
        this.colSpan = colSpan;
        this.valign = valign;
        this.rowSpan = rowSpan;
        this.background = background;
        this.origin = origin;
        this.fixedWidth = fixedWidth;
        this.fixedHeight = fixedHeight;
    }
}
