/**
 * Loads images in background
 */
final class ImageLoader extends Thread {

  private final Browser panel;

  ImageLoader(Browser tp) {
    this.panel = tp;
  }

  static Browser getPanel(ImageLoader loader) {
    return loader.panel;
  }

  public void run() {
    ImageView.clearCache();
    synchronized (this) {
      for (int i = 0; panel.isLoading() && i < panel.getImages().size(); i++) {
        ImageView iw = (ImageView)panel.getImages().elementAt(i);
        iw.load();
        panel.getDisplay().callSerially(new TaskRunner(this));
      }
      panel.setLoading(false);
    }
    panel.setLoader(null);
    panel.repaint();
  }

}
