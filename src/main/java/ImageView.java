/*
 * Shows an image widget whose picture is decoded from a URL. It uses a URL-keyed cache shared by
 * every instance and a placeholder that is loaded lazily when decoding fails. layout resolves a
 * relative URL against the browser's root and directory, then sizes the widget from the image or
 * the placeholder. load, called by the background loader, fetches the picture that paint then
 * draws, framed in black when focused.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageView extends Widget {

  private static Image brokenImage;
  /**
   * Keyed by the resolved URL, so a repeated image is fetched once until clearCache empties the
   * cache.
   */
  private static Hashtable cache = new Hashtable();

  public String url;

  private Image image;

  public static void clearCache() {
    cache.clear();
  }

  public static boolean supportsJpeg() {
    // Try to load a JPEG file included in the package
    // If the device can't load JPEGs, this call fails.
    Integer i = new Integer(1);
    try {
      // Any exception while decoding the bundled JPEG counts as no JPEG support.
      Image.createImage(i.getClass().getResourceAsStream("/res/test.jpg"));
      i = null;
      return true;
    } catch (Exception e) {
      i = null;
      return false;
    }
  }

  public static Image loadImage(String url) {
    Image image = (Image)cache.get(url);
    // Failed loads are not cached, so a later call for the same URL tries again.
    if (image == null) {
      try {
        image = Image.createImage(ConnectionManager.getInstance().openResource(url, null, null, false));
        cache.put(url, image);
      } catch (Exception e) {
        // Don't set image
      }
    }
    return image;
  }

  private static Image loadBrokenImage() {
    // If the placeholder cannot be loaded it stays null, and the next call tries again.
    if (brokenImage == null) {
      try {
        brokenImage = Image.createImage(ConnectionManager.getInstance().openResource("res:///res/broken.png", null, null, false));
      } catch (Exception e) {
        // Ignore
      }
    }
    return brokenImage;
  }

  public void load() {
    image = loadImage(url);
    if (image == null) {
      image = loadBrokenImage();
    }
  }

  public boolean pointerDragged(int x, int y, int contentY, int viewportHeight) {
    return x >= this.x && x < this.x + this.width &&
           y >= this.y && y < this.y + this.height;
  }

  public void layout(Panel gp) {
    Browser c = gp.getBrowser();
    // Massage URL
    if (url.startsWith("/")) {
      url = c.getRoot() + url;
    } else if (url.indexOf("://") < 0) {
      url = c.getRoot() + c.getDirectory() + "/" + url;
    }
    Image img = null;
    // Until load has run, the widget takes the placeholder's size.
    if (image == null) {
      img = loadBrokenImage();
    } else {
      img = image;
    }
    this.width = img.getWidth();
    if (this.width > gp.getRemainingWidth() && !gp.isLineEmpty()) {
      gp.flushRow(0);
    }
    this.x = gp.getCursorX();
    this.y = gp.getCursorY();
    gp.addDeferred(this);
    this.height = img.getHeight() + 1;
    gp.advance(this.width, this.height);
  }

  public void paint(Graphics gx, int tx, int ty) {
    if (image != null) {
      // Focus fills a rectangle one pixel larger on every side, which leaves a black frame around
      // the image.
      if (focused) {
        gx.setColor(0x000000);
        gx.fillRect(x + tx - 1, y + ty - 1, width + 2, height + 2);
      }
      gx.drawImage(image, x + tx, y + ty, Graphics.TOP | Graphics.LEFT);
    }
  }

}
