/*
 * Implements a form selection control that works in two modes chosen by the row count. With one
 * visible row it acts as a spinner whose options open in a native List screen; with more rows it
 * draws a scrolling list in place. Options are added with addOption and measured, then clipped to
 * the final width in layout, which also places the field and creates a ScrollBar only when the
 * options outnumber the rows. The key and pointer handlers move the cursor and call selectIndex,
 * which either toggles one option or makes it the only selected one. getData reports the chosen
 * values and reset restores each option's initial selection.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * A choice field. Each piece of text in a multi select list can have its own
 * value, and a single-row field is shown as a spinner instead of a list.
 */
public class ChoiceField extends FormItem implements CommandListener, ScrollListener {

  /**
   * Created in layout only when list mode has more options than rows, and null otherwise, so each
   * use checks it first.
   */
  private ScrollBar scrollBar;
  private TextFont font;
  private List list;

  /**
   * Index of the highlighted option. In spinner mode it is also the option shown by paint and
   * returned by getData.
   */
  private int cursor;
  /**
   * Width in pixels of the widest option text, grown by addOption and used by layout to size the
   * field.
   */
  private int maxWidth;
  /**
   * Index of the first option drawn in list mode.
   */
  private int scrollOffset;
  private int visibleRows;
  private Vector items;
  private boolean multiSelect;

  public ChoiceField(HtmlForm form, TextFont font, String label, int rows, boolean multi) {
    super(form);
    this.text = label;
    this.data = null;
    this.font = font;
    // A row count of zero or less falls back to one row, which turns the field into a spinner.
    if (rows <= 0) {
      this.visibleRows = 1;
    } else {
      this.visibleRows = rows;
    }
    this.multiSelect = multi;
    items = new Vector();
    // Each row is the font height plus 2 pixels, and the border adds 4: a 10-pixel font with 3
    // rows gives 12*3+4 = 40.
    height = (font.getHeight() + 2)*visibleRows + 4;
    scrollOffset = 0;
    cursor = 0;
  }

  public void commandAction(Command c, Displayable s) {
    screen.refresh();
    // The List index is mapped back to an option through the listIndex recorded in showList.
    int select = list.getSelectedIndex();
    for (int i = 0; i < items.size(); i++) {
      if (((Caption)items.elementAt(i)).listIndex == select) {
        selectIndex(i);
        break;
      }
    }
    // Drops the List so that the next activation builds a new one.
    list = null;
  }

  public void onScrolled(int value) {
    // Stores the negated scroll bar value as the first visible row.
    scrollOffset = -value;
  }

  public void showList() {
    list = new List("List", List.IMPLICIT);
    for (int i = 0; i < items.size(); i++) {
      Caption item = (Caption)items.elementAt(i);
      // Keeps the index returned by append so that commandAction can find the option that was
      // picked.
      item.listIndex = list.append(item.text, null);
    }
    list.setSelectCommand(new Command("Select", Command.ITEM, 1));
    list.setCommandListener(this);
    screen.show(list);
  }

  public void addOption(String text, String value, boolean selected) {
    Caption item = new Caption(this, text, value, selected);
    items.addElement(item);
    int w = font.stringWidth(item.text);
    if (w > maxWidth) {
      maxWidth = w;
    }
    // In spinner mode the first option becomes current, and each later option flagged as selected
    // replaces it.
    if (visibleRows == 1 && (selected || items.size() == 1)) {
      selectIndex(items.size()-1);
    }
  }

  public Object getData() {
    // Spinner mode returns the value at the cursor, or null when there are no options.
    if (visibleRows == 1) {
      // Use item values
      return items.size() > 0 ? ((Caption)items.elementAt(cursor)).value : null;
    } else {
      // Get the values for selected items
      Vector vec = new Vector();
      for (int i = 0; i < items.size(); i++) {
        Caption item = (Caption)items.elementAt(i);
        if (item.selected) {
          vec.addElement(item.value);
        }
      }
      // List mode returns null when nothing is selected, the bare value for one selection, and a
      // Vector of values in option order for two or more.
      if (vec.size() == 1) {
        return vec.elementAt(0);
      } else if (vec.size() > 1) {
        return vec;
      } else {
        return null;
      }
    }
  }

