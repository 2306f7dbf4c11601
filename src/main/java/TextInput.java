/*
 * Implements a form text field that shows its value, clipped and possibly masked, inside a
 * bordered box. Pressing ga 5 or tapping the box opens a separate Form holding a TextField with
 * Accept and Cancel commands and buttons. commandAction stores the edited text only on Accept,
 * refreshes the screen and drops every editor reference. data holds the real value and displayText
 * holds the version that is drawn. setValue keeps the two in step, and layout calls it again once
 * the width is known. reset restores the value given to the constructor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class TextInput extends FormItem implements CommandListener, ItemCommandListener {

  public TextFont font;

  /**
   * 0 allows any text, 1 masks input as a password, and 2 allows digits only, as used by
   * openEditor and setValue.
   */
  protected int mode;
  /**
   * The text that paint draws: asterisks in mode 1, cut to fit the box.
   */
  private String displayText;
  private TextField field;
  private StringItem acceptItem;
  private StringItem cancelItem;

  private Command cancelCommand;
  private Command acceptCommand;
  private String initialText;
  private int rows;
  private int columns;

  public TextInput(HtmlForm form, TextFont font, int columns, int rows, String label, String value, int mode) {
    super(form);
    this.font = font;
    this.text = label;
    this.initialText = value;
    this.mode = mode;
    this.rows = rows;
    this.columns = columns;
    // The clip here uses the width held before layout. layout runs setValue again with the real
    // width.
    setValue(value);
  }

  /**
   * Button presses go to the same handler as the screen commands. That handler does not use the
   * Displayable.
   */
  public void commandAction(Command c, Item i) {
    // Item commands are handled like screen commands
    this.commandAction(c, (Displayable)null);
  }

  public void commandAction(Command c, Displayable d) {
    // Only Accept copies the field text. Cancel leaves data unchanged.
    if (c == acceptCommand) {
      // Set the new value
      setValue(field.getString());
    }
    screen.refresh();
    // Clearing the commands and the field means a later openEditor builds new ones, and a leftover
    // command no longer matches acceptCommand.
    acceptCommand = cancelCommand = null;
    field = null;
    acceptItem = cancelItem = null;
  }

  protected void setValue(String value) {
    // Null becomes an empty string, so data is always a String, which openEditor relies on when it
    // casts it.
    if (value == null) value = "";
    this.data = value;
    // Display may change (for PW edit)
    displayText = value;
    if (mode == 1) {
      // If it's a PW, the value string stays the same but the display
      // has asterisks
      StringBuffer sb = new StringBuffer(displayText.length());
      // One asterisk per character keeps the masked length equal to the value length: "abc" shows
      // as "***".
      for (int i = displayText.length()-1; i >= 0; i--) {
        sb.append('*');
      }
      displayText = sb.toString();
    }
    // Clip
    int len = displayText.length();
    int a = 0;
    // Keeps the longest prefix whose summed character widths fit in width - 6: with width 40 and
    // 7-pixel characters, 4 characters (28 pixels) fit and a fifth would reach 35.
    for (int i = 0; i < len; i++) {
      int cw = font.charWidth(displayText.charAt(i));
      if (a + cw > this.width - 6) {
        displayText = displayText.substring(0, i);
        break;
      } else {
        a += cw;
      }
    }
  }
  public boolean keyReleased(int code, int ga) {
    // Other keys return false so that the caller can handle them.
    if (ga == 5) {
      openEditor();
      return true;
    } else {
      return false;
    }
  }

  public boolean pointerDragged(int x, int y, int contentY, int viewportHeight) {
    if (x >= this.x && x < this.x + this.width &&
        y >= this.y && y < this.y + this.height)
    {
      openEditor();
      return true;
    }
    return false;
  }

  private void openEditor() {
    Form form = new Form("Text Input");
    acceptCommand = new Command("Accept", Command.SCREEN, 1);
    cancelCommand = new Command("Cancel", Command.SCREEN, 1);
    form.addCommand(acceptCommand);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);
    switch (mode) {
      case 0:
        // columns also serves as the TextField's maximum size.
        field = new TextField(null, null, columns, TextField.ANY);
        break;
      case 1:
        field = new TextField(null, null, columns, TextField.ANY | TextField.PASSWORD);
        break;
      case 2:
        field = new TextField(null, null, columns, TextField.NUMERIC);
        break;
    }
    // The editor starts with the current value.
    field.setString((String)this.data);
    form.append(field);
    // Accept and cancel buttons
    acceptItem = new StringItem(null, "Accept", Item.BUTTON);
    acceptItem.setDefaultCommand(acceptCommand);
    acceptItem.setItemCommandListener(this);
    form.append(acceptItem);
    cancelItem = new StringItem(null, "Cancel", Item.BUTTON);
    cancelItem.setDefaultCommand(cancelCommand);
    cancelItem.setItemCommandListener(this);
    form.append(cancelItem);
    screen.show(form);
  }

  public void layout(Panel gp) {
    int mw = font.charWidth('M');
    // The needed width is the 'M' width times columns. If that does not fit in the row and the row
    // already holds something, the field starts on a new row.
    if (mw*this.columns > gp.getRemainingWidth() && !gp.isLineEmpty()) {
      gp.flushRow(0);
    }
    if (mw*this.columns > gp.getRemainingWidth()) {
      // Rounded down to whole 'M' widths: 100 pixels left with a 7-pixel 'M' gives 98.
      this.width = (gp.getRemainingWidth()/mw)*mw;
    } else {
      this.width = mw*this.columns;
    }
    this.height = font.getHeight();
    // Clips the text against the new width before the padding is added.
    setValue((String)this.data);

    // Adds 6 pixels across and 8 down for the border and the 3-pixel text inset that paint uses.
    this.width += 6;
    this.height += 8;
    this.x = gp.getCursorX();
    this.y = gp.getCursorY();
    gp.addDeferred(this);
    gp.advance(this.width, this.height);
  }

  public void paint(Graphics gx, int tx, int ty) {
    // Focus inverts the box to white text on black.
    if (focused) {
      gx.setColor(0x000000);
      gx.fillRect(x + tx, y + ty, width, height);
      gx.setColor(0xffffff);
    } else {
      gx.setColor(0x000000);
    }
    gx.drawRect(x + tx + 1, y + ty + 1, width - 3, height - 3);
    font.drawText(gx, displayText, x + tx + 3, y + ty + 3);
  }

  public void reset() {
    setValue(initialText);
  }

}
