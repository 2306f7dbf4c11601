/**
 * Base class of the items of a form.
 */
public abstract class Item2 extends Widget {
    protected String text;
    protected Object data;
    protected Form2 screen;
    
    /**
     * Creates a basic item.
     */
    public Item2(final Form2 owner) {
        this.screen = owner;
    }
    
    /**
     * Get the text of the GUI item.
     */
    public String getText() {
        return text;
    }

    public Object getData() {
        return data;
    }

    public boolean isFocusable() {
        return true;
    }

    public void activate() { }
}