  private void selectIndex(int i) {
    // Out-of-range indices are ignored, so callers may pass a computed row without checking it.
    if (i >= 0 && i < items.size()) {
      // With multiSelect each call flips one option. Otherwise the chosen option is selected and
      // every other option is cleared.
      if (this.multiSelect) {
        // Toggle
        Caption item = (Caption)items.elementAt(i);
        item.selected = !item.selected;
      } else {
        // Exclusive
        for (int j = 0; j < items.size(); j++) {
          Caption item = (Caption)items.elementAt(j);
          item.selected = (j == i);
        }
      }
      // Only the spinner's cursor follows the selection. In list mode the caller moves the cursor.
      if (visibleRows == 1) cursor = i;
    }
  }

  /**
   * Returns true only when the key changed something. ga 1 and ga 2 move the list cursor by one
   * row, and ga 5 opens the List in spinner mode or selects the cursor row in list mode.
   */
  public boolean keyReleased(int code, int ga) {
    boolean result = false;
    switch (ga) {
      case 1:
        if (visibleRows > 1) {
          cursor--;
          // At the first row the cursor stays where it is and the key reports no change.
          if (cursor < 0) {
            cursor = 0;
          } else {
            if (cursor < scrollOffset) scrollOffset = cursor;
            if (visibleRows == 1) selectIndex(cursor) ;
            result = true;
          }
        }
        break;
      case 2:
        if (visibleRows > 1) {
          cursor++;
          if (cursor >= items.size()) {
            cursor = items.size() - 1;
          } else {
            // Scrolls just enough to keep the cursor on the last visible row: with 3 rows and
            // offset 0, moving to row 3 sets the offset to 1.
            if (cursor >= scrollOffset + visibleRows) scrollOffset = cursor - visibleRows + 1;
            if (visibleRows == 1) selectIndex(cursor) ;
            result = true;
          }
        }
        break;
      case 5:
        if (visibleRows == 1) {
          showList();
        } else {
          selectIndex(cursor);
        }
        result = true;
        break;
    }
    // Keeps the scroll bar in step with any offset change made above.
    if (scrollBar != null) scrollBar.setPosition(scrollOffset);
    return result;
  }

  public boolean pointerDragged(int x, int y, int contentY, int viewportHeight) {
    boolean result = false;
    if (x >= this.x && x < this.x + this.width &&
        y >= this.y && y <= this.y + this.height)
    {
      if (visibleRows == 1) {
        showList();
        result = true;
      } else {
        // Converts the touch height to a row: with a 10-pixel font, a touch 26 pixels below the
        // top gives (26-2)/12 = 2, plus the scroll offset.
        cursor = scrollOffset + (y - this.y - 2)/(font.getHeight() + 2);
        selectIndex(cursor);
        result = true;
      }
    }
    return result;
  }

  public void layout(Panel gp) {
    // Measure the fixed decoration
    int deco = 0;
    scrollBar = null;
    if (visibleRows == 1) {
      // Spinner mode reserves 15 pixels for the drop-down button that paint draws at the right
      // edge.
      deco = 10 + 5;
    } else if (items.size() > visibleRows) {
      scrollBar = new ScrollBar();
      scrollBar.setListener(this);
      // Leave room on the right for the scroll bar.
      deco = 5;
    }
    int mw = font.charWidth('M');
    // If the widest option does not fit in the rest of the row and the row already holds
    // something, the field starts on a new row.
    if (maxWidth + deco > gp.getRemainingWidth() && !gp.isLineEmpty()) {
      gp.flushRow(0);
    }
    if (maxWidth + deco > gp.getRemainingWidth()) {
      // If it still does not fit, the width is the remaining width rounded down to whole 'M'
      // widths: 100 pixels left with a 7-pixel 'M' gives 98, then decoration and 6 border pixels
      // are added.
      width = ((gp.getRemainingWidth()/mw)*mw) + deco + 4 + 2;
    } else {
      width = maxWidth + deco + 4 + 2;
    }
    height = (font.getHeight() + 2)*visibleRows + 4;

    if (scrollBar != null) {
      scrollBar.setLength(height - 5);
      scrollBar.setVisibleSize(visibleRows);
      scrollBar.setRange(items.size());
      scrollBar.setPosition(scrollOffset);
    }

    // Clip item texts
    for (int j = 0; j < items.size(); j++) {
      Caption item = (Caption)items.elementAt(j);
      int len = item.text.length();
      int a = 0;
      for (int i = 0; i < len; i++) {
        int cw = font.charWidth(item.text.charAt(i));
        // Each text is cut before the first character that would cross the inner width. A text
        // that fits keeps its existing shownText.
        if (a + cw > width - 2 - deco) {
          item.shownText = item.text.substring(0, i);
          break;
        } else {
          a += cw;
        }
      }
    }

    this.x = gp.getCursorX();
    this.y = gp.getCursorY();
    gp.addDeferred(this);
    gp.advance(this.width, this.height);
  }

