/*
 * Keeps the input items of one HTML form together with its action and method, and hands
 * submissions and display requests to the owning Browser. Items are appended in document order,
 * and focusable ones are also registered with the browser as they arrive. collectValues turns the
 * items into a name-to-value table and passes it, with this form, to submitForm. resetItems calls
 * reset on every item.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public class HtmlForm {
    private Browser owner;
    private String action;
    private int method;
    private Vector items;

    public HtmlForm(Browser browser, String action, int method) {
        this.owner = browser;
        this.action = action;
        this.method = method;
        this.items = new Vector();
    }

    /**
     * Registration happens only here, so an item's focusability must already be settled when it is
     * added.
     */
    public void addItem(FormItem item) {
        if (item.isFocusable()) {
            this.owner.addFocusableItem(item);
        }
        this.items.addElement(item);
    }

    public void show(Displayable ui) {
        this.owner.show(ui);
    }

    public void refresh() {
        this.owner.refresh();
    }

    public String getAction() {
        return this.action;
    }

    public int getMethod() {
        return this.method;
    }

    public int size() {
        return this.items.size();
    }

    public FormItem getItem(int i) {
        return (FormItem)this.items.elementAt(i);
    }

    /**
     * Items with a null name or null data are skipped. A name's first value is stored as it is,
     * and later values for the same name merge into a Vector. Example: checkboxes named c with
     * data "x", "y" and "z" give "x", then [x, y], then [x, y, z].
     */
    public void collectValues() {
        Vector vector;
        Hashtable result = new Hashtable();
        for (int i = 0; i < this.items.size(); ++i) {
            Object valueObj;
            FormItem item = (FormItem)this.items.elementAt(i);
            String key = item.getText();
            Object value = item.getData();
            if (key == null || value == null) continue;
            if ((valueObj = result.get(key)) == null) {
                result.put(key, value);
                continue;
            }
            // repeated names are gathered into one Vector of values
            if (valueObj instanceof String) {
                vector = new Vector();
                vector.addElement(valueObj);
            } else {
                vector = valueObj instanceof Vector ? (Vector)valueObj : null;
            }
            // If the stored value is neither a String nor a Vector, the new value is dropped.
            if (vector == null) continue;
            if (value instanceof Vector) {
                for (int j = 0; j < ((Vector)value).size(); ++j) {
                    vector.addElement(((Vector)value).elementAt(j));
                }
            } else {
                vector.addElement(value);
            }
            result.put(key, vector);
        }
        this.owner.submitForm(this, result);
    }

    public void resetItems() {
        for (int i = 0; i < this.items.size(); ++i) {
            FormItem item = (FormItem)this.items.elementAt(i);
            item.reset();
        }
    }
}
