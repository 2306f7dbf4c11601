/*
 * Drives the app's own Browser on the shared headless phone through its key and navigation
 * methods, and checks the results by reading its private fields by reflection. Each test puts
 * bodies into TestPhone.pages, then opens, submits or goes back. It then polls until pageUrl
 * equals the full URL and busy is false. All tests share one Browser and its history, so each one
 * waits for its own page before asserting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserTest {
    /**
     * The test server answers by path whatever the host, so SITE only has to make absolute URLs
     * that match pageUrl.
     */
    private static final String SITE = "http://app.example";
    private static Browser b;

    @BeforeClass
    public static void startPhone() throws Exception {
        // start returns at once after its first call, so every test class in this JVM shares one
        // phone.
        TestPhone.start();
        // This is the Browser the app displays, fetched by reflection, not a new one.
        b = TestPhone.browser();
    }

    /** Opens SITE + path, answered with html, and waits until it is shown */
    private static void show(String path, String html) throws Exception {
        // The body is registered before open so that the request the Browser makes finds it.
        TestPhone.pages.put(path, TestPhone.page(html));
        b.open(SITE + path);
        waitShown(path);
    }

    private static void waitShown(String path) throws Exception {
        TestPhone.waitFor(() -> (SITE + path).equals(TestPhone.field(b, "pageUrl"))
                && !(Boolean) TestPhone.field(b, "busy"));
    }

    private static Widget focused() throws Exception {
        // A negative focusIndex means nothing has focus, which gives null.
        int i = (Integer) TestPhone.field(b, "focusIndex");
        return i < 0 ? null : (Widget) ((Vector) TestPhone.field(b, "focus")).elementAt(i);
    }

    /** Presses and releases a key on the Browser */
    private static void key(int keyCode) {
        // Both calls are needed, because the fire test shows that a release without its press
        // opens nothing.
        b.keyPressed(keyCode);
        b.keyReleased(keyCode);
    }

    private static void down() {
        // getKeyCode maps the DOWN game action to the phone's key code instead of hard-coding one.
        key(b.getKeyCode(Canvas.DOWN));
    }

    /** Shows a form, moves the focus to its submit button and fires it */
    private static void submit(String path, String form) throws Exception {
        // The form argument is the opening form tag and its fields; the submit button and closing
        // tag are appended here.
        show(path, form + "<input type=\"submit\" value=\"Go\"></form>");
        // At most 8 presses; if no ButtonItem gets focus by then, code 13 fires whatever has focus
        // and the later wait fails.
        for (int i = 0; i < 8 && !(focused() instanceof ButtonItem); i++) down();
        key(13);
    }

    @Test
    public void openedPageShowsTextAndFocusesLinksInOrder() throws Exception {
        show("/t/links", "<b><a name=\"top\"></a>Hello </b><a href=\"/t/one\">One</a> <a href=\"http://app.example/t/two\">Two</a>");
        TextBlock text = (TextBlock) ((Vector) TestPhone.field(b.getRootPanel(), "children")).elementAt(1);
        assertEquals("Hello ", text.text);
        assertTrue(text.getWidth() > 0);
        // In MIDP, Font.STYLE_BOLD is 1, so this checks that bold survives the empty named anchor.
        assertEquals("bold after a named anchor", 1, text.font.getStyle() & 1);
        down();
        // A relative href is kept as written ("/t/one"), and an absolute one stays absolute.
        assertEquals("/t/one", ((Group) focused()).url);
        down();
        assertEquals("http://app.example/t/two", ((Group) focused()).url);
    }

    @Test
    public void fireOnFocusedLinkOpensItButNotAReleasePressedElsewhere() throws Exception {
        // The target exists so that a wrongly fired link would open and be caught by the asserts
        // below.
        TestPhone.pages.put("/t/target", TestPhone.page("Target"));
        show("/t/from", "<a href=\"/t/target\">Go</a>");
        down();
        b.keyReleased(13);
        // The pause gives a wrongly started load time to change pageUrl or busy before they are
        // checked.
        Thread.sleep(300);
        assertEquals(SITE + "/t/from", TestPhone.field(b, "pageUrl"));
        assertFalse((Boolean) TestPhone.field(b, "busy"));
        key(13);
        waitShown("/t/target");
    }

    @Test
    public void formSendsGetQueryAndPostBody() throws Exception {
        // The string starts with the quoted action value, so it can follow both "action=" and a
        // method attribute.
        String fields = "\"/t/sent\"><select name=\"s\" multiple size=\"2\"><option value=\"a\" selected>A</option>"
                + "<option value=\"b\" selected>B</option></select><input type=\"hidden\" name=\"h\" value=\"x y&amp;\">"
                + "<select name=\"o\"><option>One</option><option selected>Two</option></select><select name=\"e\"></select>";
        TestPhone.pages.put("/t/sent", TestPhone.page("Sent"));
        submit("/t/get", "<form action=" + fields);
        // s is sent twice, once for each selected option. The value "x y&" becomes "x+y%26". The
        // empty select e sends nothing.
        waitShown("/t/sent?s=a&s=b&h=x+y%26&o=Two");
        submit("/t/post", "<form method=\"post\" action=" + fields);
        waitShown("/t/sent");
        // Recorded requests read "METHOD uri body|X-Token|X-Timezone", so a POST body sits between
        // the URI and the first '|'.
        String request = TestPhone.lastRequest("/t/sent");
        // The POST body equals the GET query string; the request text is the failure message.
        assertTrue(request, request.startsWith("POST http://app.example/t/sent s=a&s=b&h=x+y%26&o=Two|"));
    }

    @Test
    public void setupFormSettingReachesTheApp() throws Exception {
        TestPhone.pages.put("/cricket/w/m/home", TestPhone.page("Home"));
        submit("/t/setup", "<form action=\"app:setup\"><input type=\"hidden\" name=\"tzoffset\" value=\"19800\">");
        waitShown("/cricket/w/m/home");
        // The hidden setting reaches both the Browser's settings and ConnectionManager.timezone.
        assertEquals("19800", b.getSetting("tzoffset", "0"));
        assertEquals("19800", ConnectionManager.getInstance().timezone);
    }

    @Test
    public void backReturnsToPreviousPage() throws Exception {
        show("/t/first", "First");
        show("/t/second", "Second");
        b.goBack();
        waitShown("/t/first");
    }

    @Test
    public void metaRefreshOpensItsUrlAfterItsPolls() throws Exception {
        CricketCast.getInstance().pauseApp(); // only the test polls
        // finally restarts the app so that its polling resumes even if an assert fails.
        try {
            Thread.sleep(500);
            TestPhone.pages.put("/t/later", TestPhone.page("Later"));
            show("/t/wait", "<meta http-equiv=\"refresh\" content=\"2;url=http://app.example/t/later\">Wait");
            b.poll();
            Thread.sleep(300);
            // After one poll the page stays, because the refresh content names 2 polls.
            assertEquals(SITE + "/t/wait", TestPhone.field(b, "pageUrl"));
            b.poll();
            waitShown("/t/later");
        } finally {
            CricketCast.getInstance().startApp();
        }
    }
}
