import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public class Form2 {
    private Browser owner;
    private String title;
    private int index;
    private Vector items;

    public Form2(Browser browser, String title, int index) {
        this.owner = browser;
        this.title = title;
        this.index = index;
        this.items = new Vector();
    }

    public void addItem(Item2 item) {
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

    public String getTitle() {
        return this.title;
    }

    public int getIndex() {
        return this.index;
    }

    public int size2() {
        return this.items.size();
    }

    public Item2 getItem(int i) {
        return (Item2)this.items.elementAt(i);
    }

    public void collectValues() {
        Vector vector;
        Hashtable result = new Hashtable();
        for (int i = 0; i < this.items.size(); ++i) {
            Object valueObj;
            Item2 item = (Item2)this.items.elementAt(i);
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
            Item2 item = (Item2)this.items.elementAt(i);
            item.activate();
        }
    }
}
