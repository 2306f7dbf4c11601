/**
 * Base class of the items of a form.
 */
public abstract class FormItem extends Widget {
    /**
     * The field name; unnamed items are not sent.
     */
    protected String text;
    protected Object data;
    protected HtmlForm screen;
    
    /**
     * Creates a basic item.
     */
    public FormItem(final HtmlForm owner) {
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

    /**
     * Focusable items also join the Browser's focus order.
     */
    public boolean isFocusable() {
        return true;
    }

    public void reset() { }
}
