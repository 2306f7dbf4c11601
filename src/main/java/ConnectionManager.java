import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

/**
 * The network, storage and text helper of the application.
 */
public final class ConnectionManager implements Runnable {
    /**
     * Created once, by getInstance.
     */
    private static ConnectionManager instance;

    /** The time zone that every request tells the server */
    public String timezone;
    /** The token that every request tells the server */
    private String token;
    /**
     * Told only for requests made with notify true.
     */
    private Vector listeners = new Vector();
    private TimeoutWatchdog watchdog;

    // the request that the watchdog is counting
    private HttpConnection connection;
    /** The body of the request, once its answer has begun */
    private InputStream input;
    private ByteArrayOutputStream output;
    private IOException error;
    private boolean done;
    private boolean notify;
    private int loaded;
    /**
     * -1 while the length is unknown.
     */
    private int total;

    private ConnectionManager() {
        watchdog = new TimeoutWatchdog(this);
        timezone = load("timezone", null);
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void addListener(ConnectionListener listener) {
        listeners.addElement(listener);
    }

    /** Starts the watchdog */
    public void connect() {
        watchdog.start();
    }

    /** Stops the watchdog */
    public void disconnect() {
        watchdog.stop();
    }

    /**
     * Closes the open request, if any, unless its body has begun: a read that
     * waits for the body would hold up the close, so the reader closes it then.
     */
    public void close() {
        try {
            if (connection != null && input == null) connection.close();
        } catch (IOException e) {
        }
    }

    /**
     * Opens a stream on a resource of the jar (res:///res/x.png) or on a page
     * of a server (http://...).
     * @param url the address
     * @param contentType the type of the body, when there is one
     * @param body the body of a POST request, or null for a GET
     * @param notify true to report the progress of the download to the listeners
     */
    public InputStream openResource(String url, String contentType, String body, boolean notify) throws IOException {
        if (url.startsWith("res://")) {
            InputStream in = getClass().getResourceAsStream(url.substring(6));
            if (in == null) throw new IOException("Not found: " + url);
            return in;
        }
        return request(url, contentType, body, notify);
    }

    /**
     * Sends a request, then waits while its reader pumps the body in and the
     * watchdog counts the turns.
     */
    private synchronized InputStream request(String url, String contentType, String body, boolean notify) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url);
        IOException failure;
        this.output = new ByteArrayOutputStream();
        this.error = null;
        this.done = false;
        this.notify = notify;
        this.loaded = 0;
        this.total = -1;
        this.input = null;
        // The state is reset before connection is set and the watchdog starts.
        this.connection = c;
        // the turns count from here
        connect();
        try {
            if (token != null) c.setRequestProperty("X-Token", token);
            if (timezone != null) c.setRequestProperty("X-Timezone", timezone);
            if (body != null) {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", contentType);
                OutputStream os = c.openOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // The reader starts while this thread holds the monitor of c, and it notifies only
            // under that monitor, so no wake-up comes before the wait.
            synchronized (c) {
                new Thread(this).start();
                // Loops until the reader reports the end or an error.
                while (!done && error == null) {
                    c.wait();
                }
                failure = error;
            }
        } catch (InterruptedException e) {
            failure = new IOException("Interrupted");
        } finally {
            disconnect();
            // Under the monitor of c, so the reader and pump stop recording into this request once
            // it is cleared.
            synchronized (c) {
                close();
                connection = null;
            }
        }
        if (failure != null) throw failure;
        // The whole body is buffered; the caller reads a copy held in memory.
        return new ByteArrayInputStream(output.toByteArray());
    }

    /**
     * The reader of the open request: waits for its answer and pumps its body
     * in, on a thread of its own so that no blocked call holds up the
     * watchdog, then closes it.
     */
    public void run() {
        // Kept so the checks below notice when this request has ended or another has begun.
        HttpConnection c = connection;
        OutputStream out = output;
        try {
            InputStream in = c.openInputStream();
            synchronized (c) {
                if (connection == c && error == null) {
                    // getLength gives -1 when the server sends no length.
                    total = (int) c.getLength();
                    input = in;
                }
            }
            while (connection == c && !done) {
                pump(this, in, out);
            }
        } catch (IOException e) {
            synchronized (c) {
                // The first error wins, so a timeout set by the watchdog is not replaced by the
                // read failure its close causes.
                if (connection == c && error == null) error = e;
                c.notify();
            }
        }
        try {
            // The reader always closes its own connection, also after a timeout.
            c.close();
        } catch (IOException e) {
        }
    }

    static Object getConnection(ConnectionManager cm) {
        return cm.connection;
    }

