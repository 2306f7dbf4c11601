import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main screen: loads pages in the background, shows them scrolled and
 * moves the focus through their links and form items.
 */
public class Browser extends Canvas implements CommandListener, ScrollListener, Runnable {
    /** The page that goHome opens */
    private static final String HOME = "http://app.example/cricket/w/m/home";
    /** Width of the scroll bar on the right */
    private static final int BAR = 5;
    /** History modes of a request: push the URL, go back to it, keep history */
    private static final int PUSH = 0, BACK = 1, KEEP = 2;
    /**
     * Built once, on first use, by defaultFont().
     */
    private static TextFont defaultFont;

    private Display display;
    private ScrollBar scrollBar;
    private Command backCommand, homeCommand, exitCommand;
    /** Guards layout against painting */
    private Object lock = new Object();

    /** The page being built by the parser (the shown page between loads) */
    private Panel root;
    /**
     * Filled by the parser through addFocusableItem and addWidget. They become focus, images and
     * anchors only when load installs the page.
     */
    private Vector newFocus, newImages, newAnchors;
    private HtmlForm form;
    private int newSecs;
    private String newRefreshUrl;
    /** The URL that relative URLs resolve against */
    private String base;

    /** The shown page */
    private Panel page;
    private String pageUrl;
    /**
     * Replaced as whole vectors under lock when a page is installed. pointerPressed compares
     * references to notice the swap.
     */
    private Vector focus = new Vector(), images = new Vector(), anchors = new Vector();
    /**
     * -1 when no widget has the focus.
     */
    private int focusIndex = -1;
    private int scroll;
    /** Polls left before the meta refresh, or -1 */
    private int refreshSecs = -1;
    private String refreshUrl;

    /**
     * The URLs in visit order. The last one is the shown page, so goBack reopens the one before
     * it.
     */
    private Vector history = new Vector();
    /**
     * Replaced by the values of the last submitted form.
     */
    private Hashtable settings = new Hashtable();
    private ImageLoader loader;
    private boolean loading;

    /** The request waiting for the loader thread, and whether it runs */
    private String reqUrl, reqBody;
    /**
     * Guarded by this. busy stays true from the thread's start until it finds reqUrl null.
     */
    private int reqMode;
    private boolean busy;
    /** The key whose press came to the Browser, or 0 */
    private int pressedKey;

