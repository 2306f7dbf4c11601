/*
 * Runs a MIDlet that switches between a page browser and a live score canvas, and carries out
 * string commands aimed at either one. The constructor links the feed loader to the score canvas,
 * records the singleton instance, and connects and then disconnects the shared connection once. A
 * worker thread wakes every 250 ms: it polls the browser or drives score reloads and canvas ticks,
 * depending on the active screen. pauseApp and cleanup stop the worker by clearing its field and
 * notifying the monitor it waits on.
 */
import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CricketCast extends MIDlet  implements Runnable {
    /** Main screen, used for browsing pages */
	private Browser browser;
	/** Secondary screen, used for displaying the live cricket scores */
	private ScoreCanvas scoreScreen = new ScoreCanvas();
	
	/** The active screen */
	private int screenId;
	/**
	 * Counts worker loop passes. Periodic work runs on multiples of 4, which is about once per
	 * second at the 250 ms wait.
	 */
	private int tickCounter;
	private boolean paused;
	private FeedLoader scoreModel;
	/**
	 * The run loop continues only while this field still refers to the running thread, so
	 * assigning null or a new thread ends the old loop.
	 */
	private Thread worker;
	private Display display;
	private static CricketCast instance;
	
	public CricketCast() {
		scoreModel = new FeedLoader(scoreScreen);
		
        // -1 means no screen has been shown yet, and startApp uses it to choose the splash screen.
        screenId = -1;
        display = Display.getDisplay(this);
        browser = new Browser(display);
        instance = this;
        ConnectionManager conn = ConnectionManager.getInstance();
        // A token from the application properties, when present, is handed to the connection
        // manager before the first connect.
        if (getAppProperty("token") != null)
            conn.setToken(getAppProperty("token"));
        conn.connect();
        conn.disconnect();
	}
	
	public static CricketCast getInstance() {
		return instance;
	}
    
	public void destroyApp(boolean unconditional) {
        cleanup();
    }
    
    /**
     * Shared by destroyApp and the external-URL path. It ends the worker loop, wakes the worker so
     * it exits without finishing its wait, then shuts the connection down.
     */
    public void cleanup() {
        worker = null;
        synchronized (this) {
            this.notify();
        }
        ConnectionManager.getInstance().disconnect();
        ConnectionManager.getInstance().close();
    }
    
    public void startApp() {
        this.paused = false;
        // A negative id means first launch: a splash canvas runs on its own thread instead of the
        // worker.
        if (this.screenId < 0) {
            SplashCanvas sp = new SplashCanvas();
            this.display.setCurrent(sp);
            Thread spt = new Thread(sp);
            spt.start();
        } else {
	        // switchScreen returns at once for an unchanged id, so on resume only the worker is
	        // restarted.
	        this.switchScreen(this.screenId);
	        worker = new Thread(this);
	        worker.start();
        }
    }
    
    public void pauseApp() {
        this.paused = true;
        worker = null;
        synchronized (this) {
            this.notify();
        }
    }
    
    /**
     * Prefixes are tested in this order and the first match wins. Unmatched commands are ignored.
     */
    public void handleCommand(String action) {
        if (action.startsWith("app:exit")) {
            destroyApp(true);
            notifyDestroyed();
        } else if (action.startsWith("app:settings")) {
            browser.open("http://app.example/cricket/w/m/setup");
        } else if (action.startsWith("app:start")) {
            switchScreen(0);
            worker = new Thread(this);
            worker.start();
        } else if (action.startsWith("app:setup")) {
            // Keeps the tzoffset setting, default "0", and stores it, so switchScreen(0) no longer
            // opens the setup page.
            ConnectionManager.getInstance().timezone = browser.getSetting("tzoffset", "0").toString();
            ConnectionManager.store("timezone", ConnectionManager.getInstance().timezone);
            switchScreen(0);
            browser.open("http://app.example/cricket/w/m/home");
        } else if (action.startsWith("ext:")) {
            // Drops the four-character ext: prefix. callSerially makes the platform request run on
            // the display's event thread.
            display.callSerially(new UrlOpener(this, action.substring(4)));
        } else if (action.startsWith("http:") || action.startsWith("res:")) {
            switchScreen(0);
            browser.open(action);
        } else if (action.startsWith("browser:home")) {
            switchScreen(0);
            browser.goHome();
        } else if (action.startsWith("browser:back")) {
            switchScreen(0);
            browser.goBack();
        } else if (action.startsWith("browser:refresh")) {
            switchScreen(0);
            browser.refresh();
        } else if (action.startsWith("score:")) {
            // Display the scores for a specified match
            try {
                // A non-numeric id throws, and the command is then silently ignored.
                int mid = Integer.parseInt(action.substring(6));
                browser.open("http://app.example/cricket/w/m/scores?id=" + mid);
                switchScreen(0);
            } catch (Exception ex) {}
        } else if (action.startsWith("match:")) {
            // Show the live scorecard for a specified match
            try {
                String mid = action.substring(6);
                // refresh reloads the current feed with -1 instead of a match id.
                if ("refresh".equals(mid)) {
                    switchScreen(1);
                    this.scoreModel.loadComments(-1);
                } else {
                    int matchId = Integer.parseInt(mid);
                    // The model is reset, and comments are loaded, only for an id different from
                    // the current one, so reopening the same match keeps its state.
                    if (matchId != scoreModel.getCurrentId()) {
                        this.scoreModel.reset();
                    }
                    switchScreen(1);
                    if (matchId != this.scoreModel.getCurrentId()) {
                        this.scoreModel.loadComments(matchId);
                    }
                }
            } catch (Exception ex) {}
        }
    }
    
    /**
     * Setup below runs only on an actual screen change.
     */
    private void switchScreen(int screen) {
        if (this.screenId == screen) return;
        this.screenId = screen;
        switch (screenId) {
            case 0:
                display.setCurrent(browser);
                // With no stored timezone, a default is built from the device clock and the setup
                // page is opened. getRawOffset is in milliseconds, so a +1:00 zone with daylight
                // time gives 3600+DST.
                if (ConnectionManager.load("timezone", null) == null) {
                    int rawOffset = TimeZone.getDefault().getRawOffset() / 1000;
	                ConnectionManager.getInstance().timezone = "" + rawOffset +
	                    (TimeZone.getDefault().useDaylightTime() ? "+DST" : "");
	                browser.open("http://app.example/cricket/w/m/setup");
                } else if (!browser.isLoaded()) {
                    browser.open("http://app.example/cricket/w/m/home");                    
                }
                scoreScreen.resetScreen();
                break;
            case 1:
                scoreScreen.setMatch(scoreModel);
                display.setCurrent(scoreScreen);
                break;
        }
    }
    
    public void run() {
        while (worker == Thread.currentThread()) {
            tickCounter++;
            switch (screenId) {
                case 0:
                    if (tickCounter % 4 == 0)
                        this.browser.poll();
                    break;
                case 1:
                    if (tickCounter % 4 == 0) {
                        // remainingCount counts down once per second. Once it has reached zero and
                        // more can be loaded, it goes one lower and a further load is requested
                        // with -1.
                        if (scoreModel.canLoadMore && scoreModel.remainingCount <= 0) {
                            scoreModel.remainingCount--;
                            scoreModel.loadComments(-1);
                        } else if (scoreModel.remainingCount > 0) {
                            scoreModel.remainingCount--;
                        }
                    }
                    // Ticks the score canvas on every pass, about four times per second, unless
                    // paused.
                    if (!paused) scoreScreen.tick();
                    break;
            }
            try {
                // Waiting on this object lets pauseApp and cleanup wake the loop early through
                // notify.
                synchronized (this) {
                    this.wait(250);
                }
            } catch (Exception ex) {
            }
        }
    }
}