    /** Sets the error of the request; a timeout closes it too */
    static void setError(ConnectionManager cm, IOException e) {
        cm.error = e;
        // A timeout closes the request only if its body has not begun. After that the reader ends
        // it.
        if (e != null) cm.close();
    }

    /** None: the reader pumps the body, not the watchdog */
    static InputStream getInput(ConnectionManager cm) {
        return null;
    }

    static OutputStream getOutput(ConnectionManager cm) {
        return cm.output;
    }

    /**
     * Moves what has arrived of the body into the buffer, and wakes the
     * caller when all of it is in.
     */
    static void pump(ConnectionManager cm, InputStream in, OutputStream out) {
        // Nothing to do once the request has ended.
        Object c = cm.connection;
        if (in == null || c == null) return;
        boolean end = false;
        IOException failure = null;
        synchronized (in) {
            try {
                byte[] buffer = new byte[1024];
                int n;
                do {
                    n = in.read(buffer);
                    if (n > 0) {
                        out.write(buffer, 0, n);
                        cm.loaded += n;
                    }
                } while (n > 0 && cm.loaded != cm.total && in.available() > 0);
                // Ends at end of stream or at exactly total bytes. With total -1 only the end of
                // stream ends it.
                end = n < 0 || cm.loaded == cm.total;
            } catch (IOException e) {
                failure = e;
                end = true;
            }
        }
        // Listeners are called after every pump, outside any lock.
        for (int i = 0; cm.notify && i < cm.listeners.size(); i++) {
            ((ConnectionListener) cm.listeners.elementAt(i)).onLoadTick(cm.loaded, cm.total);
        }
        if (end) {
            synchronized (c) {
                // not when the request has timed out, and another may have begun
                if (cm.connection == c) {
                    // failure is null on a normal end.
                    if (cm.error == null) cm.error = failure;
                    cm.done = true;
                }
                c.notify();
            }
        }
    }

    /**
     * Saves a value in a record store named after its key.
     */
    public static void store(String key, String value) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // writeUTF throws for text over 65535 encoded bytes, so such a value is not saved.
            new DataOutputStream(bout).writeUTF(value);
            byte[] data = bout.toByteArray();
            rs = RecordStore.openRecordStore(key, true);
            // One record per store: added the first time, then overwritten as record 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads a value that {@link #store(String, String)} saved.
     */
    public static String load(String key, String defaultValue) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(key, false);
            byte[] data = rs.getRecord(1);
            return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        } catch (Exception e) {
            // A missing store or record gives the default.
            return defaultValue;
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Parses a colour such as "#rrggbb" or "rrggbb".
     */
    public static int parseColor(String s, int defaultValue) {
        try {
            // "#ff8000" and "ff8000" both give 0xff8000; null or bad text gives the default.
            return Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Parses a whole number; a percentage such as "50%" gives -50.
     */
    public static int parseInt(String s, int defaultValue) {
        try {
            s = s.trim();
            if (s.endsWith("%")) {
                // "50%" gives -50, the same as "-50".
                return -Integer.parseInt(s.substring(0, s.length() - 1));
            }
            return Integer.parseInt(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Finds where to break a line of text.
     * @return -2 when all of the text fits in width; else the index of the
     * last space at which the text before it fits; else, with force, the count
     * of characters that fit (at least 1); else -1
     */
    public static int findLineBreak(String text, TextFont font, int width, boolean force) {
        int w = 0;
        int lastSpace = -1;
        int i = 0;
        // Widths add up to and including the character that overflows.
        for (int len = text.length(); i < len; i++) {
            char ch = text.charAt(i);
            // A space at index 0 is no break point; a space at the overflow position is one.
            if (ch == ' ' && i > 0) {
                lastSpace = i;
            }
            w += font.charWidth(ch);
            if (w > width) break;
        }
        // Empty text gives -2.
        if (w <= width) return -2;
        // With unit widths and width 3, "ab cd" overflows at 'c' and breaks at the space, index 2.
        if (lastSpace > 0) return lastSpace;
        // "abcd" at width 2 gives 2. A first character wider than width still gives 1.
        if (force) return i > 0 ? i : 1;
        return -1;
    }

    /**
     * Maps a key to the action: 1 up, 2 down, 3 left, 4 right, 5 fire, else 0.
     */
    public static int translateKey(Canvas canvas, int keyCode) {
        // 13, the carriage return, counts as fire without asking the canvas.
        if (keyCode == 13) return 5;
        int action = 0;
        try {
            // getGameAction throws for a key code it does not know, which maps to 0.
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP: return 1;
            case Canvas.DOWN: return 2;
            case Canvas.LEFT: return 3;
            case Canvas.RIGHT: return 4;
            case Canvas.FIRE: return 5;
        }
        return 0;
    }
}
