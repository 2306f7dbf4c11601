/*
 * Downloads a compact binary feed of match commentary on a background thread and folds its records
 * into bounded in-memory lists and public scoreboard fields that a ScoreCanvas reads. loadComments
 * builds the request from the current match id and the highest record id seen so far. startLoad
 * refuses while a load is running, and run opens the resource, checks a four-byte header,
 * decompresses the body and hands it to parseRecords. Each record starts with an int id and a type
 * byte that selects how the rest is read. Text and block records go to a list capped at 50, and
 * notes, labels and pictures go to lists capped at 6. The listener is told when loading starts and
 * stops, and after any parse that changed something it receives this loader through setMatch.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class FeedLoader implements Runnable {

    // header
    public Image background;
    public Image team1Logo;
    public int team1Runs;
    public int team1Wickets;
    public String team1;
    public Image team2Logo;
    public String team2;
    public int team2Runs;
    public int team2Wickets;
    public String matchLink;
    public String subtitle;
    public String footer;
    public int subtitleValue;
    public int footerValue;

    // comments
    public int totalCount;
    /**
     * Set from totalCount by type 12 records, never below 0 there, and reset in run before each
     * fetch.
     */
    public int remainingCount;
    public boolean canLoadMore;
    private int counter;

    // images
    private Vector pictures;
    /**
     * pictures, pictureNames, pictureTicks and pictureColors are parallel: index i in each
     * describes the same picture, so they are added and trimmed together.
     */
    private Vector pictureNames;
    private Vector pictureTicks;
    private Vector pictureColors;

    // labels
    private Vector labels;
    /**
     * labels, labelTicks and labelColors are parallel in the same way and are trimmed together at
     * 6 entries.
     */
    private Vector labelTicks;
    private Vector labelColors;

    /**
     * Oldest first; holds TextRecord, RichTextBlock and HeaderItem entries, capped at 50 by
     * dropping index 0.
     */
    private Vector messages;
    private Vector notes;
    /**
     * Highest record id parsed since the last reset, or 0 after a type 26 record; sent back in the
     * request built by loadComments.
     */
    private int maxId;
    private int currentId;
    private String url;
    /**
     * True from startLoading until the fetch succeeds or finally fails, including across retries,
     * so startLoad rejects new URLs meanwhile.
     */
    private boolean loading;
    private int retries;
    private ScoreCanvas listener;
    /**
     * Floor for a positive totalCount and the value that counts are reset to.
     */
    private int defaultLimit = 30;

    public FeedLoader(ScoreCanvas listener) {
        this.listener = listener;
        this.messages = new Vector(50);
        this.notes = new Vector(6);
        this.labelTicks = new Vector(6);
        this.labelColors = new Vector(6);
        this.labels = new Vector(6);
        this.pictures = new Vector(6);
        this.pictureColors = new Vector(6);
        this.pictureNames = new Vector(6);
        this.pictureTicks = new Vector(6);
        this.url = null;
        this.loading = false;
        // Counts start at the default limit, and more may be loaded until a type 12 record says
        // otherwise.
        this.totalCount = this.remainingCount = this.defaultLimit;
        this.canLoadMore = true;
    }

    public final RichTextBlock getMessage(int index) {
        // Out-of-range indexes return null here and 0 in the int getters, rather than throwing.
        return (index >= 0 && index < this.messages.size()) ?
            (RichTextBlock) this.messages.elementAt(index) : null;
    }

    public final int getMessageCount() {
        return this.messages.size();
    }

    public final String getNote(int index) {
        return (index >= 0 && index < this.notes.size()) ?
            (String) this.notes.elementAt(index) : null;
    }

    public final int getNoteCount() {
        return this.notes.size();
    }

    public final String getLabel(int index) {
        return (index >= 0 && index < this.labels.size()) ?
            (String) this.labels.elementAt(index) : null;
    }

    public final int getLabelTicks(int index) {
        return (index >= 0 && index < this.labelTicks.size()) ?
            ((Integer) this.labelTicks.elementAt(index)).intValue() : 0;
    }

    public final int getLabelColor(int index) {
        return (index >= 0 && index < this.labelColors.size()) ?
            ((Integer) this.labelColors.elementAt(index)).intValue() : 0;
    }

    public final int getLabelCount() {
        return this.labels.size();
    }

    public final int getPictureCount() {
        return this.pictures.size();
    }

    public final Image getPicture(int index) {
        return (index >= 0 && index < this.pictures.size()) ?
            (Image) this.pictures.elementAt(index) : null;
    }

    public final int getPictureTicks(int index) {
        return (index >= 0 && index < this.pictureTicks.size()) ?
            ((Integer) this.pictureTicks.elementAt(index)).intValue() : 0;
    }

    public final int getPictureColor(int index) {
        return (index >= 0 && index < this.pictureColors.size()) ?
            ((Integer) this.pictureColors.elementAt(index)).intValue() : 0;
    }

    public final int getCurrentId() {
        return this.currentId;
    }

    /**
    * Starts loading the given URL. Returns true if a load is already running.
    */

    public final boolean startLoad(String url) {
        if (!this.loading) {
            this.url = url;
            // Gives three attempts in total: run decrements before testing, so a first failure
            // leaves 2 and retries, a second leaves 1 and retries, and a third reaches 0 and gives
            // up.
            this.retries = 3;
            startLoading();
            return false;
        } else {
            return true;
        }
    }

    public final void startLoading() {
        this.loading = true;
        this.listener.setLoading(this.loading);

        // Each attempt, including each retry, runs on a new thread; a failing thread starts its
        // successor from inside run.
        Thread thread = new Thread(this);
        thread.start();
    }

    public void run() {

        // Before each fetch remainingCount returns to defaultLimit, unless a type 12 record left
        // totalCount at 0 or below, in which case it copies that value (for example -1).
        if (this.totalCount > 0) {
            this.remainingCount = this.defaultLimit;
        } else {
            this.remainingCount = this.totalCount;
        }

        InputStream in = null;
        try {
            in = ConnectionManager.getInstance().openResource(this.url, null, null, true);

            // The first four bytes must match a fixed signature; any other header fails the load
            // at once, without retrying.
            int b1 = in.read();
            int b2 = in.read();
            int b3 = in.read();
            int b4 = in.read();

            if (b1 == 0xc0 && b2 == 0xde && b3 == 0xfa && b4 == 0xde) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                // Reads the whole body into memory until read returns 0 or -1, and only then
                // decompresses it in one step.
                do {
                    read = in.read(buffer);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                    }
                } while (read > 0);

                byte[] data = Decompressor.decompress(out.toByteArray());
                ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                onDataReceived(inputStream);
            } else {
                onLoadFailed();
            }
        }
        catch (Exception e) {
            // Any exception, whether in opening, reading, decompressing or parsing, takes this
            // retry path; loading stays true while retries remain.
            if (--this.retries > 0) {
                startLoading();
            } else {
                onLoadFailed();
            }
        } finally {
            try {
                // Closed after any retry thread has already been started; each attempt opens its
                // own stream.
                if (in != null) in.close();
            } catch (Exception e) {
            }
        }
    }

    private final void onLoadFailed() {
        this.loading = false;
        this.listener.setLoading(this.loading);
    }

    private final void onDataReceived(InputStream is) {
        // Loading is cleared before parsing, so the listener sees the load as finished while
        // records are still being applied on this thread.
        this.loading = false;
        this.listener.setLoading(this.loading);
        parseRecords(is);
    }

    public final void reset() {
        // Clears messages, notes and every header field, but leaves labels, pictures and currentId
        // as they are; loadComments sets currentId right after calling this.
        this.messages.removeAllElements();
        this.notes.removeAllElements();
        counter = 0;
        this.maxId = 0;
        this.team1Logo = null;
        this.team1 = null;
        this.team1Runs = 0;
        this.team1Wickets = 0;
        this.team2Logo = null;
        this.team2 = null;
        this.team2Runs = 0;
        this.team2Wickets = 0;
        this.subtitle = null;
        this.subtitleValue = 0;
        this.footer = null;
        this.footerValue = 0;
        this.matchLink = null;
        this.background = null;
        this.remainingCount = this.totalCount = this.defaultLimit;
        this.canLoadMore = true;
    }

    public final void loadComments(int matchId) {
        String url = "http://feeds.example/cricket/w/m/comm";
        // A negative matchId reloads the current match; a different id clears all state first, so
        // old records and maxId are not carried into the new match.
        if (matchId < 0) {
            matchId = this.currentId;
        } else if (this.currentId != matchId) {
            reset();
            this.currentId = matchId;
        }
        if (!url.startsWith("http")) {
            url = "http://feeds.example" + url;
        }
        // Appends ? or &, depending on whether the URL already has a query string.
        if (url.indexOf('?') < 0) {
            url += '?';
        } else {
            url += '&';
        }

        // For example, currentId 7 and maxId 120 give m=7,120.
        url += "m=" + this.currentId + "," + this.maxId;

        // The result is ignored, so a request made while a load is running is simply dropped.
        startLoad(url);
    }

    public final void parseRecords(InputStream is) {
        boolean cleared = false;
        boolean updated = false;
        try {
            DataInputStream din = new DataInputStream(is);

            // For a ByteArrayInputStream, available is the exact number of bytes left, so the loop
            // ends at the end of the buffer.
            while (din.available() > 0) {

                int last = this.maxId;
                int id = din.readInt();
                if (id > this.maxId) {
                    this.maxId = id;
                }
                int type = din.read();
                // Types below 10 are text records: a short over, a byte ball and a string, then an
                // int-length block of rich-text command bytes.
                if (type < 10) {

                    // append a new text record
                    TextRecord rec = new TextRecord();
                    rec.recordId = id;
                    rec.kind = type;
                    rec.over = din.readShort();
                    rec.ball = din.readByte();
                    rec.text = RichTextBlock.readString(din);
                    int dataLength = din.readInt();
                    if (dataLength > 0) {
                        rec.data = readBytes(din, dataLength);
                    }

                    // A record whose id is already listed replaces that entry in place and keeps
                    // its position; only new ids are appended, dropping the oldest entry once 50
                    // are held.
                    boolean replaced = false;
                    for (int i = 0; !replaced && i < this.messages.size(); ++i) {
                        RichTextBlock inc = (RichTextBlock) this.messages.elementAt(i);
                        if (inc.recordId == rec.recordId) {
                            this.messages.setElementAt(rec, i);
                            replaced = true;
                        }
                    }
                    if (!replaced) {
                        if (this.messages.size() >= 50) {
                            this.messages.removeElementAt(0);
                        }
                        this.messages.addElement(rec);
                    }
                    updated = true;
                }
                else if (type == 14) {
                    // A note is a single string; the six most recent notes are kept.
                    String note = RichTextBlock.readString(din);
                    if (this.notes.size() >= 6) {
                        this.notes.removeElementAt(0);
                    }
                    this.notes.addElement(note);
                    updated = true;
                }
                else if (type == 12) {
                    // A positive count below the limit is raised to it: 12 becomes 30, 0 stays 0
                    // with canLoadMore true, and -5 leaves remainingCount at 0 with canLoadMore
                    // false.
                    this.totalCount = din.readInt();

                    if (this.totalCount > 0 && this.totalCount < this.defaultLimit) {
                        this.totalCount = this.defaultLimit;
                    }
                    this.remainingCount = this.totalCount;
                    if (this.remainingCount < 0) {
                        this.remainingCount = 0;
                        this.canLoadMore = false;
                    } else {
                        this.canLoadMore = true;
                    }

                    updated = true;
                }
                else if (type == 13) {
                    // Empties messages and notes but keeps maxId, so the next request still asks
                    // from the last id seen.
                    this.messages.removeAllElements();
                    this.notes.removeAllElements();
                    counter = 0;
                    updated = true;
                }
                else if (type == 10) {
                    // Header record: for each team a name and then runs and wickets as shorts,
                    // followed by a subtitle and a footer string, each with a short value. A logo
                    // is loaded from the resource named after the team only when the name differs
                    // from the stored one, so repeated headers reuse the image.
                    String name = RichTextBlock.readString(din);
                    if (name != null && !name.equals(this.team1)) {
                        this.team1Logo = ImageView.loadImage("res:///res/" + name + ".png");
                    }
                    this.team1 = name;
                    this.team1Runs = din.readShort();
                    this.team1Wickets = din.readShort();

                    name = RichTextBlock.readString(din);
                    if (name != null && !name.equals(this.team2)) {
                        this.team2Logo = ImageView.loadImage("res:///res/" + name + ".png");
                    }
                    this.team2 = name;
                    this.team2Runs = din.readShort();
                    this.team2Wickets = din.readShort();
                    this.subtitle = RichTextBlock.readString(din);

                    this.subtitleValue = din.readShort();
                    this.footer = RichTextBlock.readString(din);
                    this.footerValue = din.readShort();
                    updated = true;
                }
                else if (type == 17) {
                    // A plain rich-text block; unlike a text record it is always appended and
                    // never replaces an entry with the same id.
                    RichTextBlock rec = new RichTextBlock();
                    rec.recordId = id;

                    int dataLength = din.readInt();
                    if (dataLength > 0) {
                        rec.data = readBytes(din, dataLength);
                    }

                    if (this.messages.size() >= 50) {
                        this.messages.removeElementAt(0);
                    }
                    this.messages.addElement(rec);
                    updated = true;
                }
                else if (type == 15 || type == 16) {
                    // Type 15 gives visible 0 and type 16 gives visible 1, followed by a URL
                    // string and a length-prefixed command block; these records are also always
                    // appended.
                    HeaderItem rec = new HeaderItem();
                    rec.recordId = id;
                    if (type == 15) {
                        rec.visible = 0;
                    } else if (type == 16) {
                        rec.visible = 1;
                    }
                    rec.url = RichTextBlock.readString(din);

                    int dataLength = din.readInt();
                    if (dataLength > 0) {
                        rec.data = readBytes(din, dataLength);
                    }

                    if (this.messages.size() >= 50) {
                        this.messages.removeElementAt(0);
                    }
                    this.messages.addElement(rec);
                    updated = true;
                }
                else if (type == 18 || type == 19) {
                }
                else if (type == 26) {
                    // Switches to the match id carried in the record; after the loop maxId and
                    // every held record's id are set to 0.
                    cleared = true;
                    this.currentId = din.readInt();
                    this.counter = 0;
                    updated = true;
                }
                else if (type == 27) {
                    // A label carries two ints, ticks and colour, before its text; the six most
                    // recent labels are kept.
                    int ticks = din.readInt();
                    int color = din.readInt();
                    String label = RichTextBlock.readString(din);
                    if (this.labels.size() >= 6) {
                        this.labels.removeElementAt(0);
                        this.labelTicks.removeElementAt(0);
                        this.labelColors.removeElementAt(0);
                    }
                    this.labels.addElement(label);
                    this.labelTicks.addElement(new Integer(ticks));
                    this.labelColors.addElement(new Integer(color));
                    updated = true;
                }
                else if (type == 28) {
                    int ticks = din.readInt();
                    int color = din.readInt();
                    String path = RichTextBlock.readString(din);
                    int dataLength = din.readInt();

                    Image image = null;
                    if (dataLength > 0) {
                        byte[] data = readBytes(din, dataLength);
                        try {
                            image = Image.createImage(data, 0, data.length);
                        } catch (Exception e) {
                            image = null;
                        }
                    }

                    // A picture whose bytes are missing or fail to decode is dropped and does not
                    // count as an update; its fields have already been consumed, so parsing stays
                    // aligned.
                    if (image != null) {
                        if (this.pictures.size() >= 6) {
                            this.pictures.removeElementAt(0);
                            this.pictureTicks.removeElementAt(0);
                            this.pictureColors.removeElementAt(0);
                            this.pictureNames.removeElementAt(0);
                        }
                        this.pictures.addElement(image);
                        this.pictureNames.addElement(path);
                        this.pictureTicks.addElement(new Integer(ticks));
                        this.pictureColors.addElement(new Integer(color));
                        updated = true;
                    }
                } else {
                    // unknown record: skip its payload
                    int skip = din.readInt() - 1;
                    while (skip >= 0) {
                        din.readByte();
                        --skip;
                    }
                }
            }

            din.close();
        }
        catch (Exception e) {
            // A read error ends the loop, but the records parsed before it stay applied and the
            // steps below still run.
            e.printStackTrace();
        }

        if (cleared) {
            this.maxId = 0;
            for (int i = 0; i < this.messages.size(); ++i) {
                RichTextBlock rec = (RichTextBlock) this.messages.elementAt(i);
                rec.recordId = 0;
            }
        }
        if (updated) {
            // Runs on the loader thread, after loading has already been reported as finished.
            this.listener.setMatch(this);
        }
    }

    private static byte[] readBytes(DataInputStream din, int length) throws IOException {
        // Checks the declared length against what is left in the buffer before allocating, so a
        // corrupt length throws EOFException and ends the parse instead of creating a huge array.
        if (length > din.available()) {
            throw new EOFException();
        }
        byte[] bytes = new byte[length];
        din.readFully(bytes);
        return bytes;
    }
}