  public void paint(Graphics gx, int tx, int ty) {
    gx.setColor(0xffffff);
    gx.fillRect(tx + x, ty + y, width, height);
    gx.setColor(0x000000);
    // The spinner draws an outline, a divider 18 pixels from the right, and a downward triangle in
    // the button area, then the clipped text of the current option.
    if (visibleRows == 1) {
      // The little 'drop-down' panel
      gx.drawRect(tx + x + 1, ty + y + 1, width - 3, height - 3);
      // Dividing line on right
      gx.drawLine(tx + x + width - 15 - 3, ty + y + 2,
          tx + x + width - 15 - 3, ty + y + height - 2);
      // The "engage" symbol
      gx.drawLine(tx + x + width - 15 + 2, ty + y + 6,
          tx + x + width - 15 + 8, ty + y + 6);
      gx.drawLine(tx + x + width - 15 + 2, ty + y + 6,
          tx + x + width - 15 + 5, ty + y + 6 + 6);
      gx.drawLine(tx + x + width - 15 + 8, ty + y + 6,
          tx + x + width - 15 + 5, ty + y + 6 + 6);
      // The current selection
      String st = "";
      if (items.size() > 0) {
        st = ((Caption)items.elementAt(cursor)).shownText;
      }
      // Focus fills the text area black and switches the text colour to white.
      if (focused) {
        gx.fillRect(tx + x + 3, ty + y + 3, width - 15 - 6, height - 6);
        gx.setColor(0xffffff);
      }
      font.drawText(gx, st, tx + x + 3, ty + y + 3);
    } else {
      // The panel has an outline
      // The panel color is already filled in
      gx.drawRect(tx + x + 1, ty + y + 1, width - 3, height - 3);
      int size = items.size();
      // Only rows from scrollOffset to scrollOffset + visibleRows - 1 are drawn, and each is one
      // font height plus 2 pixels tall.
      for (int i = scrollOffset; i < size && i < scrollOffset + visibleRows; i++) {
        Caption item = (Caption)items.elementAt(i);
        int a = ty + y + (i - scrollOffset)*(font.getHeight() + 2);
        // Selection color
        if (item.selected) {
          gx.setColor(0);
          gx.fillRect(tx + x + 2, a + 2, width - 4, font.getHeight() + 2);
          gx.setColor(0xffffff);
        } else {
          gx.setColor(0);
        }
        font.drawText(gx, item.shownText, tx + x + 2, a + 2);
        // The focus outline takes the colour opposite to the row background, so it stays visible
        // on selected rows.
        if (focused && i == cursor) {
          if (item.selected) {
            gx.setColor(0xffffff);
          } else {
            gx.setColor(0x000000);
          }
          gx.drawRect(tx + x + 2, a + 2, width - 5, font.getHeight() + 1);
        }
      }
      if (scrollBar != null) {
        // The scroll bar sits in the 5 pixels that layout reserved, inside the right border.
        scrollBar.setOrigin(tx + x + width - 5 - 1, ty + y + 2);
        scrollBar.paint(gx);
      }
    }
  }

  public void reset() {
    for (int i = 0; i < items.size(); i++) {
      Caption item = (Caption)items.elementAt(i);
      item.selected = item.initiallySelected;
    }
    // If it's a spinner, the selected item in a group is
    // the last one that was marked as selected.
    if (visibleRows == 1) {
      // If no option is initially selected, the loop finds nothing and the cursor keeps its old
      // value.
      for (int i = items.size() - 1; i >= 0; i--) {
        if (((Caption)items.elementAt(i)).selected) {
          cursor = i;
          break;
        }
      }
    } else {
      cursor = 0;
      scrollOffset = 0;
    }
    if (scrollBar != null) scrollBar.setPosition(0);
  }

}
