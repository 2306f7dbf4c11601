/*
 * Tests the app's network side and its static helpers on the shared headless phone. These are
 * FeedLoader reading a binary feed, ConnectionManager time-outs, and the line-break, number,
 * colour and stored-setting helpers. Feed tests serve built bytes at FEED and poll the loader's
 * private loading flag until it clears. They then read the parsed fields and the recorded request.
 * The time-out test pushes the private TimeoutWatchdog counter forward from a second thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.zip.Deflater;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectionManagerTest {
    private static final String FEED = "/cricket/w/m/comm";
    private static final String SITE = "http://app.example";

    @BeforeClass
    public static void startPhone() throws Exception {
        TestPhone.start();
    }

    /** The magic, then zlib compressed records as FeedLoader.parseRecords reads them */
    private static byte[] feed() throws Exception {
        // DataOutputStream writes big-endian ints and shorts, and writeUTF puts a two-byte length
        // before each string.
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(records);
        // Each record starts with an int id and a type byte; record 1 of type 10 carries the
        // header that gives team1 and team1Runs.
        out.writeInt(1); out.write(10);
        out.writeUTF("IND"); out.writeShort(120); out.writeShort(3);
        out.writeUTF("AUS"); out.writeShort(0); out.writeShort(0);
        out.writeUTF("Overs"); out.writeShort(20); out.writeUTF("Target"); out.writeShort(180);
        out.writeInt(2); out.write(12); out.writeInt(30);
        // A type 14 record gives a note, read back by getNote(0).
        out.writeInt(3); out.write(14); out.writeUTF("Rain stopped");
        // A type 16 record with a URL becomes message 0 as a HeaderItem.
        out.writeInt(4); out.write(16); out.writeUTF("/news/1");
        // The int 8 counts the bytes that follow on this line: one byte, "Read" with its two-byte
        // length (6 bytes) and one byte, so 1+6+1=8.
        out.writeInt(8); out.write(5); out.writeUTF("Read"); out.write(6);
        // Record 5 is the last id, so the next request asks from 5.
        out.writeInt(5); out.write(4); out.writeShort(12); out.write(3); out.writeUTF("FOUR!"); out.writeInt(0);
        // Deflater's default output carries a zlib header. One deflate call after finish assumes
        // the whole output fits in 4096 bytes, which these few records do.
        Deflater deflater = new Deflater();
        deflater.setInput(records.toByteArray());
        deflater.finish();
        byte[] packed = new byte[4096];
        int n = deflater.deflate(packed);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The four magic bytes go first and uncompressed; the compressed records follow.
        body.write(new byte[] {(byte) 0xc0, (byte) 0xde, (byte) 0xfa, (byte) 0xde});
        body.write(packed, 0, n);
        return body.toByteArray();
    }

    private static FeedLoader load(FeedLoader feed, int id) throws Exception {
        // An id of -1 keeps the match already loaded, as the second load in the first test shows
        // by still asking for match 7.
        feed.loadComments(id);
        TestPhone.waitFor(() -> !(Boolean) TestPhone.field(feed, "loading"));
        return feed;
    }

    @Test
    public void feedLoadsHeaderNotesAndMessagesThenAsksForNewerOnes() throws Exception {
        TestPhone.pages.put(FEED, feed());
        FeedLoader feed = load(new FeedLoader(new ScoreCanvas()), 7);
        String request = TestPhone.lastRequest(FEED);
        // The trailing space ends the URI in the recorded request line, so nothing may follow
        // "7,0".
        assertTrue(request, request.contains("?m=7,0 "));
        // The timezone header is the last '|' field of the recorded request.
        assertTrue(request, request.endsWith("|" + ConnectionManager.getInstance().timezone));
        assertEquals("IND", feed.team1);
        assertEquals(120, feed.team1Runs);
        assertEquals("Rain stopped", feed.getNote(0));
        assertEquals(2, feed.getMessageCount());
        HeaderItem link = (HeaderItem) feed.getMessage(0);
        assertEquals("/news/1", link.url);
        assertEquals(1, link.visible);
        assertEquals("FOUR!", ((TextRecord) feed.getMessage(1)).text);
        assertEquals(4, ((TextRecord) feed.getMessage(1)).kind);
        load(feed, -1);
        // The newer request starts after id 5, the last message, even though record 8 was parsed.
        assertTrue(TestPhone.lastRequest(FEED).contains("?m=7,5 "));
    }

    @Test
    public void feedWithoutMagicOrServerLeavesLoaderIdle() throws Exception {
        // A body without the magic leaves no messages.
        TestPhone.pages.put(FEED, "no feed here".getBytes());
        FeedLoader feed = load(new FeedLoader(new ScoreCanvas()), 8);
        assertEquals(0, feed.getMessageCount());
        // With the page removed, the server answers 404.
        TestPhone.pages.remove(FEED);
        int before = TestPhone.requests.size();
        load(feed, 9);
        assertEquals(0, feed.getMessageCount());
        // One load with a 404 answer produces three recorded requests.
        assertEquals(3, TestPhone.requests.size() - before);
    }

    /** Asks for SITE + path, bringing the watchdog near its 240 turns once the server has it */
    private static IOException failure(String path) throws Exception {
        ConnectionManager cm = ConnectionManager.getInstance();
        new Thread(() -> {
            try {
                // Setting the counter only after the server has the request makes the time-out hit
                // this request. Errors in this thread are swallowed, and the test's own timeout
                // then catches them.
                TestPhone.waitFor(() -> TestPhone.lastRequest(path) != null);
                Field elapsed = TimeoutWatchdog.class.getDeclaredField("elapsed");
                elapsed.setAccessible(true);
                elapsed.setInt(TestPhone.field(cm, "watchdog"), 236);
            } catch (Exception e) {
            }
        }).start();
        try {
            cm.openResource(SITE + path, null, null, false);
        } catch (IOException e) {
            return e;
        }
        return null;
    }

    /**
     * The 20 s limit ends the test if the watchdog never fires.
     */
    @Test(timeout = 20000)
    public void requestWithoutAnswerOrWithStalledBodyTimesOutAndTheNextIsAnswered() throws Exception {
        // /t/none has no page, so no headers are sent; /t/half sends headers and only half its
        // body.
        TestPhone.held.add("/t/none");
        TestPhone.held.add("/t/half");
        TestPhone.pages.put("/t/half", TestPhone.page("a body that stops midway"));
        assertEquals("Timed out...", failure("/t/none").getMessage());
        assertEquals("Timed out...", failure("/t/half").getMessage());
        // A request made after both time-outs is still answered; the first byte of the home page
        // is positive.
        assertTrue(ConnectionManager.getInstance().openResource(SITE + "/cricket/w/m/home", null, null, false).read() > 0);
    }

    @Test
    public void findLineBreakFitsBreaksAtSpacesOrForces() {
        TextFont font = new TextFont();
        int all = font.stringWidth("ab cd");
        // -2 means the whole text fits.
        assertEquals(-2, ConnectionManager.findLineBreak("ab cd", font, all, false));
        // One pixel short, the break falls at index 2, the space.
        assertEquals(2, ConnectionManager.findLineBreak("ab cd", font, all - 1, false));
        // A non-breaking space is no break point, and -1 means no break was found.
        assertEquals(-1, ConnectionManager.findLineBreak("ab\u00A0cd", font, all - 1, false));
        assertEquals(3, ConnectionManager.findLineBreak("abcdef", font, font.stringWidth("abc"), true));
        // Even at width 0 a forced break keeps one character, giving 1.
        assertEquals(1, ConnectionManager.findLineBreak("abcdef", font, 0, true));
    }

    @Test
    public void parsesPercentagesColoursAndFallsBack() {
        // A percentage comes back negative: "50%" gives -50.
        assertEquals(-50, ConnectionManager.parseInt("50%", 0));
        assertEquals(12, ConnectionManager.parseInt(" 12 ", 0));
        assertEquals(7, ConnectionManager.parseInt("wide", 7));
        // The leading '#' is optional and the digits are hex; names such as "green" give the
        // default.
        assertEquals(0xff8000, ConnectionManager.parseColor("#ff8000", 0));
        assertEquals(0x00ff00, ConnectionManager.parseColor("00ff00", 0));
        assertEquals(-1, ConnectionManager.parseColor("green", -1));
    }

    @Test
    public void storedValueLoadsBackAndMissingGivesDefault() {
        ConnectionManager.store("test-key", "3600+DST");
        // The second store replaces the first under the same key.
        ConnectionManager.store("test-key", "19800");
        assertEquals("19800", ConnectionManager.load("test-key", null));
        assertEquals("none", ConnectionManager.load("no-such-key", "none"));
    }
}
