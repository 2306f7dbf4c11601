/**
 * Loads images in background
 */
final class ImageLoader extends Thread {

  private final Browser browser;

  ImageLoader(Browser browser) {
    this.browser = browser;
  }

  static Browser getBrowser(ImageLoader loader) {
    return loader.browser;
  }

  public void run() {
    ImageView.clearCache();
    synchronized (this) {
      // The list size is read again on each pass, and the loop stops as soon as the browser is no
      // longer loading.
      for (int i = 0; browser.isLoading() && i < browser.getImages().size(); i++) {
        ImageView iw = (ImageView)browser.getImages().elementAt(i);
        iw.load();
        // Queues a TaskRunner on the display thread after each image.
        browser.getDisplay().callSerially(new TaskRunner(this));
      }
      // Loading is cleared while the lock is held. After that the loader reference is dropped and
      // the browser repaints.
      browser.setLoading(false);
    }
    browser.setLoader(null);
    browser.repaint();
  }

}
