import javax.microedition.lcdui.Graphics;

/**
 * A widget that sets the current alignment on it's parent panel.
 */
public class AlignmentItem extends Widget {
    /** The alignment to apply */
    public int alignment;
    
    /**
     * Constructs a new alignment item.
     */
    public AlignmentItem(int alignment) {
        this.alignment = alignment;
    }
    
    /**
     * Applies the alignment to the parent panel.
     */
    public void layout(Panel parent) {
        parent.setAlignment(alignment);
    }
    
    /**
     * Paint if required (not required by this widget).
     */
    public void paint(Graphics g, int offsetX, int offsetY) {
    }
}
