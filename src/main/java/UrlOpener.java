/**
 * Runs once on the display thread to pass a URL to the platform. If the platform needs the MIDlet
 * to exit first, it cleans up and exits; otherwise it reports itself paused.
 */
class UrlOpener implements Runnable {
    private boolean started;
    private String url;
    private final CricketCast app;
    
    public UrlOpener(CricketCast app, String url) {
        this.app = app;
        this.url = url;
        started = false;
    }
    
    public void run() {
        if (!started) {
            started = true;
            try {
                if (app.platformRequest(url)) {
                    app.cleanup();
                    app.notifyDestroyed();
                } else {
                    app.notifyPaused();
                }
            } catch (Exception e) {
            }
        }
    }
}
