/* package */ class LayoutCell {
    public Panel element;
    public int x, y, width, height;
    public LayoutCell next;
    public int weightX, weightY;
    public int minWidth, minHeight;
    public int gapX, gapY;
    private final TableLayout owner;
    
    public LayoutCell(TableLayout owner, Panel element, int x, int y,
            int gapX, int gapY, int width, int height, LayoutCell next) {
        this.owner = owner;
        this.element = element;
        this.x = x;
        this.width = width;
        this.y = y;
        this.height = height;
        this.next = next;
        this.gapX = gapX;
        this.gapY = gapY;
    }
}
