import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the real CricketCast headless in MicroEmulator, in this JVM, once for
 * all tests. Its http requests, whatever their host, reach a local test
 * server through http.proxyHost, which answers each path with the body that a
 * test put in {@link #pages} (404 when there is none) and records them.
 */
public final class TestPhone {
    /** Bodies by path, such as "/cricket/w/m/home" */
    static final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    /** Paths whose answer stops after the headers and half the body, or before the headers when there is no body */
    static final Set<String> held = ConcurrentHashMap.newKeySet();
    /** Each request as "METHOD absolute-uri body|X-Token|X-Timezone" */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    static synchronized void start() throws Exception {
        // Only the first call starts anything. Synchronized, so two test classes can't both start
        // a server.
        if (server != null) return;
        // Port 0 takes a free port, read back when the proxy port is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body + "|"
                    + ex.getRequestHeaders().getFirst("X-Token") + "|" + ex.getRequestHeaders().getFirst("X-Timezone"));
            byte[] page = pages.get(ex.getRequestURI().getPath());
            if (held.contains(ex.getRequestURI().getPath())) {
                if (page != null) {
                    // The full length is announced but only half is written, and the exchange is
                    // never closed, so the client waits.
                    ex.sendResponseHeaders(200, page.length);
                    ex.getResponseBody().write(page, 0, page.length / 2);
                    ex.getResponseBody().flush();
                }
                return;
            }
            // -1 means a 404 with no body.
            ex.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
            if (page != null) ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        // Set before the emulator starts, so the app's connections go through the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        // Served before the app starts, so its first pages can load.
        pages.put("/cricket/w/m/setup", page("<p>Setup</p>"));
        pages.put("/cricket/w/m/home", page("<p>Home</p>"));
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "CricketCast"});
        waitFor(() -> CricketCast.getInstance() != null && browser().isLoaded());
    }

    /** The app's own Browser */
    static Browser browser() throws Exception {
        Field f = CricketCast.class.getDeclaredField("browser");
        f.setAccessible(true);
        // The app keeps its Browser in a private field.
        return (Browser) f.get(CricketCast.getInstance());
    }

    static byte[] page(String html) throws Exception {
        return ("<html><body>" + html + "</body></html>").getBytes("UTF-8");
    }

    /** The last request whose uri contains the text, or null */
    static String lastRequest(String text) {
        // The server thread adds requests concurrently, and iterating a synchronized list needs
        // its lock.
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                // The text is matched anywhere in the recorded line, including the body and
                // headers.
                if (requests.get(i).contains(text)) return requests.get(i);
            }
        }
        return null;
    }

    /** Waits up to 20 s for the condition to hold */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checked every 50 ms. An exception from the condition ends the wait.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    static Object field(Object target, String name) throws Exception {
        // Only fields declared by the object's own class are found. A superclass field gives
        // NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