    public Browser(Display display) {
        this.display = display;
        // Not full screen, so Back, Home and Exit stay on screen.
        setFullScreenMode(false);
        scrollBar = new ScrollBar();
        scrollBar.setListener(this);
        backCommand = new Command("Back", Command.BACK, 1);
        homeCommand = new Command("Home", Command.SCREEN, 2);
        exitCommand = new Command("Exit", Command.EXIT, 3);
        addCommand(backCommand);
        addCommand(homeCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        // Gives the parser and getRootPanel a panel before any page loads.
        reset();
    }

    /**
     * The font of the Loading balloon and of plain page text.
     */
    public static TextFont defaultFont() {
        if (defaultFont == null) {
            defaultFont = new TextFont();
            defaultFont.setFamily("");
            defaultFont.setSize(9);
            defaultFont.setStyle(Font.STYLE_PLAIN);
        }
        return defaultFont;
    }

    /** Starts a fresh page for the parser. */
    private void reset() {
        root = new Panel(this);
        newFocus = new Vector();
        newImages = new Vector();
        newAnchors = new Vector();
        form = null;
        newSecs = -1;
        newRefreshUrl = null;
    }

    public Panel getRootPanel() {
        return root;
    }

    public Display getDisplay() {
        return display;
    }

    public boolean isLoaded() {
        return page != null;
    }

    /**
     * Opens a URL: http and res pages load in the background, "#name"
     * scrolls to an anchor, anything else is an application command.
     */
    public void open(String url) {
        if (url == null) return;
        // Scrolls the shown page only, with no request and no history change.
        if (url.startsWith("#")) {
            scrollToAnchor(url.substring(1));
            return;
        }
        // Resolved first, so a relative link on an http or res page keeps that scheme.
        url = resolve(url);
        if (url.startsWith("http:") || url.startsWith("res:")) {
            request(url, null, PUSH);
        } else {
            // Any URL with another scheme, such as "browser:back", is passed on as a command.
            CricketCast.getInstance().handleCommand(url);
        }
    }

    public void goHome() {
        open(HOME);
    }

    /** Reopens the previous page of the history. */
    public void goBack() {
        int n = history.size();
        // With one page or none in the history nothing happens. BACK makes load cut the history
        // back to that entry.
        if (n > 1) request((String) history.elementAt(n - 2), null, BACK);
    }

    /** Shows the Browser again and lays out the current page anew. */
    public void refresh() {
        display.setCurrent(this);
        relayout();
        repaint();
    }

    public void show(Displayable d) {
        display.setCurrent(d);
    }

    /** Called by a meta refresh of the page being parsed. */
    public void scheduleRefresh(int seconds, String url) {
        // Takes effect only when load installs the page being parsed.
        newSecs = seconds;
        newRefreshUrl = url == null ? null : url.trim();
    }

    /** Counts down a scheduled refresh, called about once a second. */
    public void poll() {
        // Counts polls, not time: refreshSecs 3 fires on the third poll, and 0 or 1 fires on the
        // next one.
        if (refreshSecs < 0 || page == null) return;
        if (refreshSecs-- <= 1) {
            refreshSecs = -1;
            if (refreshUrl != null) open(refreshUrl);
            else request(pageUrl, null, KEEP);
        }
    }

    public Object getSetting(String name, Object def) {
        Object v = settings.get(name);
        return v == null ? def : v;
    }

    public void setCurrentForm(HtmlForm f) {
        form = f;
    }

    public HtmlForm getCurrentForm() {
        return form;
    }

    public void addFocusableItem(FormItem item) {
        newFocus.addElement(item);
    }

    /** Registers the links, images and anchors of the page being built. */
    public void addWidget(Widget w) {
        // Groups, the links, join the focus order beside the form items, in parse order.
        if (w instanceof Group) newFocus.addElement(w);
        else if (w instanceof ImageView) newImages.addElement(w);
        else if (w instanceof LabelElement) newAnchors.addElement(w);
    }

    public Vector getImages() {
        return images;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Starts or stops the image loading; the page is laid out anew when it stops. */
    public void setLoading(boolean on) {
        loading = on;
        // The page is laid out once when loading stops, not once per image.
        if (!on) relayout();
        repaint();
    }

    public void setLoader(ImageLoader l) {
        loader = l;
    }

    /**
     * Sends the values of a form to its action: as a query for GET, as the
     * body for POST. The values are kept for getSetting.
     */
    public void submitForm(HtmlForm f, Hashtable values) {
        // Stored before sending, so getSetting sees them even when the request fails.
        settings = values;
        StringBuffer q = new StringBuffer();
        Hashtable done = new Hashtable();
        // the names in the order of the form's items
        for (int i = 0; i < f.size(); i++) {
            String name = f.getItem(i).getText();
            Object v = name == null ? null : values.get(name);
            if (v == null || done.get(name) != null) continue;
            done.put(name, name);
            if (v instanceof Vector) {
                for (int j = 0; j < ((Vector) v).size(); j++)
                    pair(q, name, ((Vector) v).elementAt(j));
            } else {
                pair(q, name, v);
            }
        }
        String action = resolve(f.getAction());
        // A non-http action runs as a command through open. The values reach it only through
        // getSetting.
        if (!action.startsWith("http:") && !action.startsWith("res:")) {
            open(action);
        } else if (f.getMethod() == 1) {
            request(action, q.toString(), PUSH);
        } else {
            request(action + (action.indexOf('?') < 0 ? '?' : '&') + q, null, PUSH);
        }
    }

    private static void pair(StringBuffer q, String name, Object value) {
        if (q.length() > 0) q.append('&');
        encode(q, name);
        q.append('=');
        encode(q, value.toString());
    }

    /** URL-encodes the UTF-8 bytes of s into q. */
    private static void encode(StringBuffer q, String s) {
        byte[] b;
        try {
            // Falls back to the platform encoding when UTF-8 is not supported.
            b = s.getBytes("UTF-8");
        } catch (Exception e) {
            b = s.getBytes();
        }
        for (int i = 0; i < b.length; i++) {
            // Masked because bytes are signed: "a b&é" becomes "a+b%26%C3%A9".
            int c = b[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                q.append((char) c);
            } else if (c == ' ') {
                q.append('+');
            } else {
                q.append('%').append("0123456789ABCDEF".charAt(c >> 4))
                        .append("0123456789ABCDEF".charAt(c & 15));
            }
        }
    }

    /** The "scheme://host" of the current page. */
    public String getRoot() {
        String u = stripQuery(base);
        int s = u.indexOf("://");
        int e = s < 0 ? -1 : u.indexOf('/', s + 3);
        return s < 0 ? "" : e < 0 ? u : u.substring(0, e);
    }

    /** The path of the current page up to its last '/', without it. */
    public String getDirectory() {
        String path = stripQuery(base).substring(getRoot().length());
        int e = path.lastIndexOf('/');
        return e < 0 ? "" : path.substring(0, e);
    }

    private static String stripQuery(String u) {
        if (u == null) return "";
        int q = u.indexOf('?');
        return q < 0 ? u : u.substring(0, q);
    }

    /** Makes a URL without a scheme absolute against the current page. */
    private String resolve(String url) {
        // Any ':' marks the URL as absolute, command URLs included. Before the first load nothing
        // is resolved.
        if (base == null || url.indexOf(':') >= 0) return url;
        if (url.startsWith("/")) return getRoot() + url;
        return getRoot() + getDirectory() + "/" + url;
    }

    /** Queues a page load, replacing any load not yet started. */
    private synchronized void request(String url, String body, int mode) {
        // Only the latest request is kept. One queued earlier and not yet started is dropped; a
        // load in progress runs on.
        reqUrl = url;
        reqBody = body;
        reqMode = mode;
        // Checked and set under the same monitor that run clears it under, so no request is left
        // behind by a thread that is about to stop.
        if (!busy) {
            busy = true;
            new Thread(this).start();
        }
        // Shows the Loading balloon while busy.
        repaint();
    }

    /** The loader thread: loads the queued pages one at a time. */
    public void run() {
        while (true) {
            String url, body;
            int mode;
            synchronized (this) {
                if (reqUrl == null) {
                    busy = false;
                    break;
                }
                url = reqUrl;
                body = reqBody;
                mode = reqMode;
                // A request made during load sets reqUrl again, and the loop picks it up.
                reqUrl = null;
            }
            load(url, body, mode);
        }
        repaint();
    }

    private void load(String url, String body, int mode) {
        String anchor = null;
        // The fragment is not sent; the page scrolls to it once installed.
        int hash = url.indexOf('#');
        if (hash >= 0) {
            anchor = url.substring(hash + 1);
            url = url.substring(0, hash);
        }
        InputStream in = null;
        try {
            in = ConnectionManager.getInstance().openResource(url,
                    body == null ? null : "application/x-www-form-urlencoded", body, false);
            // Set before parsing so the links of the new page resolve against it.
            base = url;
            reset();
            new HtmlParser().parse(url, this, in);
            // Leaves room on the right for the scroll bar.
            root.setWidth(getWidth() - BAR);
            root.layout(null);
        } catch (Exception e) {
            // keep the current page
            base = pageUrl;
            // On failure the shown page, focus, history and refresh countdown stay as they were.
            root = page == null ? new Panel(this) : page;
            return;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
        // stop the images of the old page
        ImageLoader old = loader;
        // Waits for the old loader to end before its images vector is replaced.
        if (old != null) {
            loading = false;
            try {
                old.join();
            } catch (InterruptedException e) {
            }
        }
        // Under lock so paint and key handling never see half of the old page and half of the new
        // one.
        synchronized (lock) {
            if (focusIndex >= 0) ((Widget) focus.elementAt(focusIndex)).setFocused(false);
            page = root;
            pageUrl = url;
            focus = newFocus;
            images = newImages;
            anchors = newAnchors;
            refreshSecs = newSecs;
            refreshUrl = newRefreshUrl;
            focusIndex = -1;
            scroll = 0;
            // With history [A,B,C], BACK to B leaves [A,B] and PUSH of A gives [A,B,C,A]. PUSH of
            // C and KEEP of any listed URL leave it alone. An unlisted URL is always appended.
            int i = history.lastIndexOf(url);
            if (mode == BACK && i >= 0) history.setSize(i + 1);
            else if (i < 0 || mode == PUSH && i != history.size() - 1) history.addElement(url);
        }
        if (anchor != null) scrollToAnchor(anchor);
        // A new loader starts only for a page with images.
        if (images.size() > 0) {
            ImageLoader l = new ImageLoader(this);
            setLoader(l);
            setLoading(true);
            l.start();
        }
        repaint();
    }

    /** Lays out the shown page to the screen width. */
    private void relayout() {
        synchronized (lock) {
            // Also reclamps the scroll, as the page height may have changed.
            if (page == null) return;
            page.setWidth(getWidth() - BAR);
            page.layout(null);
            setScroll(scroll);
        }
    }

    private void scrollToAnchor(String name) {
        for (int i = 0; i < anchors.size(); i++) {
            LabelElement l = (LabelElement) anchors.elementAt(i);
            // An unknown name leaves the scroll as it is.
            if (name.equals(l.text)) {
                setScroll(l.getY());
                repaint();
                return;
            }
        }
    }

    /** Sets the scroll position, kept within the page. */
    private void setScroll(int y) {
        // A page 300 high on a 200 screen gives max 100, so 150 becomes 100. A page shorter than
        // the screen gives 0.
        int max = page == null ? 0 : page.getHeight() - getHeight();
        if (y > max) y = max;
        scroll = y < 0 ? 0 : y;
    }

    private void setFocus(int i) {
        if (focusIndex >= 0 && focusIndex < focus.size())
            ((Widget) focus.elementAt(focusIndex)).setFocused(false);
        focusIndex = i;
        ((Widget) focus.elementAt(i)).setFocused(true);
    }

    /**
     * Moves the focus to the next focusable widget in direction dir that is
     * in view and scrolls it fully into view; scrolls when none is in view.
     */
    private void moveFocus(int dir) {
        int h = getHeight();
        // With nothing focused, up starts at the last widget and down at the first.
        int i = focusIndex < 0 && dir < 0 ? focus.size() - 1 : focusIndex + dir;
        // skip the widgets left behind by scrolling
        for (; i >= 0 && i < focus.size(); i += dir) {
            Widget w = (Widget) focus.elementAt(i);
            if (dir > 0 ? w.getY() + w.getHeight() > scroll : w.getY() < scroll + h) break;
        }
        int old = scroll;
        if (i < 0 || i >= focus.size()) {
            // With no candidate left, it scrolls half a screen instead.
            setScroll(scroll + dir * h / 2);
            return;
        }
        Widget w = (Widget) focus.elementAt(i);
        int top = w.getY(), bottom = top + w.getHeight();
        // A candidate wholly out of view costs a half-screen scroll first. It takes the focus only
        // once scrolling can go no further.
        if (bottom <= scroll || top >= scroll + h) {
            setScroll(scroll + dir * h / 2);
            if (scroll != old) return;
        }
        setFocus(i);
        // A widget taller than the screen, or cut at the top, is aligned to the top; one cut at
        // the bottom is aligned to the bottom.
        if (top < scroll || bottom - top > h) setScroll(top);
        else if (bottom > scroll + h) setScroll(bottom - h);
    }

    protected void keyPressed(int keyCode) {
        pressedKey = keyCode;
    }

    protected void keyReleased(int keyCode) {
        // the release of a key pressed on another screen, such as a list or the menu
        if (keyCode != pressedKey) return;
        pressedKey = 0;
        int action = ConnectionManager.translateKey(this, keyCode);
        if (page == null) return;
        Widget w;
        // the loader thread may be installing a new page
        synchronized (lock) {
            // Read under lock, but the widget handles the key outside it.
            w = focusIndex >= 0 ? (Widget) focus.elementAt(focusIndex) : null;
        }
        // The focused widget gets the key first. Only up and down that it leaves unhandled move
        // the focus.
        if (w != null && w.keyReleased(keyCode, action)) {
            repaint();
            return;
        }
        synchronized (lock) {
            if (action == 1) moveFocus(-1);
            else if (action == 2) moveFocus(1);
        }
        repaint();
    }

    /** A press on the scroll bar scrolls, elsewhere it taps the widget under it. */
    protected void pointerPressed(int x, int y) {
        if (scrollBar.handlePress(x, y) || page == null) return;
        // Converts screen coordinates to page coordinates.
        x -= page.getPaddingLeft();
        y += scroll;
        // A local copy, since load may swap focus meanwhile. The index is used only if the vector
        // is still current.
        Vector v = focus;
        for (int i = 0; i < v.size(); i++) {
            // The first widget that takes the tap gets the focus.
            if (((Widget) v.elementAt(i)).pointerDragged(x, y, scroll, getHeight())) {
                if (v == focus) setFocus(i);
                break;
            }
        }
        repaint();
    }

    protected void pointerDragged(int x, int y) {
        scrollBar.handleDrag(x, y);
    }

    protected void pointerReleased(int x, int y) {
        scrollBar.handleRelease(x, y);
    }

    public void onScrolled(int position) {
        setScroll(position);
        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            // The commands go through CricketCast, like command links.
            CricketCast.getInstance().handleCommand("browser:back");
        } else if (c == homeCommand) {
            CricketCast.getInstance().handleCommand("browser:home");
        } else if (c == exitCommand) {
            CricketCast.getInstance().handleCommand("app:exit");
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight(), contentHeight = 0;
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        synchronized (lock) {
            if (page != null) {
                page.paint(g, 0, -scroll);
                contentHeight = page.getHeight();
            }
        }
        // Back to the whole screen for the bar and the balloon.
        g.setClip(0, 0, w, h);
        scrollBar.setOrigin(w - BAR, 0);
        scrollBar.setLength(h - 1);
        scrollBar.setVisibleSize(h);
        // At least one screen, so a short page shows a full bar.
        scrollBar.setRange(contentHeight > h ? contentHeight : h);
        scrollBar.setPosition(scroll);
        scrollBar.paint(g);
        // Shown while a page or its images load.
        if (busy || loading) {
            // the Loading balloon, as on the score screen
            TextFont f = defaultFont();
            String label = "Loading...";
            // Text width plus 8 by font height plus 4, placed 4 pixels from the top right corner.
            // The text sits 4 pixels in from the left and 2 from the top.
            int bw = f.stringWidth(label) + 8, bh = f.getHeight() + 4;
            g.setColor(0xffe79c);
            g.fillRoundRect(w - bw - 4, 4, bw, bh, 8, 8);
            g.setColor(0xffc318);
            g.drawRoundRect(w - bw - 4, 4, bw, bh, 8, 8);
            g.setColor(0xb55900);
            f.drawText(g, label, w - bw, 6);
        }
    }
}
